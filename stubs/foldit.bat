#!/bin/sh
# Stand-in for the DF (folding) client, not the real program. It has nowhere to send results:
# it marks every pair listed in filelist.txt as uploaded, notes that in foldit.log,
# then runs until foldtrajlite.lock is deleted.
touch foldtrajlite.lock
if [ -f filelist.txt ]; then
	p=$(( $(grep -vc '^CurrentStruc' filelist.txt) / 2 ))
	awk -v p=$p '/^CurrentStruc/ { $6 = p } { print }' filelist.txt > filelist.tmp && mv filelist.tmp filelist.txt
	echo "$(date) marked $p pairs of filelist.txt uploaded" >> foldit.log
fi
while [ -f foldtrajlite.lock ]; do sleep 1; done

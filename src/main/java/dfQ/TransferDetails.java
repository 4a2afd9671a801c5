/*
 * Holds one client address with the time and outcome of its latest transfer. Every change of
 * outcome also refreshes the time, and all accessors are synchronized, so readers see the flag and
 * time from the same update.
 */
package dfQ;

import java.net.InetAddress;

public class TransferDetails
{
    private final InetAddress address;
    private long lastTransferTime;
    private boolean lastTransferSuccessful;

    public TransferDetails(InetAddress address, boolean lastTransferSuccessful)
    {
        this.address = address;
        // Stamped at construction, so a new entry carries the time of its first transfer.
        updateLastTransferTime();
        this.lastTransferSuccessful = lastTransferSuccessful;
    }

    public synchronized long getLastTransferTime() { return this.lastTransferTime; }

    private synchronized void updateLastTransferTime()
    {
        this.lastTransferTime = System.currentTimeMillis();
    }

    public synchronized boolean wasLastTransferSuccessful() { return this.lastTransferSuccessful; }

    public synchronized void setLastTransferWasSuccessful(boolean transferSuccessful)
    {
        this.lastTransferSuccessful = transferSuccessful;
        this.updateLastTransferTime();
    }
}

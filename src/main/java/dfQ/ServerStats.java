/*
 * Keeps the latest transfer outcome for each file handle and client address in a two-level map of
 * handle to (address to TransferDetails). Both levels are synchronized maps, and a repeat transfer
 * for the same handle and address updates the existing entry instead of adding one.
 */
package dfQ;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerStats
{
    /**
     * Handle used when a transfer failed before any file existed to take a handle from.
     */
    protected static final String DEFAULT_HANDLE = "";

    private final long timeCreated = System.currentTimeMillis();
    private final Map transferLog = Collections.synchronizedMap(new HashMap());

    public void logTransfer(String handle, InetAddress iNetAddress, boolean successful)
    {
        Map hostTransferLog = (Map)transferLog.get(handle);
        if(hostTransferLog == null)
        {
            hostTransferLog = Collections.synchronizedMap(new HashMap());
            transferLog.put(handle, hostTransferLog);
        }

        TransferDetails details = (TransferDetails)hostTransferLog.get(iNetAddress);
        if(details == null)
        {
            hostTransferLog.put(iNetAddress, new TransferDetails(iNetAddress, successful));
        }
        else
        {
            // Updates the flag and refreshes the time in place.
            details.setLastTransferWasSuccessful(successful);
        }
    }

    public TransferDetails[] getTransferDetails(String handle)
    {
        Map hostTransferLog = (Map)transferLog.get(handle);
        if(hostTransferLog == null)
        {
            return null;
        }
        // Returns a new array with one entry per address, or null when nothing was ever logged
        // under this handle.
        return (TransferDetails[])hostTransferLog.values().toArray(new TransferDetails[hostTransferLog.size()]);
    }
}

/*
 * Runs the client side: it downloads files from the configured servers into local storage and, if
 * DF uploading is enabled, queues local files on an UploaderDispatch whose executor threads upload
 * them. transferRemoteFiles() downloads from every server in the weighted order set by open(), and
 * calls upload() when at least one file arrived. upload() queues every matching file in local
 * storage, not only the new ones. exit() then either lets the queue drain or drops the files still
 * waiting, and in both cases waits for uploads in progress.
 */
package dfQ;

import dfQ.io.files.FileUtilities;
import dfQ.io.files.filters.DfQFileFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class Uploader extends DfQClientSideApplication
{

    private final boolean _downloadFiles;
    private final boolean _uploadFilesToDf;

    /**
     * Null when DF uploading is disabled; every use either checks for null or is guarded by
     * _uploadFilesToDf.
     */
    private final UploaderDispatch _dispatch;

    public Uploader(String[] dfDirectoryNames,
                    String lockAndLogFileDirectory,
                    String localStorageDirectoryPath,
                    ServerConnectorParameters[] connectorParams,
                    boolean downloadFromServers,
                    boolean uploadFilesToDf,
                    long timeOut)
    {
        super(dfDirectoryNames, lockAndLogFileDirectory, localStorageDirectoryPath, connectorParams);

        this._downloadFiles = downloadFromServers;
        this._uploadFilesToDf = uploadFilesToDf;

        if(this._uploadFilesToDf)
        {
            this._dispatch = new UploaderDispatch(this._localStorageDirectory, this._dfDirectory,
                this._dfClientProcess, this._log,
                this._errorLog, timeOut);
        }
        else
        {
            this._dispatch = null;
        }

        this._log.log("Uploader Started");
    }

    public void exit() { this.exit(false); }

    /**
     * Graceful: close() returns only after the queue has drained. Otherwise clear() drops the
     * files still waiting first, so close() waits only for uploads already in progress. In both
     * cases the parent's exit runs last.
     */
    public synchronized void exit(boolean closeGracefully)
    {
        this.stopThenStart(false);

        if(this._dispatch != null)
        {
            if(closeGracefully)
            {
                this._log.log("Waiting for all files in queue to be uploaded ...");
                this._dispatch.close();
                this._log.log("... all uploads complete.");
            }
            else
            {
                this._dispatch.clear();
                this._log.log("Waiting for current uploads to complete ...");
                this._dispatch.close();
                this._log.log("... all uploads complete.");
            }
        }

        super.exit();
    }

    public void upload() { transferLocalFiles(true); }

    /**
     * Does nothing unless DF uploading is enabled and performRestart is true.
     */
    protected void transferLocalFiles(boolean performRestart)
    {
        if(!this._uploadFilesToDf || !performRestart) return;

        try
        {
            // Files already waiting are not queued twice, and once the dispatch is closed add()
            // returns false, which this loop ignores.
            File files[] = FileUtilities.listFilesInDirectory(this._localStorageDirectory, DfQFileFilter.DFQ_FILE_FILTER);
            for(int i = 0; i < files.length; i++)
            {
                this._dispatch.add(files[i]);
            }

            this._log.log("Uploads to DF.org scheduled");
        }
        catch(IOException e)
        {
            this._errorLog.log(new StringBuffer().append("Unable to schedule uploads.").append("\n\tReason: ").append(e.getMessage()).toString());
        }
    }

    protected void transferRemoteFiles()
    {
        int numDownloaded = 0;

        if(this._downloadFiles)
        {
            numDownloaded = this.downloadFiles();
        }

        // Uploading only happens when the download fetched something, but it then queues the whole
        // local directory.
        if(numDownloaded > 0)
        {
            this.upload();
        }
    }

    int downloadFiles()
    {
        this._log.log("Downloading files from servers ...");

        int numDownloaded = 0;

        this._connector.open();
        // Calls connectNext() exactly length times, once for each server in the order drawn by
        // open().
        for(int i = 0; i < this._connector.length; i++)
        {
            numDownloaded += this.downloadFilesFromNextConnection();
        }
        // Closes any socket still open from the last server.
        this._connector.close();

        this._log.log(new StringBuffer().append("... ").append(numDownloaded).append(" file(s) downloaded.").toString());
        return numDownloaded;
    }

    private int downloadFilesFromNextConnection()
    {
        int numDownloaded = 0;

        // Set here so the finally block has a start time even if the connect fails, and set again
        // after connecting so the rate leaves out connect time.
        long startTime = System.currentTimeMillis();
        long endTime;
        long bytesDownloaded = 0;

        try
        {
            try
            {
                this._connector.connectNext();
                this._log.log(new StringBuffer().append("Connected to server ").append(this._connector.getCurrentServerName()).append(" ...").toString());
                // Rewarded as soon as the socket opens; a later stream failure also reaches the
                // outer catch and punishes, so one session can get both.
                this._connector.rewardConnection(true);

                startTime = System.currentTimeMillis();

                DataOutputStream dos =
                    new DataOutputStream(new BufferedOutputStream(this._connector.getOutputStream()));
                DataInputStream dis =
                    new DataInputStream(new BufferedInputStream(this._connector.getInputStream()));

                // The server sends 1 before each file and 0 at the end; any other value also ends
                // the loop. If the stream ends early, readInt throws and the outer catch handles
                // it.
                while(dis.readInt() == 1)
                {
                    try
                    {
                        // Each failed file counts against the transfer score, and the loop goes on
                        // to the next marker.
                        bytesDownloaded += downloadDfQFile(dos, dis).length();
                        numDownloaded++;
                        this._connector.rewardTransfer(true);
                    }
                    catch(IOException e)
                    {
                        this._errorLog.log(new StringBuffer().append("Problem downloading file from server ").append(this._connector.getCurrentServerName())
                                           .append("\n\tReason: ").append(e.getMessage()).toString());
                        this._connector.rewardTransfer(false);
                    }
                }

                dos.close();
            }
            catch(IOException e)
            {
                this._errorLog.log(new StringBuffer().append("Problem downloading files from server ").append(this._connector.getCurrentServerName())
                                   .append("\n\tReason: ").append(e.getMessage()).toString());
                // A failed connect or a broken session divides this server's score by 1024.
                this._connector.rewardConnection(false);
            }
        }
        finally
        {
            endTime = System.currentTimeMillis();

            // The rate is added only when at least one file arrived.
            this._log.log(new StringBuffer().append("... downloaded ").append(numDownloaded).append(" files from server ").append(this._connector.getCurrentServerName())
                          .append(numDownloaded <= 0 ? "" : new StringBuffer().append(" at ").append(getKBpS(bytesDownloaded, startTime, endTime)).append(" KB/s.").toString()).toString());

            try
            {
                // Each server's socket is closed before the next connectNext(); close errors are
                // ignored.
                this._connector.closeConnection();
            }
            catch(IOException e) {}
        }

        return numDownloaded;
    }

    private File[] listSingleFiles() throws IOException
    {
        return FileUtilities.listFilesInDirectory(this._localStorageDirectory, DfQFileFilter.DFQ_FILE_FILTER);
    }
}

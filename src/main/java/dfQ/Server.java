/*
 * Relays files between clients: clients that connect to the download port send files in, and
 * clients that connect to the upload port receive them. A download thread reads a count and then
 * that many files from its client, records each outcome in stats and adds each received file to
 * the shared dispatch queue. An upload thread takes files from that queue and sends each one to
 * its client, deleting the local copy only after the send succeeds. A timer task also re-queues
 * every matching file in local storage every ten minutes, so a file whose upload failed is picked
 * up again. Listener and transfer threads are counted in numThreadsOutStanding, and exit() sets
 * exitted, closes both server sockets and then waits for that count to reach zero.
 */
package dfQ;

import dfQ.data.ResultSet;
import dfQ.io.files.FileUtilities;
import dfQ.io.files.filters.DfQFileFilter;
import dfQ.util.GlobalTimers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimerTask;

public class Server extends DfQApplication
{

    /**
     * Records, for each file handle and client address, whether the latest download from a client
     * worked; download threads write it and getStats exposes it.
     */
    private final ServerStats stats = new ServerStats();

    private final UploadDispatch dispatch = new UploadDispatch();
    /**
     * FIFO of files waiting to go to upload clients, shared by the timer task, download threads
     * and upload threads. The set mirrors the list so a file already waiting is not queued twice,
     * for example when the timer lists a file that a download has just queued.
     */
    class UploadDispatch
    {
        final LinkedList queue = new LinkedList();
        final Set queueContents = new HashSet();

        public UploadDispatch()
        {

        }

        /**
         * Not synchronized as a whole: each file is added under the lock on its own, so other
         * threads may add or remove files between them.
         */
        public void add(File[] files)
        {
            for (int i = 0; i < files.length; i++)
            {
                add(files[i]);
            }
        }
        public synchronized void add(File file)
        {
            if(! queueContents.contains(file))
            {
                queue.addLast(file);
                queueContents.add(file);
            }
        }
        /**
         * Returns null at once when the queue is empty instead of waiting; upload threads treat
         * null as the end of work for their connection.
         */
        public synchronized File remove()
        {
            if(queue.isEmpty())
            {
                return null;
            }
            else
            {
                File file = (File)queue.removeFirst();
                // Dropping the file from the set as well lets it be queued again later, for
                // example by the next timer run if this upload fails.
                queueContents.remove(file);
                return file;
            }
        }
    }

    private final ListenThread connectUploads;
    private final ListenThread connectDownloads;

    /**
     * Read by the listener and transfer threads without the lock, so it is volatile; it only ever
     * changes from false to true.
     */
    private volatile boolean exitted = false;

    /**
     * Guarded by the Server lock; counts both listeners plus every transfer thread that has been
     * constructed and has not yet finished.
     */
    private int numThreadsOutStanding = 0;

    public Server(String lockAndLogFileDirectory,
                  String localStorageDirectoryPath,
                  int uploadPort,
                  int downloadPort)
    {
        super(lockAndLogFileDirectory, localStorageDirectoryPath);
        this._log.log("Server Started");

        super.deleteOldFiles();

        // Kick off the periodic file list update.
        new UpdateDispatcher();

        // The upload listener serves clients that receive files, and the download listener serves
        // clients that send them. Each constructor increments the count before start(), so exit()
        // cannot see zero while a listener is about to run.
        connectUploads = new ListenThread(uploadPort, true);
        connectDownloads = new ListenThread(downloadPort, false);
        connectUploads.start();
        connectDownloads.start();
    }

    public ServerStats getStats() { return this.stats; }

    /**
     * The flag is set first so accept loops and transfer loops stop at their next check, and
     * closing the sockets makes a blocked accept() throw. wait() releases the lock so the
     * decrements can run, and the loop re-checks the count after every wake-up. A file transfer
     * already in progress is not interrupted, so this returns only once those transfers finish.
     */
    public synchronized void exit()
    {
        this.exitted = true;
        this.connectUploads.closeServerSocket();
        this.connectDownloads.closeServerSocket();

        while(this.numThreadsOutStanding > 0)
        {

            try
            {
                this.wait();
            }
            catch(InterruptedException e) {}
        }
    }

    private synchronized void incrementNumThreadsOutStanding()
    {
        this.numThreadsOutStanding++;
    }

    private synchronized void decrementNumThreadsOutStanding()
    {
        // Called from each finally block, so the count falls even when a transfer fails; reaching
        // zero wakes the thread blocked in exit().
        this.numThreadsOutStanding--;

        if(this.numThreadsOutStanding <= 0)
        {
            this.notify();
        }
    }

    /**
     * Schedules itself on construction: the first run happens at once and later runs follow every
     * PERIOD on a non-daemon timer.
     */
    class UpdateDispatcher extends TimerTask
    {
        static final long PERIOD = 10 * 60 * 1000; // 10 minutes
        public UpdateDispatcher()
        {
            GlobalTimers.getNonDaemonTimer().schedule(this, 0, PERIOD);
        }

        public void run()
        {
            try
            {
                // A listing failure is ignored, and the next run tries again.
                dispatch.add(FileUtilities.listFilesInDirectory(_localStorageDirectory, DfQFileFilter.DFQ_FILE_FILTER));
            }
            catch(IOException e) {}
        }
    }

    class UploadThread extends Thread
    {
        final Socket _socket;

        UploadThread(Socket socket)
            { this._socket = socket; incrementNumThreadsOutStanding(); }

        public void run()
        {
            // Counted when it is created, before it starts, so exit() waits for it.
            String hostAddress =
                new StringBuffer().append("(")
                .append(this._socket.getInetAddress().getHostAddress()).append(")")
                .toString();

            try
            {
                DataOutputStream dos =
                    new DataOutputStream(new BufferedOutputStream(this._socket.getOutputStream()));
                DataInputStream dis =
                    new DataInputStream(new BufferedInputStream(this._socket.getInputStream()));
                _log.log(new StringBuffer().append("Uploading files to client ").append(hostAddress).append(" ...").toString());

                // The loop ends when the queue is empty or the server is exiting, after which the
                // end marker is sent.
                for(File file = null; (file = dispatch.remove()) != null && !exitted;)
                {
                    // A queued file may be gone by now, for example because another upload thread
                    // already sent and deleted it; the client is told nothing about it.
                    if(!file.exists()) continue;

                    try
                        {
                            // Protocol: an int 1 announces that a file follows, and the 0 written
                            // after the loop ends the session. The flush makes the client see the
                            // marker before the file data starts.
                            dos.writeInt(1);
                            dos.flush();
                            _log.log(new StringBuffer().append("Uploading file ").append(file.getPath()).toString());
                            long startTime = System.currentTimeMillis();
                            FileUtilities.uploadFile(dos, dis, file);
                            long endTime = System.currentTimeMillis();
                            // The length is read before the delete, because File.length() returns
                            // 0 for a file that no longer exists.
                            long fileLength = file.length();
                            // Reached only if uploadFile returned without throwing; on failure the
                            // file stays on disk for the timer to re-queue.
                            FileUtilities.deleteFileFromDisk(_localStorageDirectory, file);

                            _log.log(new StringBuffer().append("... file uploaded successfuly at ")
                                     .append(getKBpS(fileLength, startTime, endTime)).append(" kB/s.").toString());
                        }
                    catch(IOException e)
                        {
                            _errorLog.log(new StringBuffer().append("Problem uploading file ").append(file.getPath())
                                          .append(" to client ").append(hostAddress).append("\n\tReason: ")
                                          .append(e.getMessage()).toString());
                        }
                }

                _log.log(new StringBuffer().append("... files uploaded to client ").append(hostAddress).toString());

                dos.writeInt(0);
                dos.flush();
                dos.close();
            }
            catch(IOException e)
                {
                    _errorLog.log(new StringBuffer().append("Problem uploading files to client ").append(hostAddress)
                                  .append("\n\tReason: ").append(e.getMessage()).toString());
                }
            finally
                {
                    // Make sure the socket is closed!!
                    try
                        {
                            this._socket.close();
                        }
                    catch(IOException e)
                        {}


                    // Runs on every path, so exit() is not left waiting for this thread.
                    decrementNumThreadsOutStanding();
                }
        }
    }

    class DownloadThread extends Thread
    {
        final Socket _socket;

        DownloadThread(Socket socket)
            { this._socket = socket; incrementNumThreadsOutStanding(); }

        public void run()
        {
            String hostAddress =
                new StringBuffer().append("(")
                .append(this._socket.getInetAddress().getHostAddress()).append(")")
                .toString();

            try
            {
                DataOutputStream dos =
                    new DataOutputStream(new BufferedOutputStream(this._socket.getOutputStream()));
                DataInputStream dis =
                    new DataInputStream(new BufferedInputStream(this._socket.getInputStream()));
                _log.log(new StringBuffer().append("Downloading files from client ").append(hostAddress).append(" ...").toString());

                // The client first sends how many files follow; if the server starts exiting, the
                // remaining files are not read.
                int numSent = dis.readInt();
                for(int i = 0; i < numSent && !exitted; i++)
                {
                    try
                    {
                        // A failure on one file is logged and the loop goes on to the next one.
                        transferFileFromClient(dos, dis, hostAddress, this._socket.getInetAddress());
                    }
                    catch(IOException e)
                        {
                            _errorLog.log(new StringBuffer().append("Problem downloading file from client ").append(hostAddress)
                                          .append("\n\tReason: ").append(e.getMessage()).toString());
                            e.printStackTrace();
                        }
                }
                dos.close();
            }
            catch(IOException e)
                {
                    _errorLog.log(new StringBuffer().append("Problem downloading files from client ").append(hostAddress)
                                  .append("\n\tReason: ").append(e.getMessage()).toString());
                }
            finally
                {
                    // Make sure the socket is closed!!
                    try
                        {
                            this._socket.close();
                        }
                    catch(IOException e)
                        {}

                    decrementNumThreadsOutStanding();
                }
        }

        /**
         * On success, records the outcome under the file's handle and queues the file for upload
         * clients. On failure, no file exists to take a handle from, so the outcome is recorded
         * under the default handle and the exception is rethrown for the caller to log.
         */
        private void transferFileFromClient(DataOutputStream dos,
                                            DataInputStream dis,
                                            String hostAddress,
                                            InetAddress inetAddress)
            throws IOException
        {
            try
            {
                long startTime = System.currentTimeMillis();
                File file = Server.this.downloadDfQFile(dos, dis);
                long endTime = System.currentTimeMillis();
                long fileLength = file.length();

                stats.logTransfer(ResultSet.getHandle(file), inetAddress, true);

                // Queue the file for upload.
                dispatch.add(file);

                _log.log(new StringBuffer().append("... file downloaded from client ").append(hostAddress)
                         .append(" at ").append(getKBpS(fileLength, startTime, endTime)).append(" kB/s.").toString());
            }
            catch(IOException e)
            {
                stats.logTransfer(ServerStats.DEFAULT_HANDLE, inetAddress, false);
                throw e;
            }
        }
    }

    /**
     * One per port; _performUpload decides whether accepted sockets get an upload thread or a
     * download thread.
     */
    class ListenThread extends Thread
    {
        final int _listenPort;
        final boolean _performUpload;

        /**
         * Written in run() and closed from exit() on another thread, which is why
         * closeServerSocket is synchronized.
         */
        ServerSocket serverSocket;

        ListenThread(int listenPort, boolean performUpload)
        {
            this._listenPort = listenPort;
            this._performUpload = performUpload;
            this.setDaemon(false);
            incrementNumThreadsOutStanding();
        }

        public void run()
        {
            serverSocket = null;
            try
            {
                try
                {
                    this.serverSocket = new ServerSocket(this._listenPort);
                }
                catch(IOException e)
                {
                    _errorLog.log(new StringBuffer().append("Problem setting up socket!")
                        .append("\n\tReason: ").append(e.getMessage()).toString());
                    // Failing to bind either port stops the whole process with status 1.
                    System.exit(1);
                }

                this.acceptIncomingConnections(this.serverSocket);
            }
            finally
            {
                // Closes the socket and drops the count on every exit path, so exit() can return.
                this.closeServerSocket();
                decrementNumThreadsOutStanding();
            }
        }

        /**
         * Does nothing if the socket was never created or is already closed, so both run() and
         * exit() can call it.
         */
        protected synchronized void closeServerSocket()
        {
            if(this.serverSocket != null && !this.serverSocket.isClosed())
            {
                try
                {
                    this.serverSocket.close();
                }
                catch(IOException e)
                {

                }
            }
        }

        private void acceptIncomingConnections(ServerSocket serverSocket)
        {
            // The flag is checked before each accept; exit() closes the socket so a blocked
            // accept() throws and the loop comes back to this check.
            while(!exitted)
            {
                try
                {
                    Socket socket = serverSocket.accept();
                    if(_performUpload)
                    {
                        new UploadThread(socket).start();
                    }
                    else
                    {
                        new DownloadThread(socket).start();
                    }
                }
                catch(IOException e)
                {
                    // Once exiting, the exception from the closed socket is expected and is not
                    // logged.
                    if(!exitted)
                        _errorLog.log(new StringBuffer().append("Miscellaneous exception occurred.").append("\n\tReason: ")
                            .append(e.getMessage()).toString());
                }
            }
        }
    }
}

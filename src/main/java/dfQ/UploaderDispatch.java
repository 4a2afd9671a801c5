/*
 * Thread-shared FIFO of files to upload, with one UploaderExecutor per DF directory, each started
 * in the constructor. add() queues a file not already waiting and wakes threads blocked on this
 * monitor, while remove() returns null instead of blocking when empty. close() marks the dispatch
 * closed, wakes waiters and then waits on each executor in turn. After that, add() refuses new
 * files and returns false.
 */
package dfQ;

import dfQ.util.DfQLogger;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

class UploaderDispatch
{
    private final LinkedList queue = new LinkedList();
    private final Set queueContents = new HashSet();

    private final DfQLogger log;
    private final DfQLogger errorLog;
    private final UploaderExecutor[] uploadExecutors;

    private boolean open;

    public UploaderDispatch(File localStorage, File[] dfDirectory,
                            DfClientProcess[] dfClientProcess,
                            DfQLogger log, DfQLogger errorLog, long timeOut)
    {
        this.log = log;
        this.errorLog = errorLog;
        this.open = true;

        // Executor i pairs dfDirectory[i] with dfClientProcess[i], so the process array needs at
        // least as many entries as the directory array.
        this.uploadExecutors = new UploaderExecutor[dfDirectory.length];
        for(int i = 0; i < this.uploadExecutors.length; i++)
        {
            this.uploadExecutors[i] = new UploaderExecutor(this, localStorage, dfDirectory[i], dfClientProcess[i], timeOut);
            this.uploadExecutors[i].start();
        }
    }

    public synchronized boolean add(File file)
    {
        if(!this.open) return false;

        if(! queueContents.contains(file))
        {
            queue.addLast(file);
            queueContents.add(file);
            // Wakes waiters only when a new file was actually queued; a duplicate changes nothing.
            this.notifyAll();
        }

        return true;
    }

    public synchronized File remove()
    {
        if(queue.isEmpty())
        {
            return null;
        }
        else
        {
            File file = (File)queue.removeFirst();
            queueContents.remove(file);
            return file;
        }
    }

    public synchronized boolean isEmpty() { return queue.isEmpty(); }

    /**
     * Drops the files still waiting in the list; files already handed out by remove() are not
     * affected.
     */
    public synchronized void clear()
    {
        while(!this.queue.isEmpty())
        {
            this.queue.removeFirst();
        }
    }

    /**
     * The flag and the wake-up happen under the lock, but the wait for executors happens outside
     * it, so executors can still call synchronized methods such as remove() and isOpen() while
     * close() blocks.
     */
    public void close()
    {
        synchronized(this)
        {
            this.open = false;
            this.notifyAll();
        }

        for(int i = 0; i < this.uploadExecutors.length; i++)
        {
            this.uploadExecutors[i].waitFor();
        }
    }

    public synchronized boolean isOpen() { return this.open; }

    public DfQLogger getErrorLog() { return this.errorLog; }
    public DfQLogger getLog() { return this.log; }
}

/*
 * Runs as a daemon worker thread that takes result-set files from a shared dispatch queue and
 * uploads each one through an external client process. Each file is first unpacked into the DF
 * directory and checked with ResultSet.extract and isValid. The client is then run for at most one
 * checkpoint period, and progress is judged from the file list before and after the run. If the
 * upload fully succeeds, the local file is deleted. If it partly succeeds, the remaining files are
 * repacked into a new local file, which is queued again, and the original is deleted. The thread
 * exits once the dispatch is closed and empty, and waitFor blocks until that happens.
 */
package dfQ;

import dfQ.data.ResultSet;
import dfQ.io.files.DfErrorLog;
import dfQ.io.files.FileList;
import dfQ.io.files.FileUtilities;
import dfQ.io.files.Handle;
import dfQ.io.files.filters.DfFileSelectFilter;
import dfQ.io.files.filters.FileListName;
import dfQ.util.DfQLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Object takes a File from Dispatch put in by Uploader object and tries to load result set from it (to see if it's valid) and if
 * is, then uploads results and deletes file.
 */
class UploaderExecutor extends Thread implements FileListName
{
	/**
	 * Ten seconds, in milliseconds, bounds each wait so the loops recheck their conditions even if
	 * no notify arrives.
	 */
	private static final long TIMEOUT	= 10 * 1000;
	
	private final UploaderDispatch	dispatch;
	private final File				localStorageDirectory;
	private final String			localStorageDirectoryPath;
	private final File				dfDirectory;
	private final String			dfDirectoryPath;
	private final FileList			fileList;
	private final DfClientProcess	dfClientProcess;
	private final DfQLogger			log;
	private final DfQLogger			errorLog;
	private final DfErrorLog		dfErrorLog;
	private final long				checkpointPeriod;
	
	private boolean					exitted;
	
	public UploaderExecutor(UploaderDispatch			dispatch,
							File						localStorageDirectory,
							File						dfDirectory,
							DfClientProcess				dfClientProcess,
							long						checkpointPeriod)
	{
		this.dispatch = dispatch;
		this.localStorageDirectory = localStorageDirectory;
		this.localStorageDirectoryPath = localStorageDirectory.getPath();
		this.dfDirectory = dfDirectory;
		// The trailing separator is added here because this path is used only in log messages.
		this.dfDirectoryPath = dfDirectory.getPath() + File.separator;
		this.fileList = new FileList(dfDirectory);
		this.dfClientProcess = dfClientProcess;
		this.log = dispatch.getLog();
		this.errorLog = dispatch.getErrorLog();
		this.dfErrorLog = new DfErrorLog(dfDirectory);
		this.checkpointPeriod = checkpointPeriod;
		
		exitted = false;
		
		setDaemon(true);
		
		// Clears the files the filter selects, so the first upload does not start on top of
		// leftovers.
		cleanUpDfDirectory();
	}
	
	
	public void run()
	{
		setPriority(ThreadPriority.DEFAULT_PRIORITY);
		
		while (true)
		{
			File file = dispatch.remove();
			
			// A null from remove means the queue was empty, so the thread blocks on the dispatch
			// monitor instead of spinning.
			while (file == null)
			{
				synchronized (dispatch)
				{
					while (dispatch.isEmpty())
					{
						// The thread exits only when the queue is both empty and closed, so files
						// already queued are drained first.
						if (! dispatch.isOpen())
						{
							exit();
							return;
						}
						
						try
						{
							// Waiting releases the dispatch monitor. An interrupt is ignored, and
							// the loop simply checks the queue again.
							dispatch.wait(TIMEOUT);
						}
						catch (InterruptedException e)
						{ }
					}
					
					
					file = dispatch.remove();
				}
			}
			
			
			// Files that have vanished since they were queued are skipped silently.
			if (file.exists())
				uploadSingleFile(file);
		}
	}
	
	
	/**
	 * Setting the flag under this thread's monitor and calling notifyAll wakes any caller blocked
	 * in waitFor.
	 */
	private synchronized void exit()
	{
		exitted = true;
		notifyAll();
	}
	
	
	public synchronized void waitFor()
	{
		while (! exitted)
		{
			try
			{
				wait(TIMEOUT);
			}
			catch (InterruptedException e)
			{ }
		}
	}
	
	
	private void uploadSingleFile(final File file)
	{
		try
		{
			log.log("Uploading result set " + file.getPath() + " to DF.org from " + dfDirectory.getPath() + " ...");
			
			log.log("... extracting result set " + file.getPath() + " ...");
			long extractStart = System.currentTimeMillis();
			extractFiles(file);
			long extractEnd = System.currentTimeMillis();
			log.log("... result set " + file.getPath() + " extracted in " + DfQApplication.toSeconds(extractEnd - extractStart) + " seconds.");
			
			final long uploadStart		= System.currentTimeMillis();
			
			// On a false result the local file is neither deleted nor queued again; it stays on
			// disk.
			if (uploadResultSet(file.getPath()))
			{
				final long uploadEnd = System.currentTimeMillis();
				
				
				try
				{
					FileUtilities.deleteFileFromDisk(localStorageDirectory, file);
				}
				catch (IOException e)
				{
					log.log("... problem deleting file. Emptying contents instead ...");
					
					DfQApplication.saveDfQFile("", new File[ 0 ], file);
					
					log.log("... contents emptied.");
				}
				
				
				log.log("... result set " + file.getPath() + " successfully uploaded to DF.org in " +
						DfQApplication.toSeconds(uploadEnd - uploadStart) + " seconds.");
			}
		}
		catch (IOException e)
		{
			errorLog.log("Couldn't upload results in file " + file.getPath() + "\n\tReason: " + e.getMessage());
		}
		finally
		{
			// The DF directory is cleaned after every attempt, whether it succeeded, returned
			// false or threw.
			cleanUpDfDirectory();
		}
	}
	
	
	private void extractFiles(final File file)
			throws IOException
	{
		final ResultSet set = ResultSet.extract(file, dfDirectory);
		
		// For a missing or invalid set, whatever was extracted is deleted, and the thrown
		// exception makes uploadSingleFile log the error and keep the file.
		if ((set == null) || (! set.isValid()))
		{
			if (set != null) FileUtilities.deleteFilesFromDisk(dfDirectory, set.getFiles());		
			
			throw new IOException("Couldn't load file successfully. file path: " + file.getPath());
		}
	}
	
	
	private void cleanUpDfDirectory()
	{
		log.log("Cleaning out DF Directory " + dfDirectoryPath + " ...");
		
		try
		{
			final File[] files = FileUtilities.listFilesInDirectory(dfDirectory, new DfFileSelectFilter(null));
			
			if ((files == null) || (files.length == 0))
				log.log("... nothing to clean out.");
			else
			{
				FileUtilities.deleteFilesFromDisk(dfDirectory, files);
					
				log.log("... " + dfDirectoryPath + " cleaned out.");
			}
		}
		catch (IOException e)
		{
			log.log("... problem cleaning out files " + dfDirectoryPath + "!");
			
			errorLog.log("Error cleaning out " + dfDirectoryPath + ".\n\tReason: " + e.getMessage());
		}
	}
	
	
	private boolean uploadResultSet(final String filePath)
			throws IOException
	{
		if ((Handle.get(dfDirectory)) == null)
			throw new IOException("No handle available, can't upload result set!");
		
		
		// These before-values give the baseline for judging whether the client run made any
		// progress.
		final FileList		listBefore			= new FileList(dfDirectory);
		final int			filesListedBefore	= listBefore.getNumFilesListed();
		final int			pairsUploadedBefore	= listBefore.getNumPairsUploaded();
		final byte[]		hashBefore			= FileUtilities.hashFile(listBefore.get());
		
		
		log.log("Transferring files to DF.org ...");
		
		dfErrorLog.log(" +++ Errors appearing below are for uploading " + filePath + " +++");
		
		
		dfClientProcess.start();
		
		// If the client has not exited within checkpointPeriod milliseconds, it is stopped so that
		// one upload cannot block the queue.
		if (! dfClientProcess.waitForDFClientToExit(checkpointPeriod))
			dfClientProcess.stop();
		
		
		final FileList		listAfter			= new FileList(dfDirectory);
		
		// A missing file list after the run is treated as a complete transfer.
		if (! listAfter.exists())
		{
			log.log("... all files transferred! (???)");
			
			return true;
		}
		
		final int			filesListedAfter	= listAfter.getNumFilesListed();
		final int			pairsUploadedAfter	= listAfter.getNumPairsUploaded();
		final byte[]		hashAfter			= FileUtilities.hashFile(listAfter.get());
		
		if (! listAfter.hasFilesForUpload())
		{
			log.log("... all files transferred!");
			
			return true;
		}	
		
		// No progress is assumed if the list hash is unchanged, or if both counts are unchanged.
		// For example, 10 files listed and 3 pairs uploaded both before and after gives false,
		// even if the hash differs.
		if ((Arrays.equals(hashBefore, hashAfter))				||
			((filesListedBefore == filesListedAfter)	&&
			 (pairsUploadedBefore == pairsUploadedAfter)))
		{
			log.log("... couldn't transfer any files!");
			
			// Dividing milliseconds by 60 and then by 1000 gives whole minutes, so 900000 becomes
			// 15.
			errorLog.log("Couldn't transfer any files in " + (checkpointPeriod / 60 / 1000) + " minutes for file " + filePath + " ( " + dfErrorLog.getPath() + " may contain error messages )");
			
			return false;
		}
		
		
		log.log("... transferred some files ...");
		
		
		/*
		 * Okay, so we have an incomplete upload, so need to save files not yet uploaded.
		 */
		log.log("... saving files not yet uploaded (to be uploaded later) ...");
		
		final long start = System.currentTimeMillis();
			
			
		final String handle = Handle.get(dfDirectory);
		
		// The handle is read again because the client run may have removed it since the check at
		// the top.
		if (handle == null) throw new IOException("Error! It seems that handle.txt got deleted during upload");
		
		final File[] files = FileUtilities.listFilesInDirectory(dfDirectory, new DfFileSelectFilter(handle));
		
		final File file = DfQApplication.createNewDfQFile(localStorageDirectory);
		
		DfQApplication.saveDfQFile(handle, files, file);
		
		// When the dispatch is already closed, the new file is not queued and stays in local
		// storage. Returning true still lets the caller delete the original, since the new file
		// holds what remains.
		if (dispatch.isOpen()) dispatch.add(file);
		
			
		final long end = System.currentTimeMillis();
		
		log.log("... saved to file " + file.getPath() + " in " + DfQApplication.toSeconds(end - start) + " seconds.");
		
		return true;
	}
}

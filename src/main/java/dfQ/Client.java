package dfQ;

import dfQ.data.MD5Factory;
import dfQ.io.files.FileList;
import dfQ.io.files.FileUtilities;
import dfQ.io.files.Handle;
import dfQ.io.files.filters.DfFileSelectFilter;
import dfQ.io.files.filters.DfHandleSpecificFilter;
import dfQ.io.files.filters.DfProteinTrajectoryFilter;
import dfQ.io.files.filters.DfQFileFilter;
import dfQ.io.files.filters.LogicalAndFileFilter;
import dfQ.io.files.filters.LogicalNotFileFilter;
import dfQ.io.files.filters.SnapshotFileFilter;
import dfQ.io.files.filters.SnapshotFileSuffices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Client extends DfQClientSideApplication {

	// Snapshot information
	private static final String _SNAPSHOT_SEPARATOR = "_";
	private int numGensPerSnapshot;

	// Transfer condition
	private static final int _STAGE_PRE_SNAPSHOT = 0;
	private static final int _STAGE_IN_CYCLE = 1;
	private static final int _STAGE_MIXED_EXPERIMENTS = 2;

public Client(String [] dfDirectories,
		String baseDirectory, String storageDirectory,
		ServerConnectorParameters [] servers, int numGensPerSnapshot
		) {
	super(dfDirectories, baseDirectory, storageDirectory, servers);
	// A value of zero or less is stored as -1, which disables snapshots: getStage() then never
	// returns _STAGE_IN_CYCLE.
	this.numGensPerSnapshot = (numGensPerSnapshot > 0 ? numGensPerSnapshot : -1);
	_log.log("Client Started");
}

/**
 * Transfers all new files from the local machine
 * to the storage directory.
 * @param restartClients	If the clients should be restarted after their files are transferred.
 */
protected void transferLocalFiles(boolean restartClients) {
	for(int i=0;i<_dfClientProcess.length;i++) {
		// The client is stopped before its files are moved, so they are not transferred while
		// being written.
		stopClient(i);
		transferLocalFiles(i);
		if(restartClients) runClient(i);
	}
}

/**
 * Transfers files from the local machine to the storage directory. 
 */
protected void transferLocalFiles(int i) {
	// Old experiments are cleared first; transferExperiment() relies on this having run.
	clearOldExperiments(i);
	try {
		switch(getStage(i)) {
		  case _STAGE_PRE_SNAPSHOT :
			_log.log("Not enough progress to create a snapshot/transfer file.");
			break;
		  case _STAGE_IN_CYCLE :
			  takeSnapshot(i);
			  break;
		  case _STAGE_MIXED_EXPERIMENTS :
			  transferExperiment(i);
			  break;
		  default :
			  throw new IOException("Problem in logic in updateSnapshot()");
		}
		_log.log(new StringBuffer().append("... files transfered from DF client ")
				.append(i + 1).append(" to dfQ").toString());
	} catch (IOException e) {
		_errorLog.log(new StringBuffer().append("Problem transferring files for DF client ")
				.append(i + 1).append("\n\tReason: ").append(e.getMessage()).toString());
	}	
}

/**
 * Removes all old experiments, excluding the experiments listed in the
 * file list and any trajectory files.  
 */
private void clearOldExperiments(int i) {
	try {
		_log.log(new StringBuffer().append("Clearing old experiments for DF client ")
				.append(i + 1).append(" ...").toString());
		// Get the directory and handle
		File h = _dfDirectory[i];
		String handle = Handle.get(h);
		if(handle==null) throw new IOException("Handle could not be found");
		// Remove old experiments
		FileUtilities.deleteFilesFromDisk(h, new LogicalAndFileFilter(new FileFilter[] {
			new DfHandleSpecificFilter(handle),
			// Exclude experiments in file list
			new LogicalNotFileFilter(new FileList(h).createFileFilter()),
			// Exclude trajectory files
			new LogicalNotFileFilter(new DfProteinTrajectoryFilter(handle))			
		}));
		_log.log("... old experiments cleared!");
	} catch (IOException e) {
		_errorLog.log(new StringBuffer().append("Problem clearing old experiments for DF client ")
				.append(i + 1).append("\n\tReason: ").append(e.getMessage()).toString());
	}
}

/**
 * Moves all files associated with an experiment from the local machine
 * to the storage directory. This assumes that clearOldExperiments()
 * has already been run.
 */
private void transferExperiment(int i) throws IOException {
	_log.log(new StringBuffer().append("Creating a transfer file from DF client ")
			.append(i + 1).append("...").toString());
	long startTime = System.currentTimeMillis();
	// Get the directory and handle
	File h = _dfDirectory[i];
	String handle = Handle.get(h);
    if(handle==null) throw new IOException("Handle could not be found");
	// Generate a new transfer file
	saveNewDfQFile(handle, FileUtilities.listFilesInDirectory(h, new DfFileSelectFilter(handle)));
	FileList fileList = new FileList(h);
	// Delete old snapshot files from storage -- they are no longer necessary
	deleteSnapshots(fileList);
	// Purge the surplus entries from the upload history list
	int extraEntries = (fileList.getFirstExperiment().length - 2*fileList.getNumPairsUploaded())/2;
	if(extraEntries>0) _dfClientProcess[i].purgeUploadList(extraEntries);
	long endTime = System.currentTimeMillis();
	_log.log(new StringBuffer().append("... transfer file created from DF client ")
			.append(i + 1).append(" in ").append(toSeconds(endTime - startTime))
			.append(" seconds.").toString());	
}

/**
 * Deletes old snapshots associated with this experiment (if any exist).
 */
private void deleteSnapshots(FileList fileList) throws IOException {
	FileUtilities.deleteFilesFromDisk(_localStorageDirectory,
			new SnapshotFileFilter(
					getSnapshotName(generateSnapshotFileName(fileList))));
}

/**
 * Creates an intermediate snapshot for this experiment. There should only
 * be one experiment listed in the filelist.txt file, but there may be multiple
 * snapshots made for the experiment.
 */
private void takeSnapshot(int i) throws IOException {
	_log.log(new StringBuffer().append("Taking snapshot from DF client ")
			.append(i + 1).append(" to dfQ ...").toString());
	long startTime = System.currentTimeMillis();
	// Get the directory and handle
	File h = _dfDirectory[i];
	String handle = Handle.get(h);
	if(handle==null) throw new IOException("Handle could not be found");
	// Get data to include in the snapshot & make sure it exists
	File [] data = FileUtilities.listFilesInDirectory(h, new DfFileSelectFilter(handle));
	if(data.length==0) {
		_log.log("... no files for snapshot.");
		return;
	}
	String snapshotFileName = generateSnapshotFileName(new FileList(h));
	// A name not yet in storage means the snapshot number has advanced. Only the newest older
	// snapshot is kept, as a DfQ file, and the rest are deleted.
	if(!(new File(_localStorageDirectory, snapshotFileName).exists())) {
		// Keep the most recent old snapshot as a new DfQ file
		File [] oldSnapshots = FileUtilities.listFilesInDirectory(_localStorageDirectory,
			new SnapshotFileFilter(getSnapshotName(snapshotFileName)));
		if(oldSnapshots.length>0) {
			// Find the most recent file according to its generation (is in its name)
			Arrays.sort(oldSnapshots);
			FileUtilities.copy(oldSnapshots[oldSnapshots.length - 1], createNewDfQFile());
			FileUtilities.deleteFilesFromDisk(_localStorageDirectory, oldSnapshots); // delete old
		}
	}
	saveDfQFile(handle, data, snapshotFileName);
	long endTime = System.currentTimeMillis();
	_log.log(new StringBuffer().append("... snapshot taken from DF client ")
			.append(i + 1).append(" in ").append(toSeconds(endTime - startTime))
			.append(" seconds.").toString());
}

private String getSnapshotName(String snapshotFileName) {
	// The snapshot name is the hash before the first "_", which every snapshot of the same
	// experiment shares.
	return new StringTokenizer(snapshotFileName, _SNAPSHOT_SEPARATOR).nextToken();
}

/**
 * Generates a file name for the new snapshot. 
 */
private String generateSnapshotFileName(FileList fileList) throws IOException {
	int generationNumber = fileList.getGenerationNumber();
	File f = fileList.getFirstExistingFile();
	if(f==null) throw new IOException("No existing files found in filelist.txt");
	StringBuffer name = new StringBuffer();
	name.append(MD5Factory.asHex(FileUtilities.hashFile(f, true)))
	    .append(_SNAPSHOT_SEPARATOR);
	// numGensPerSnapshot is positive here, because only _STAGE_IN_CYCLE leads to this path.
	// Generation 250 with 25 generations per snapshot gives snapshot 10, written as "010".
	int snapshotNumber = generationNumber / numGensPerSnapshot;
	// Need to pad snapshot numbers so that snapshot order is preserved across
	// number of digits. E.g. we want 096 to come before 110
	if(snapshotNumber<10) name.append(0);
	if(snapshotNumber<100) name.append(0);
	name.append(snapshotNumber).append(SnapshotFileSuffices.SUFFIX);
	return name.toString();
}

/**
 * Get the stage of the client associated with this directory
 */
private int getStage(int i) throws IOException {
	FileList fileList = new FileList(_dfDirectory[i]);
	if(!fileList.exists() || !fileList.hasFilesForUpload()) return _STAGE_PRE_SNAPSHOT;
	switch(fileList.getNumExperiments()) {
	  case 0 :
		  return _STAGE_PRE_SNAPSHOT;
	  case 1 :
		  // A single experiment with snapshots disabled falls through to _STAGE_MIXED_EXPERIMENTS.
		  if(numGensPerSnapshot > 0) return _STAGE_IN_CYCLE;
	}
	return _STAGE_MIXED_EXPERIMENTS;
}

/**
 * Transfers files from the local storage directory to the remote server.
 * Old snapshots are converted first, then all files in the local directory
 * are uploaded. Each file is only transferred to one server.
 */
protected void transferRemoteFiles() {

	// Old snapshot files require conversion
	convertOldSnapshots();
	try {
		_log.log("Uploading files to servers ...");
		File [] files = FileUtilities.listFilesInDirectory(_localStorageDirectory,
				DfQFileFilter.DFQ_FILE_FILTER);
		// No files to upload, quit
		if(files.length==0) {
			_log.log("... no files to upload");
			return;
		}
		// Open up the connector & connect to servers, attempt to upload all files
		_connector.open();
		// Each pass tries the next server with only the files that failed on earlier servers, so
		// no file is sent twice.
		for(int i=0;i<_connector.length;i++) {
			if(files.length==0) break;
			files = uploadFileToNextServer(files);
		}
		_connector.close();
		if(files.length==0) _log.log("... all files uploaded.");
		else _log.log("... not all files uploaded (see error log)");
	} catch (IOException e) {
		_errorLog.log(new StringBuffer().append("Problem uploading files")
				.append("\n\tReason: ").append(e.getMessage()).toString());
	}
}

/**
 * Takes snapshots in the old format that have no filelist.txt counterpart
 * in a DF directory and moves each of them into a new DfQ file.
 */
private void convertOldSnapshots() {
	try {
		_log.log("Converting old snapshots...");
		File [] snapshots = FileUtilities.listFilesInDirectory(
				_localStorageDirectory, new SnapshotFileFilter());
		if(snapshots.length==0) {
			_log.log("... no old snapshots to convert");
			return;
		}
		// put into "columns" based on snapshot names
		Map snapshotSets = new HashMap();
		List snapshotList;
		for(int i=0;i<snapshots.length;i++) {
			String snapshotName = getSnapshotName(snapshots[i].getName());
			if( (snapshotList=(List) snapshotSets.get(snapshotName))==null)
				snapshotSets.put(snapshotName, snapshotList=new LinkedList() );
			snapshotList.add(snapshots[i]);
		}
		// Only want snapshots that do not have a filelist.txt counterpart in a DF directory
		for(int i=0;i<_dfDirectory.length;i++) {
			FileList fileList = new FileList(_dfDirectory[i]);
			if(fileList.exists()) {
				// Snapshots still belonging to an experiment listed in a DF directory are kept.
				// Only orphaned ones are converted and uploaded.
				snapshotSets.remove(getSnapshotName(generateSnapshotFileName(fileList)));
			}
		}
		// Move remaining snapshots into the new DfQ files
		Iterator it = snapshotSets.values().iterator();
		while(it.hasNext()) {
			snapshotList = (List) it.next();
			Iterator iterator = snapshotList.iterator();
			while(iterator.hasNext()) {
				FileUtilities.move((File) iterator.next(), createNewDfQFile());
			}
		}
		_log.log("... old snapshots converted");
	} catch (IOException e) {
		_errorLog.log(new StringBuffer().append("Problem converting old snapshots")
				.append("\n\tReason: ").append(e.getMessage()).toString());
	}
}

/**
 * Attemps to connect to the next server in the list. If the connection
 * can be made, attempts to upload all files in the given array. Returns
 * the array of files that could not be transfered.
 *
 * @param	files	The files to be transferred.
 * @return	The files that could not be transferred to this server.
 */	
private File [] uploadFileToNextServer(File [] files) {
	// In case not all files could be uploaded
	LinkedList failedFileList = new LinkedList();
	try {
		// Attempts to connect to servers
		_connector.connectNext();
		_log.log(new StringBuffer().append("Connected to ")
				.append(_connector.getCurrentServerName()).toString());
		// The connection is rewarded as soon as it succeeds, even if every later file transfer
		// fails.
		_connector.rewardConnection(true);
		// Open streams to and from the server
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(_connector.getOutputStream()));
		DataInputStream in = new DataInputStream(new BufferedInputStream(_connector.getInputStream()));
		// Initiate transfer & upload
		out.writeInt(files.length);
		long startTime = System.currentTimeMillis();
		long bytesTransmitted = 0L;
		for(int i=0;i<files.length;i++) {
			try {
				// Upload file to server, delete it from the local disk & reward connector
				FileUtilities.uploadFile(out, in, files[i]);
				bytesTransmitted+=files[i].length();
				// The local file is deleted only after a successful upload. Failed files stay on
				// disk and go back to the caller for the next server.
				FileUtilities.deleteFileFromDisk(_localStorageDirectory, files[i]);
				_connector.rewardTransfer(true);
			} catch (IOException e) {
				_errorLog.log(new StringBuffer().append("Problem uploading file ")
						.append(files[i].getPath()).append(" to server ")
						.append(_connector.getCurrentServerName())
						.append("\n\tReason: ").append(e.getMessage()).toString());
				_connector.rewardTransfer(false);
				failedFileList.add(files[i]);
			}
		}
		long endTime = System.currentTimeMillis();
		_log.log(new StringBuffer().append("... files uploaded to server ")
				.append(_connector.getCurrentServerName())
				.append((endTime > startTime ?
					(new StringBuffer().append(" at average speed of ")
							.append(getKBpS(bytesTransmitted, startTime, endTime))
                            .append(" KB/s.").toString()) : ""))
                            .toString());
		out.close();
	} catch (IOException e) {
		// Files still on disk were not uploaded, so the next server gets them.
		failedFileList.clear();
		for(int i=0;i<files.length;i++) if(files[i].exists()) failedFileList.add(files[i]);
		_errorLog.log(new StringBuffer().append("Problem uploading files to server ")
				.append(_connector.getCurrentServerName())
				.append("\n\tReason: ").append(e.getMessage()).toString());
		_connector.rewardConnection(false);
	} finally {
		try {
			_connector.closeConnection();
		} catch (IOException e1) {}
	}
	return (File [])	failedFileList.toArray(new File[failedFileList.size()]);
}

}

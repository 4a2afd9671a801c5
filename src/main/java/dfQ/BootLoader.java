package dfQ;

import dfQ.util.DfQLogger;
import dfQ.util.GlobalTimers;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

/**
 * The BootLoader allows the user to start any of the 3 main DfQ components
 * with the java command by passing in a parameter to the BootLoader to
 * indicate which component to setup.
 * </p>
 * Several parameters may be given to start several components in the same JVM.
 */

public class BootLoader {

	// Valid Modes
	private static final int _CLIENT = 1;
	/**
	 * Mode numbers double as the command-line arguments; exit() prints them as the list of valid
	 * parameters.
	 */
	private static final int _SERVER = 2;
	private static final int _UPLOADER = 3;
	
	// Parent directory names. Each component has its own directory
	private static final String _CLIENT_DIRECTORY =
			new StringBuffer().append("Client").append(File.separator).toString();
	private static final String _SERVER_DIRECTORY =
			new StringBuffer().append("Server").append(File.separator).toString();
	private static final String _UPLOADER_DIRECTORY =
			new StringBuffer().append("Uploader").append(File.separator).toString();

	// Each parent directory has a configuration file
	private static final String _CONFIG_FILE = "configuration.txt";
	// The files to transfer lie in a series of Disfold directories
	private static final String _DF_BASE_DIRECTORY_NAME = 
			new StringBuffer().append("dfClients").append(File.separator).toString();
	/**
	 * Directory paths are built as <component>/dfClients/distribfold<N>/, where the first fold has
	 * no numeric suffix.
	 */
	private static final String _DF_DIRECTORY_NAME = "distribfold";
	// The components save the files they plan to transfer to this subdirectory
	private static final String _STORAGE_SUBDIRECTORY_NAME = "storage";
	// Logging subdirectory; errors while booting go to the error log
	private static final String _LOGGING_SUBDIRECTORY_NAME = "";
	/**
	 * Opened statically, so every BootLoader instance in this JVM writes to the same error log.
	 */
	private static final DfQLogger _ERROR_LOG = new DfQLogger("error.log", true);

	// Allows BootLoader to read data from the configuration file
	private ConfigurationFileReader _configFileReader;

	/**
	 * Start a DfQ Client Object
	 */

	private void createNewClient() throws Exception{
		_configFileReader = new ConfigurationFileReader(
				new StringBuffer().append(_CLIENT_DIRECTORY).append(_CONFIG_FILE).toString());
		// The reads that follow must stay in this order, because each getter consumes the next
		// non-comment line of the configuration file.
		int numGensPerSnapshot = _configFileReader.getInteger();
		long period = _configFileReader.getPeriod();
		String [] dfDirectories = getDFDirectories(_CLIENT_DIRECTORY);
		ServerConnectorParameters [] serverConnectorParameters = getServerConnectorParameters();
		// Server entries run to the end of the file, so the reader is closed only after
		// getServerConnectorParameters() returns.
		closeConfigurationFileReader();
		// A period of zero or less has already been rejected by getPeriod(), so the timer schedule
		// below always gets a positive period.
		Client client = new Client(dfDirectories,
				new StringBuffer().append(_CLIENT_DIRECTORY).append(_LOGGING_SUBDIRECTORY_NAME).toString(),
				new StringBuffer().append(_CLIENT_DIRECTORY).append(_STORAGE_SUBDIRECTORY_NAME).toString(),
				serverConnectorParameters,
				numGensPerSnapshot);
		// Run the client repeatedly on the timer thread
		GlobalTimers.getNonDaemonTimer().schedule(
				new DfQClientSideApplicationRunner(client),
				0, period);
	}

	/**
	 * Start a DfQ Server Object
	 */

	private void createNewServer() throws Exception{
		_configFileReader = new ConfigurationFileReader(
				new StringBuffer().append(_SERVER_DIRECTORY).append(_CONFIG_FILE).toString());
		// The upload port is read before the download port, so the configuration file must list
		// them in that order.
		int uploadPort = _configFileReader.getPort();
		int downloadPort = _configFileReader.getPort();
		// The two ports must differ; both are also already known to be above 1023.
		if(uploadPort==downloadPort) throw new Exception("Upload port and download port may not be the same port!");
		closeConfigurationFileReader();
		new Server(new StringBuffer().append(_SERVER_DIRECTORY).append(_LOGGING_SUBDIRECTORY_NAME).toString(),
				new StringBuffer().append(_SERVER_DIRECTORY).append(_STORAGE_SUBDIRECTORY_NAME).toString(),
				uploadPort, downloadPort);
	}

	/**
	 * Start a DfQ Uploader Object
	 */

	private void createNewUploader() throws Exception{
		_configFileReader = new ConfigurationFileReader(
				new StringBuffer().append(_UPLOADER_DIRECTORY).append(_CONFIG_FILE).toString());
		boolean connectToServers = _configFileReader.getBoolean();
		boolean uploadFilesToDf = _configFileReader.getBoolean();
		// Should the uploader run once then exit or run like a Client and repeat
	    boolean runOnce = _configFileReader.getBoolean();
	    // If the uploader should run repetitively, get the period between repetitions
	    long uploadPeriod = -1;
	    // The line is consumed even when its value is unused, so the later lines stay aligned with
	    // the fields they belong to.
	    if(!runOnce) uploadPeriod = _configFileReader.getPeriod();
	    else _configFileReader.getInteger();
	    // Get the time the DF client gets to send each file on
	    long timeOut = -1;
	    // Same as above: the unused period line is still read so the directory count stays on the
	    // next line.
	    if(uploadFilesToDf) timeOut = _configFileReader.getPeriod();
	    else _configFileReader.getInteger();
	    // Get other necessary information
	    String [] dfDirectories = getDFDirectories(_UPLOADER_DIRECTORY);
	    // Servers are only read when the uploader connects to servers
		ServerConnectorParameters [] serverConnectorParameters = new ServerConnectorParameters[0];
		// Server lines are parsed only when connecting. Otherwise any trailing server lines are
		// left unread and no servers are passed on.
		if(connectToServers) {
			serverConnectorParameters = getServerConnectorParameters();
		}
		closeConfigurationFileReader();
		Uploader uploader = new Uploader(dfDirectories,
				new StringBuffer().append(_UPLOADER_DIRECTORY).append(_LOGGING_SUBDIRECTORY_NAME).toString(),
				new StringBuffer().append(_UPLOADER_DIRECTORY).append(_STORAGE_SUBDIRECTORY_NAME).toString(),
				serverConnectorParameters,
				connectToServers,
				uploadFilesToDf, timeOut);
		// A run-once uploader downloads on this thread, so every file is stored before each is handed
		// on once; exit(true) waits for those uploads, then the process ends as after a clean
		// shutdown. A repeating uploader has its first timer run after one full period, not at once.
		if(runOnce) {
			if(connectToServers) uploader.downloadFiles();
			uploader.upload();
			uploader.exit(true);
			new File(_UPLOADER_DIRECTORY, DfQAppShutdownRequestDetector._KILL_NAME).delete();
			System.exit(0);
		}
		uploader.restart();
		GlobalTimers.getNonDaemonTimer().schedule(
				new DfQClientSideApplicationRunner(uploader),
				uploadPeriod, uploadPeriod);
	}

	/**
	 * Read configuration file to find what other servers will be connected to.
	 */

	private ServerConnectorParameters [] getServerConnectorParameters() throws Exception {
		// Reading continues until the end of the file, so server entries must be the last settings
		// in the file.
		LinkedList list = new LinkedList();
		ServerConnectorParameters serverConnectorParameters;
		while( (serverConnectorParameters= _configFileReader.getServerConnectorParameters())!=null) {
			list.add(serverConnectorParameters);
		}
		// Gives an empty array when the file has no server lines after this point.
		return (ServerConnectorParameters[]) list.toArray(new ServerConnectorParameters[list.size()]);
	}

	/**
	 * Read configuration file to find the disfold directories which should
	 * be processed by the client/uploader.
	 * @return	An array of directories to process
	 */

	private String [] getDFDirectories(String baseDirectory) throws Exception {
		LinkedList list = new LinkedList();
		// A count below 1 is raised to 1. Folds whose directory is missing are skipped, and the
		// count is not treated as an error. For example, a count of 3 checks distribfold,
		// distribfold2 and distribfold3.
		int numFolds = _configFileReader.getInteger();
		// Minimum is 1
		if(numFolds<1) numFolds=1;
		for(int i=1;i<=numFolds;i++) {  // Primary directory has no suffix, subsequent ones are "2", "3", etc.
			String dfDirectory = new StringBuffer().append(baseDirectory).append(_DF_BASE_DIRECTORY_NAME)
			.append(_DF_DIRECTORY_NAME).append(i==1 ? "" : Integer.toString(i)).append(File.separator).toString();
			if(new File(dfDirectory).exists()) list.addLast(dfDirectory);
		}
		// Fails only when none of the checked directories exists.
		if(list.isEmpty()) throw new Exception("No distribfold directories found or incorrect number specified");
		return (String[]) list.toArray(new String[list.size()]);
	}
	
	private void reportError(String componentName, String reason) {
		try {
			// If the reader is already closed or was never opened, the reference is null and no line
			// is reported. Any throwable is caught below, so reporting never stops shutdown.
			_ERROR_LOG.log(
					new StringBuffer().append("Error creating new ").append(componentName)
					.append(_configFileReader == null ? "" : new StringBuffer().append("\n\tError occurred at line: ").append(_configFileReader.getCurrentLineNumber())
					.append("\n\tAfter comment: ").append(_configFileReader.getLastComment()).toString())
					.append("\n\tReason: ").append(reason).toString());		
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void closeConfigurationFileReader() {
		if(_configFileReader==null) return;
		try {
			_configFileReader.close();
			// Cleared so that later calls, such as the one in main's finally block, return early
			// instead of closing the stream twice.
			_configFileReader = null;
		} catch (IOException e) {
			_ERROR_LOG.log("Problem closing down stream from configuration file.");
		}
	}

	private static void exit(String message) {
		System.err.println(message);
		System.err.println("Parameter should be one of the following:");
		System.err.println("\t".concat(Integer.toString(_CLIENT)).concat(": Client"));
		System.err.println("\t".concat(Integer.toString(_SERVER)).concat(": Server"));
		System.err.println("\t".concat(Integer.toString(_UPLOADER)).concat(": Uploader"));
		System.exit(1);
	}
	
	public static void main(String [] arg)  {
		// Each argument starts one component. Several arguments can start several components in
		// the same JVM, each with its own BootLoader and reader.
		if(arg.length<1) exit("Missing Parameter");
		int mode = 0;
		for(int i=0;i<arg.length;i++) {
		  // Get mode from input parameter
		  try {
			mode = Integer.parseInt(arg[i]);
		  } catch (NumberFormatException e) {
			exit("Parameter entered is not a number");
		  }	
		  String componentName = null;
		  BootLoader loader = new BootLoader();
		  try {
			switch(mode) {
			  case _CLIENT : componentName = "client"; loader.createNewClient(); break;
			  case _SERVER : componentName = "server"; loader.createNewServer(); break;
			  case _UPLOADER : componentName = "uploader"; loader.createNewUploader();	break;
			  default :
				  // exit() ends the JVM, so any components already started from earlier arguments
				  // stop as well.
				  exit("Invalid parameter entered.");
			}
		  } catch (Exception e) {
			e.printStackTrace();
			loader.reportError(componentName, e.getMessage());
			// A failure in any component ends the whole JVM, including components started by
			// earlier arguments.
			System.exit(1);
		  } finally {
			  loader.closeConfigurationFileReader();
		  }
		}
	}
}

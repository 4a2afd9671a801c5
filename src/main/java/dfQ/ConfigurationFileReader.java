package dfQ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A class that reads configuration files. A specialized version of BufferedReader,
 * the main difference is that it ignores comments and empty lines in the file.
 * Note that comments may only start at the beginning of the line. Blank space
 * at the beginning of the line is not allowed.
 * 
 * Also keep track of last comment and lineNumber so if any file format errors
 * occur this information can be provided.
 */

public class ConfigurationFileReader {
  // All comments start with this string
  static final String commentStarter = "#";
  // Seperates a server name and port
  static final String NAME_PORT_SEPARATOR = ":";
  
  private final BufferedReader in;
  // For error reporting
  private int currentLineNumber;
  private String lastComment;
  
  // Resets the last modified time of the configuration file
  private static File getFile(String path) throws IOException {
  	File f = new File(path);
  	// Opening a configuration file also updates its modification time to the current time.
  	f.setLastModified(System.currentTimeMillis());
  	return f;
  }
  
  public ConfigurationFileReader(String path) throws IOException {
	  in = new BufferedReader(new FileReader(getFile(path)));
	  // The counter is raised on each read, so after a read it is the line just returned.
	  currentLineNumber=0;
	  lastComment = null;
  }
  
  /**
   * Returns the next line of a text that is not in a comment and not empty.
   * Returns null at the end of the file.
   */
  
  public String getNextLine() throws IOException {
  	String line;
	while((line=in.readLine())!=null) {
		currentLineNumber++;
	  	// Disregard all comments and empty lines
	  	if(line.equals("")) continue;
	  	// Only a "#" in the first column marks a comment. An indented "#" line is returned as
	  	// data.
	  	if(!line.startsWith(commentStarter)) break;
	  	else lastComment=line;
	}
  	return line;
  }

  /**
   * Get the next value this reader should interpret as as a boolean
   */
  public boolean getBoolean() throws IOException {
  	// Any non-zero integer means true; text that is not a number raises NumberFormatException.
  	return getInteger()!=0;
  }
  
   /**
    * Reads and returns the next available line and interprets it as a number.
    */
   
   public int getInteger() throws IOException {	
   	// At the end of the file getNextLine() returns null, and parseInt then throws
   	// NumberFormatException.
   	return Integer.parseInt(getNextLine());
   }

  //Used for error reporting
  public int getCurrentLineNumber() {
  	return currentLineNumber;
  }
  
  public String getLastComment() {
  	return lastComment;
  }
  
  public void close() throws IOException {
  	in.close();
  }
  
  private static void checkPortNumber(int portNumber) throws Exception {
	  if (portNumber<=1023) throw new Exception("Port must be > 1023");
  }
  
  /**
   * Attempts to read a port number from the configuration file
   * and returns it. If there is an error, throws an exception
   * with an explanation.
   */
  
  public int getPort() throws Exception {
	 int portNumber = getInteger();
     checkPortNumber(portNumber);
	 return portNumber;
  }
  
  /**
   * Reads and returns the next line and attempts to interpret it
   * as ServerConnectorParameters.
   */
  
  public ServerConnectorParameters getServerConnectorParameters() throws Exception {
	// Initially read the name of the server to connect to
	String serverInfo = getNextLine();
	if (serverInfo==null) return null;
	// The server name is of the form [server name]:[port number]
	StringTokenizer st = new StringTokenizer(serverInfo, NAME_PORT_SEPARATOR);
	// Exactly one ":" is allowed, so a host part that itself contains ":" is rejected.
	if(st.countTokens()!=2) throw new Exception("Invalid server:port");
	String serverName = st.nextToken();
	int portNumber = Integer.parseInt(st.nextToken());
    checkPortNumber(portNumber);
	return new ServerConnectorParameters(serverName, portNumber);
  }

  /**
   * Throws an exception if the period is not valid
   */
  
  private static void checkPeriod(long period) throws Exception {
  	if (period<=0) throw new Exception("Period must be > 0");
  }
  
  
	/**
	 * Reads and returns the next available line and interpets it as a number and
	 * returns it as the number of milliseconds in the period (it's entered as minutes).
	 * If the period is zero or negative throws an exception
	 */
	
	public long getPeriod() throws Exception {
		// The value is in minutes. The 1000L widens the product to long before it can overflow: 5
		// minutes gives 300000 ms.
		long period = getInteger() * 60 * 1000L;
		checkPeriod(period);
		return period;
	}

}

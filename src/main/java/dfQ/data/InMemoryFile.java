package dfQ.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class holds files (data and associated meta data like file name and last modified)
 * in memory for easy compression and serialization (see ADOOutputStream and ADOInputStream)
 */
public class InMemoryFile
	extends		AbstractDataObject
{
	private static final int BUFFER_SIZE = 64 * 1024;
	
	private String	name;
	private long	lastModified;
	private byte[]	data;
	
	public InMemoryFile()
	{
		
	}
	
	public InMemoryFile(final File file)
		throws IOException
	{
		assert file.isFile();
		
		name = file.getName();
		lastModified = file.lastModified();
		data = getDataFromFile(file);
	}
	
	private static byte[] getDataFromFile(final File file)
		throws IOException
	{
		assert file.isFile();				// Can't read in directories!
		assert file.length() <= Integer.MAX_VALUE;	// Can't hold files larger then 2^31 bytes in memory in Java
		
		final byte[] data = new byte[ (int) file.length() ];
		
		final BufferedInputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
		try
		{
			final byte[] buffer = new byte[ BUFFER_SIZE ];
			
			int numRead;
			int index = 0;
			while ((numRead = in.read(buffer)) != -1)
			{
				System.arraycopy(buffer, 0, data, index, numRead);
				index += numRead;
			}
		}
		finally { in.close(); }
		
		return data;
	}
	
	/**
	 * Returns a file, for which the last modified and name properties
	 * have been set to those of this object.
	 */
	public File saveToDisk(File directory)
		throws IOException
	{
		// Create file
		final File file = new File(directory, name);
		
		// Make sure the file ends up inside the directory
		String basePath = directory.getCanonicalPath();
		if (! basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		
		if (! file.getCanonicalPath().startsWith(basePath))
			throw new IOException("File name leads outside of directory: " + name);
		
		// Create stream
		final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
		
		// Write data out
		try
		{
			out.write(data);
			
			out.flush();
		}
		finally { out.close(); }
		
		// Set last modified
		file.setLastModified(lastModified);
		
		return file;
	}
	
	protected AbstractDataObject create()
	{
		return new InMemoryFile();
	}
	
	public boolean equals(Object o)
	{
		final InMemoryFile imf = (InMemoryFile) o;
		
		if (compare(name, imf.name)			&&
			(lastModified == imf.lastModified)	&&
			(Arrays.equals(data, imf.data)))
			return true;
		else
			return false;
	}
	
	public int hashCode()
	{
		return (int) (name.hashCode() + lastModified + Arrays.hashCode(data));
	}
		
	/** Returns a clone of data array held by this IMF */
	public byte[] getDataCopy()
	{
		if (data == null) return null;
		
		final byte[] ba = new byte[ data.length ];
		System.arraycopy(data, 0, ba, 0, data.length);
		
		return ba;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(final String name)
	{
		this.name = name;
	}
	
	public long getLastModified()
	{
		return lastModified;
	}
	
	public void setLastModified(final long lastModified)
	{
		this.lastModified = lastModified;
	}
	
	protected void writeToStream(final ADOOutputStream out)
		throws IOException
	{
		out.writeString(name);
		out.writeLong(lastModified);
		out.writeByteArray(data);
	}
	
	protected void readFromStream(final ADOInputStream in)
		throws IOException
	{
		name		= in.readString();
		lastModified= in.readLong();
		data		= in.readByteArray();
	}
}

package dfQ.data;

import com.twmacinta.io.NullOutputStream;
import com.twmacinta.util.MD5OutputStream;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class represents a raw result set, that is sent to DF.org as an object
 * you can save to disk. It can write itself to a stream, and then restore itself.
 */
public class ResultSet
{
	private static final String MAGIC_HEADER	= "DFQ_RS";
	
	private static int prefixBase = 0;
	
	private String		handle;
	private File[]		files;
	private byte[]		hash;
	
	/**
	 * Loads result set from file f, extracting its files into the passed in directory.
	 */
	public static ResultSet extract(final File f, final File directory)
		throws IOException
	{
		final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
		
		try
		{
			return new ResultSet(directory, bis);
		}
		finally
		{
			bis.close();
		}
	}
	
	/**
	 * Writes a result set made of the handle and files to out, and keeps
	 * the hash of the written data.
	 */
	public ResultSet(String handle, File[] files, OutputStream out)
			throws IOException
	{
		final MD5OutputStream md5Out = MD5Factory.createMD5OutputStream(out);
		
		// Write result set information
		final ADOOutputStream os = new ADOOutputStream(md5Out);
		
		os.writeString(MAGIC_HEADER);
		
		os.writeString(handle);
		
		os.writeInt(files.length);
		
		// Write files out using compression for serialized representations
		os.setCompression(true);
		for (int i = 0; i < files.length; ++i)
		{
			os.write(new InMemoryFile(files[ i ]));
			
			os.flush();
		}
		
		
		this.handle = handle;
		this.files = files;
		
		hash = md5Out.hash();
		
		os.writeByteArray(this.hash);
		
		os.flush();
		os.setCompression(false);
	}
	
	public ResultSet(File directory, InputStream in)
			throws IOException
	{
		extract(directory, in, false);
	}
	
	protected ResultSet(File directory, InputStream in, boolean test)
			throws IOException
	{
		extract(directory, in, test);
	}
	
	private void extract(File directory, InputStream in, boolean test)
			throws IOException
	{
		if (! directory.isDirectory()) throw new IOException("Parameter must be a directory!");
		
		MD5Factory.prepareMD5WrittenStream(in);
		
		// Read in result set information
		final ADOInputStream is = new ADOInputStream(in);
		
		
		if (! MAGIC_HEADER.equals(is.readString()))
			throw new IOException("Badly formatted result set!");
		
		
		this.handle	= is.readString();
		
		this.files	= new File[ is.readInt() ];
		
		
		// Read and extract files out using compression
		is.setCompression(true);
		
		for (int i = 0; i < files.length; ++i)
		{
			final InMemoryFile file = new InMemoryFile();
			
			is.readIntoAbstractDataObject(file);
			
			if (test)
			{
				final int prefix = prefixBase++;
				
				// Prefix the file name so existing files aren't overwritten
				file.setName(prefix + file.getName());
				this.files[ i ] = file.saveToDisk(directory);
			}
			else
				this.files[ i ] = file.saveToDisk(directory);
		}
				
		hash = is.readByteArray();
		is.setCompression(false);
	}
	
	/**
	 * Reads only the handle from a result set file, without extracting
	 * any files.
	 */
	public static String getHandle(final File file)
			throws IOException
	{
		final ADOInputStream in = new ADOInputStream(new FileInputStream(file));
		
		try
		{
			MD5Factory.prepareMD5WrittenStream(in);
			
			if (! MAGIC_HEADER.equals(in.readString()))
				throw new IOException("Badly formatted result set!");
			
			return in.readString();
		}
		finally { in.close(); }
	}
	
	public File[] getFiles()
	{
		return files;
	}
	
	public String getHandle()
	{
		return handle;
	}
	
	public boolean isValid()
			throws IOException
	{
		// Rebuild the result set into a null stream and compare
		final ResultSet test = new ResultSet(handle, files, new NullOutputStream());
		
		return equals(test);
	}
	
	/**
	 * Tests whether the result set contained in this file can be
	 * read through completely. It doesn't extract the files to a
	 * directory. Returns false if the file ends too early.
	 */
	public static boolean isValid(final File file)
			throws IOException
	{
		final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		
		try
		{
			MD5Factory.prepareMD5WrittenStream(bis);
			
			ADOInputStream is = new ADOInputStream(bis);
			
			
			if (! MAGIC_HEADER.equals(is.readString()))
				throw new IOException("Badly formatted result set!");
			
			
			is.readString();
			
			File[] files = new File[ is.readInt() ];
			
			
			// Read files using compression
			is.setCompression(true);
			
			for (int i = 0; i < files.length; ++i)
			{
				final InMemoryFile imf = new InMemoryFile();
				
				is.readIntoAbstractDataObject(imf);
			}
			
			
			is.readByteArray();
			is.setCompression(false);
			
			
			return true;
		}
		catch (EOFException e)
		{
			return false;
		}
		finally { bis.close(); }
	}
	
	/**
	 * Reference is another result set you're comparing to.
	 */
	public boolean equals(Object reference)
	{
		final ResultSet rs = (ResultSet) reference;
		
		// If we have no handle but rs does, they differ
		if ((handle == null) && (rs.handle != null)) return false;
		
		if ((handle != null) && (! handle.equals(rs.handle))) return false;
		
		if ((Arrays.equals(files, rs.files)) &&
			(Arrays.equals(hash, rs.hash)))
			return true;
		else
			return false;
	}
	
	public int hashCode()
	{
		return (Arrays.hashCode(files) + (handle != null ? handle.hashCode() : 0));
	}
}

package dfQ.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Wrapper on DataInputStream with plug in compression using zip. Has additional convenience methods for reading in Strings and byte
 * arrays and lets you read in InMemoryFiles directly.
 */
public class ADOInputStream
	extends		InputStream
{
	private final InputStream originalIn;
	private DataInputStream in;
	private GZIPInputStream gzIn;
	
	public ADOInputStream(final InputStream in)
	{
		super();
		
		originalIn = in;
		
		initialize();
	}
	
	public int read() throws IOException
	{
		return
			in.read();
	}
	
	/** Lets the object populate its fields from this stream */
	public void readIntoAbstractDataObject(final AbstractDataObject ado)
		throws IOException
	{
		ado.readFromStream(this);
	}

	public void close() throws IOException
	{
		in.close();
	}
	
	private void initialize()
	{
		in = new DataInputStream(originalIn);
		gzIn = null;
	}
	
	protected void setCompression(final boolean compress)
		throws IOException
	{
		if ((compress && (gzIn != null)) || (!compress && (gzIn == null))) return;
		
		if (compress)
		{
			gzIn = new GZIPInputStream(originalIn);
			in	= new DataInputStream(gzIn);
		}
		else
			initialize();
	}

	protected int readInt()
		throws IOException
	{
		return in.readInt();
	}
	
	protected long readLong()
		throws IOException
	{
		return in.readLong();
	}

	protected String readString()
		throws IOException
	{
		return in.readUTF();
	}
	
	/** Reads a length-prefixed byte array */
	protected byte[] readByteArray()
		throws IOException
	{
		final byte[] b = new byte[ readInt() ];
		
		in.readFully(b);
		
		return b;
	}
}

package dfQ.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Wrapper on DataOutputStream with plug in compression using zip. Also has additional
 * convenience methods for writing out Strings and byte arrays and lets you write out
 * InMemoryFiles directly.
 */
public class ADOOutputStream
	extends		OutputStream
{
	private final OutputStream originalOut;
	private DataOutputStream out;
	private GZIPOutputStream gzOut;
	private int numWritten;
	
	
	public ADOOutputStream(final OutputStream out)
	{
		super();
		
		originalOut = out;
		
		initialize();
		
		numWritten = 0;
	}
	
	public void write(int i)
		throws IOException
	{
		out.write(i); ++numWritten;
	}

	/** Lets the object write its fields to this stream */
	public void write(final AbstractDataObject ado)
		throws IOException
	{
		ado.writeToStream(this);
	}
	
	public void flush()
		throws IOException
	{
		out.flush();
	}
	
	public void close()
		throws IOException
	{
		out.close();
	}
	
	/** Returns number of bytes written to stream, regardless of if compression turned on or not. */
	public int size()
	{
		return numWritten;
	}
	
	private void initialize()
	{
		out = new DataOutputStream(originalOut);
		gzOut = null;
	}
	
	protected void setCompression(final boolean compress)
		throws IOException
	{
		if ((compress && (gzOut != null)) || (!compress && (gzOut == null))) return;
		
		if (compress)
		{			
			out.flush();
			
			gzOut = new GZIPOutputStream(originalOut);
			out   = new DataOutputStream(gzOut);
		}
		else
		{
			out.flush();
			
			// Need to call finish() to write the gzip trailer without closing the underlying stream.
			gzOut.finish();
			
			initialize();
		}
	}

	protected void writeInt(final int i)
		throws IOException
	{		
		out.writeInt(i); numWritten += 4;
	}
	
	protected void writeLong(final long l)
		throws IOException
	{
		out.writeLong(l);
		numWritten += 8;
	}
	
	protected void writeString(final String s)
		throws IOException
	{
		final int size = out.size();
		
		out.writeUTF(s);
		
		numWritten += (out.size() - size);
	}

	/** Writes a length-prefixed byte array */
	protected void writeByteArray(final byte[] b)
		throws IOException
	{
		writeInt(b.length);
		out.write(b);
		
		numWritten += b.length;
	}
}

package dfQ.data;

import com.twmacinta.util.MD5OutputStream;

import java.io.IOException;

/**
 * A representation of an object that is read out and
 * in to and from a file.
 */
public abstract class AbstractDataObject
{
	/** Returns a new, empty instance of this class */
	protected abstract AbstractDataObject create();
	
	/** Returns if this and passed in object are equal */
	abstract public boolean equals(final Object o);
	
	abstract public int hashCode();
		
	/** Extend and populate os with this classes fields to save to disk */
	abstract protected void writeToStream(final ADOOutputStream os)
		throws IOException;
	
	/** Extend and populate this classes fields from in read from disk */
	abstract protected void readFromStream(final ADOInputStream in)
		throws IOException;
	

	/** Gets the MD5 hash of this object's serialized form */
	public byte[] getHash()
	{
		try
		{
			final MD5OutputStream os = MD5Factory.createMD5OutputStream();
			
			final ADOOutputStream ados = new ADOOutputStream(os);
			
			ados.write(this); ados.flush(); ados.close();
			
			return os.hash();
		}
		catch (IOException e)
		{
			// Should never happen
			e.printStackTrace();
			assert false;
		}
		
		return null;
	}
	
	/** For comparing fields and return true if all equal */
	protected boolean compare(final Object o1, final Object o2)
	{
		if (o1 == null)
			return (o2 == null);
		else
			return o1.equals(o2);
	}
}

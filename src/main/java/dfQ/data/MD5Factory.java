package dfQ.data;

import com.twmacinta.io.NullOutputStream;
import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility for creating MD5 objects (either streams or binary representations).
 */
public abstract class MD5Factory
{
	/**
	 * This padding is written at the start of every MD5 output stream and fed into every MD5 created here.
	 * It has to be consumed via prepareMD5WrittenStream() before reading a stream written this way.
	 */
	protected static final byte[] PADDING =
		new byte[] { (byte) 0x8B, 0x2F, (byte) 0xF7, (byte) 0xA8, (byte) 0xEA, (byte) 0x82, (byte) 0xF5, (byte) 0x86,
				         0x54, (byte) 0xD4, (byte) 0xE6, 0x62, 0x14, 0x12, 0x5F, (byte) 0xE7 };
	
	/**
	 * Returns a MD5OutputStream, to which bytes can be written, and the result returned via a call to this object's
	 * hash() method. This method should always be used (don't create MD5OutputStream objects). You shouldn't need to
	 * read written bytes from this stream.
	 * <p>
	 * There is actually a padding written out before this stream gets returned, but this shouldn't matter.
	 */
	public static MD5OutputStream createMD5OutputStream()
			throws IOException
	{
		return createMD5OutputStream(new NullOutputStream());
	}
	
	/**
	 * Returns a MD5OutputStream that also writes bytes passed into it to os.
	 */
	public static MD5OutputStream createMD5OutputStream(final OutputStream os)
			throws IOException
	{
		final MD5OutputStream md5os = new MD5OutputStream(os);
		
		md5os.write(PADDING);
		
		return md5os;
	}
	
	/**
	 * Call this immediately after opening an input stream that was written via createMD5OutputStream(),
	 * to consume and check the padding at its start.
	 */
	public static void prepareMD5WrittenStream(final InputStream in)
			throws IOException
	{
		for (int i = 0; i < PADDING.length; ++i)
		{
			if (in.read() != (PADDING[ i ] & 0xFF))
				throw new IOException("Stream not written to by MD5Factory.createMD5OutputStream()");
		}
	}
	
	/**
	 * Use this instead of construction of MD5 objects directly, just to make sure it writes in
	 * a consistent padding.
	 */
	public static MD5 createMD5()
	{
		final MD5 md5 = new MD5();
		
		md5.Update(PADDING);
		
		return md5;
	}
	
	/**
	 * See api for com.twmacinta.util.MD5.asHex()
	 */
	public static String asHex(final byte[] b)
	{
		return MD5.asHex(b);
	}
	
	/**
	 * Returns the MD5 hash of b, computed with the padding.
	 */
	public static byte[] hash(final byte[] b)
	{
		final MD5 md5 = createMD5();
		
		md5.Update(b);
		
		return md5.Final();
	}
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream with limited size.
 */
final class LimitedInputStream extends InputStream
{
	/** The input stream. */
	private final InputStream in;
	
	/** The length. */
	private final int length;
	
	/**
	 * Number of bytes read so far.
	 */
	private int bytesRead;
	
	public LimitedInputStream (InputStream in, long length)
	{
		this.in = in;
		// The limit is truncated to int.
		this.length = (int) length;
	}

	public final int read () throws IOException
	{
		// Once the limit is reached, -1 is returned without touching the wrapped stream.
		if (bytesRead >= length) return -1;
		int b = in.read();
		if (b != -1) ++bytesRead;
		return b;
	}

	public final int read (byte [] b, int offset, int len)
    	throws IOException
	{
		if (bytesRead >= length) return -1;
		
		// respect limit
		
		if (bytesRead + len >= length) len = length - bytesRead;
		int result = in.read(b, offset, len);
		if (result != -1) bytesRead += result;
		return result;
	}
	
	public final long skip (long n) throws IOException
	{
		// respect limit
		
		if (n + bytesRead > length)
		{
			// Skips are clamped the same way.
			n = length - bytesRead;
		}
		long result = in.skip(n);
		bytesRead += result;
		return result;
	}
	
	/**
	 * Gets the number of bytes read so far.
	 * 
	 * @return the bytes read
	 */
	public final int getBytesRead ()
	{
		return bytesRead;
	}
}

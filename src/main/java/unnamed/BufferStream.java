package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * An expandible output stream to hold data.
 */
public final class BufferStream extends ByteArrayOutputStream
{
	public BufferStream (int capacity)
	{
		super(capacity);
	}
	
	/**
	 * This is the internal array, not a copy. Only the first getCount bytes are valid, and growing
	 * the stream replaces it.
	 */
	public final byte [] getBuffer ()
	{
		return buf;
	}
	
	public final int getCount ()
	{
		return count;
	}
}

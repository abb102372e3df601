package app.util.bytes;

/** Utility to help arbitrary operations on byte arrays. */
public final class ByteArrays
{
	/** Fill the given <code>byte[]</code> with <code>b</code>. */
	public static void fill(byte[] array, byte b)
	{
		for(int i = 0; i < array.length; i++)
			array[i] = b;
	}
	
	/** Copy the given <code>byte[]</code>. */
	public static byte[] copy(byte[] array)
	{
		// A null input gives back null rather than throwing.
		if(null == array)
			return null;
		byte[] copy = new byte[array.length];
		System.arraycopy(array, 0, copy, 0, array.length);
		return copy;
	}
	
}

package app.crypto.engine;

/**
 * A message digest engine as {@link app.crypto.digest.DigestAdapter} drives it: bytes in, the
 * digest out at the end, then ready for the next message.
 */
public interface DigestEngine
{
	/** The algorithm's standard name, e.g. "SHA-224". */
	String getAlgorithm();

	/** The size of the digest in bytes. */
	int getDigestLength();

	/**
	 * Adds one byte to the message being digested.
	 */
	void update(byte input);

	/**
	 * Adds len bytes of input, starting at offset, to the message being digested.
	 */
	void update(byte[] input, int offset, int len);

	/**
	 * Writes the digest to out at outOff, resets the engine and returns the number of bytes
	 * written.
	 */
	int doFinal(byte[] out, int outOff);

	/**
	 * Drops every byte fed since the last doFinal, as if none had come.
	 */
	void reset();
}

/*
 * Adapts a DigestEngine to the MessageDigest service interface. The digest is named by the
 * engine's algorithm, and resets and updates pass straight to the engine.
 */
package app.crypto.digest;

import app.crypto.engine.DigestEngine;

import java.security.MessageDigest;

/**
 * Skeletal {@link MessageDigest} implementation for digests backed by a {@link DigestEngine}.
 *
 */
public class DigestAdapter extends MessageDigest
{
	protected DigestEngine engine;
	
	protected DigestAdapter(DigestEngine engine)
	{
		super(engine.getAlgorithm());
		this.engine = engine;
	}

	@Override
	public void engineReset()
	{
		engine.reset();
	}

	@Override
	public void engineUpdate(byte input)
	{
		engine.update(input);
	}

	@Override
	public void engineUpdate(byte[] input, int offset, int len)
	{
		engine.update(input, offset, len);
	}

	@Override
	public byte[] engineDigest()
	{
		// doFinal writes the result into a new array, sized by the engine's digest length,
		// starting at index 0.
		byte[] digest = new byte[engine.getDigestLength()];
		engine.doFinal(digest, 0);
		return digest;
	}
	
}

package app.crypto.digest;

import app.crypto.engine.digests.BitLengthDigestEngine;

public class Sha224Digests
{

	/**
	 * Digest using an engine configured with a bit length of 224.
	 *
	 */
	public static class Sha224Digest extends BitLengthDigest
	{
		
		public Sha224Digest()
		{
			super(224);
		}
		
	}

	/**
	 * Digest whose engine is configured by a bit length.
	 *
	 */
	public static class BitLengthDigest extends DigestAdapter implements Cloneable
	{
		
		public BitLengthDigest(int bitLength)
		{
			super( new BitLengthDigestEngine(bitLength) );
		}

		@Override
		public Object clone() throws CloneNotSupportedException
		{
			DigestAdapter clone = (DigestAdapter) super.clone();
			// The copy gets its own engine so that updates on the clone never change this digest's
			// state, and the reverse.
			clone.engine = new BitLengthDigestEngine((BitLengthDigestEngine) this.engine);
			return clone;
		}
		
	}

}

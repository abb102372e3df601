package app.crypto.engine.digests;

import app.crypto.engine.DigestEngine;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.Memoable;

/**
 * The SHA-2 digest of the given output length in bits (224, 256, 384 or 512). The hashing itself
 * is Bouncy Castle's (bcprov).
 */
public class BitLengthDigestEngine implements DigestEngine
{
	/**
	 * Always one of the four SHA-2 digests the constructor makes. The copy constructor depends on
	 * each of them being Memoable.
	 */
	private final Digest digest;

	public BitLengthDigestEngine(int bitLength)
	{
		// Any other length, such as 160, throws. No default digest is chosen.
		switch (bitLength)
		{
		case 224: digest = new SHA224Digest(); break;
		case 256: digest = new SHA256Digest(); break;
		case 384: digest = new SHA384Digest(); break;
		case 512: digest = new SHA512Digest(); break;
		default: throw new IllegalArgumentException("no SHA-2 digest of " + bitLength + " bits");
		}
	}

	/**
	 * A copy in the same state as the given engine; the two go on independently.
	 */
	public BitLengthDigestEngine(BitLengthDigestEngine other)
	{
		// Bouncy Castle's SHA-2 digests implement Memoable. copy() carries the buffered bytes and
		// the running state, so both engines can finish different messages from the same prefix.
		digest = (Digest) ((Memoable) other.digest).copy();
	}

	@Override
	public String getAlgorithm()
	{
		return digest.getAlgorithmName();
	}

	@Override
	public int getDigestLength()
	{
		return digest.getDigestSize();
	}

	@Override
	public void update(byte input)
	{
		digest.update(input);
	}

	@Override
	public void update(byte[] input, int offset, int len)
	{
		digest.update(input, offset, len);
	}

	@Override
	public int doFinal(byte[] out, int outOff)
	{
		return digest.doFinal(out, outOff);
	}

	@Override
	public void reset()
	{
		digest.reset();
	}
}

// Stand-in for Android's removed hidden digest class (android.security.MessageDigest): hands on to java.security.MessageDigest.
package android.security;

import java.security.NoSuchAlgorithmException;

public final class MessageDigest {

    private final java.security.MessageDigest digest;

    private MessageDigest(java.security.MessageDigest digest) {
        this.digest = digest;
    }

    public static MessageDigest getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new MessageDigest(java.security.MessageDigest.getInstance(algorithm));
    }

    public void update(byte[] input) {
        digest.update(input);
    }

    public byte[] digest() {
        return digest.digest();
    }
}

package com.valrotra.tools.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of texts with a JCE algorithm (e.g. "Blowfish"); the encrypted bytes are
 * handed on Base64 encoded. Used for the parameters of generated links, which come back to the
 * client as its "execute" start parameter.
 */
public class Crypter
{
	private Crypter()
	{
	}

	private static Cipher getCipher(int mode, String key, String algorithm) throws GeneralSecurityException
	{
		// A bare algorithm name uses the provider's default mode and padding; encrypt and decrypt
		// must be given the same algorithm string.
		Cipher cipher = Cipher.getInstance(algorithm);
		// The key is the UTF-8 bytes of the string; if their length does not suit the algorithm,
		// init throws an InvalidKeyException.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
		return cipher;
	}

	/**
	 * @return the Base64 encoded encryption of the UTF-8 bytes of the text
	 */
	public static String encrypt(String text, String key, String algorithm) throws GeneralSecurityException
	{
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, algorithm).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * Reverses {@link #encrypt(String, String, String)}.
	 */
	public static String decrypt(String encrypted, String key, String algorithm) throws GeneralSecurityException
	{
		// Text that is not valid Base64 makes decode throw an IllegalArgumentException, not a
		// GeneralSecurityException.
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key, algorithm).doFinal(Base64.getDecoder().decode(encrypted));
		return new String(decrypted, StandardCharsets.UTF_8);
	}
}

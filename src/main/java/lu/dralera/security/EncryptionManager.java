/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as Base64
 * text. The key is built by getRawKey from the ASCII bytes of a class constant, repeated to fill
 * 16 bytes.
 */
package lu.dralera.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionManager {

	private static final String cryptoKey = "CRYPTO_KEY_PLACEHOLDER";

	private EncryptionManager() {}

	public static String EncryptString(String msg) throws Exception {

		byte[] sourceBytes = msg.getBytes("UTF-8");

		byte[] rawKey = getRawKey(cryptoKey.getBytes("ASCII"));
		Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		SecretKey secretKey = new SecretKeySpec(rawKey, "AES");

		byte[] iv = new byte[16];
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);

		byte[] encryptedBytes = aesCipher.doFinal(sourceBytes);

		return new String(Base64Coder.encode(encryptedBytes));
	}

	// Builds a 128-bit key by cycling through the seed bytes
	private static byte[] getRawKey(byte[] seed) throws Exception {
		final int n = 128 / 8;
		byte[] rawKey = new byte[n];
		Integer j = 0;

		// Runs 16 times (i = 0, 8, ..., 120), so i / 8 always equals j. A 5-byte seed fills the
		// key as seed bytes 0-4, 0-4, 0-4, then 0.
		for (int i = 0; i < 128; i = i + 8) {
			System.arraycopy(seed, i / 8 % seed.length, rawKey, j, 1);
			j++;
		}
		return rawKey;
	}

}

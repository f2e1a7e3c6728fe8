/*
 * Static helpers for data sent to the server: an MD5 hex digest, AES encryption with a fixed
 * built-in key returned as single-line Base64, and a random hex seed. Checked security exceptions
 * are rethrown unchecked, so callers never handle them.
 */
package tw.com.valvalor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	private static final byte[] KEY = "tw.valvalor.key!".getBytes(StandardCharsets.UTF_8);

	/** The MD5 of the text in lower-case hex. */
	public static String encryptMD5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// Formatting a Byte with %02x adds 256 to negative values and pads to two digits,
				// so each byte gives exactly two characters and a 16-byte digest always gives 32.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** AES with Crypto's key; the same text always gives the same Base64 text. */
	public static String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// NO_WRAP leaves out line breaks, so the result can go into a form field in one piece.
			return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A random seed, in hex, for a device id made on this device. */
	public static String getGuestSeed() {
		// toHexString drops leading zeros, so the seed is 1 to 16 characters long; a value of 255
		// gives "ff".
		return Long.toHexString(new SecureRandom().nextLong());
	}
}

/*
 * Encrypts text to Base64 and decrypts it back with AES, using a key built from the KEY constant.
 * Both directions return null for null or empty input. They also return null after printing the
 * stack trace for any of the listed crypto or encoding exceptions.
 */
package utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

	private static final String KEY = "PLACEHOLDERKEY16";

	public static String encrypt(String text)	{

		if (text == null || text.isEmpty()) return null;

		try {

			// getBytes() uses the platform default charset. AES accepts only 16, 24 or 32 byte
			// keys; any other length makes init throw InvalidKeyException, which is caught.
			SecretKey key = new SecretKeySpec(KEY.getBytes(), "AES");

			byte[] utf8 = text.getBytes("UTF8");

			Cipher ecipher = Cipher.getInstance("AES");

			ecipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] enc = ecipher.doFinal(utf8);

			return Base64.getEncoder().encodeToString(enc);

		}catch(UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String decrypt(String text)	{

		if (text == null || text.isEmpty()) return null;

		try {
			SecretKey key = new SecretKeySpec(KEY.getBytes(), "AES");

			Cipher dcipher = Cipher.getInstance("AES");
			dcipher.init(Cipher.DECRYPT_MODE, key);

			// Malformed Base64 makes decode throw IllegalArgumentException, which is not in the
			// catch list and so reaches the caller.
			byte[] dec = Base64.getDecoder().decode(text);

			byte[] utf8 = dcipher.doFinal(dec);

			return new String(utf8, "UTF8");

		}catch(UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}

		return null;
	}

}

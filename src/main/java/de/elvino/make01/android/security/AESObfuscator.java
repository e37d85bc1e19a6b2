package de.elvino.make01.android.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts preference values with AES (CBC, PKCS5 padding). The key is derived with PBKDF2 from
 * the package name and the device id, using the given salt, so values copied to another app or
 * device do not decrypt. The text form is Base64 of a random IV followed by the cipher text. A
 * marker in front of the plain text validates the decryption.
 */
public class AESObfuscator {

	private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int ITERATIONS = 1024;
	private static final int KEY_BITS = 256;
	private static final int IV_LENGTH = 16;
	private static final String MARKER = AESObfuscator.class.getName() + "|";

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	public static class ObfuscatorException extends Exception {
		private static final long serialVersionUID = 1L;

		public ObfuscatorException(String message) {
			super(message);
		}

		public ObfuscatorException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, ITERATIONS, KEY_BITS);
			key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Key derivation not available", e);
		}
	}

	/**
	 * @return the encrypted Base64 text, or null for null
	 */
	public String obfuscate(String original) {
		if (original == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal((MARKER + original).getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES not available", e);
		}
	}

	/**
	 * @throws ObfuscatorException if the text is no Base64, does not decrypt with this key or
	 *             lacks the marker
	 */
	public String unobfuscate(String obfuscated) throws ObfuscatorException {
		if (obfuscated == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(obfuscated, Base64.DEFAULT);
			if (data.length <= IV_LENGTH) {
				throw new ObfuscatorException("Value too short");
			}
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
			String text = new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
			if (!text.startsWith(MARKER)) {
				throw new ObfuscatorException("Value failed validation");
			}
			return text.substring(MARKER.length());
		} catch (IllegalArgumentException e) {
			throw new ObfuscatorException("Value is no Base64 text", e);
		} catch (GeneralSecurityException e) {
			throw new ObfuscatorException("Value does not decrypt", e);
		}
	}
}

/*
 * Encrypts and decrypts strings with a key derived from a passphrase, a fixed salt and a fixed
 * iteration count. The constructor builds one cipher for each direction, and every later encrypt
 * or decrypt call reuses it.
 */
package com.obbemex.tasksntodos.Util;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based DES (PBEWithMD5AndDES): text in, Base64 text out, and back.
 */
public class DesEncrypter {

	private static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
			(byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
	/**
	 * Used both to derive the key and for the cipher parameters. Text encrypted under another salt
	 * or count cannot be decrypted here.
	 */
	private static final int ITERATIONS = 19;

	private Cipher ecipher;
	private Cipher dcipher;

	public DesEncrypter(String passPhrase) throws Exception {
		KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), SALT, ITERATIONS);
		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
		PBEParameterSpec paramSpec = new PBEParameterSpec(SALT, ITERATIONS);
		ecipher = Cipher.getInstance(key.getAlgorithm());
		dcipher = Cipher.getInstance(key.getAlgorithm());
		ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
		dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
	}

	public String encrypt(String str) throws Exception {
		// NO_WRAP produces one line with no line breaks, and the DEFAULT decode below accepts that
		// form.
		return Base64.encodeToString(ecipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public String decrypt(String str) throws Exception {
		return new String(dcipher.doFinal(Base64.decode(str, Base64.DEFAULT)), "UTF-8");
	}
}

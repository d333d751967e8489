/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, using the KeyContext key bytes directly
 * and an IV built from the tweak; ciphertext travels as Base64 of the platform-charset bytes.
 */
package com.calnenex.datacrypt;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class Aes128CBC {		
	public static String ALGORITHM = "AES";
	private static String AES_CBC_PADDING = "AES/CBC/PKCS5Padding";
	Cipher cipher;
	KeyContext kc;
	public Aes128CBC(KeyContext kc) {
		try {
			this.cipher = Cipher.getInstance(AES_CBC_PADDING);
			this.kc = kc;
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (NoSuchPaddingException e) {
		    e.printStackTrace();
		}
	}
	

	public String encrypt(String plainText, String tweak) throws Exception 
	{
		// Key length decides the AES size: 16, 24 or 32 bytes work, and any other length makes
		// init throw.
		SecretKeySpec keySpec = new SecretKeySpec(kc.getKey(), ALGORITHM);
		// Tweaks under 16 chars are right-padded with the pad string, so "tweak" gains 11 chars;
		// longer ones keep only their first 16 bytes, so decrypt must get the same tweak.
		IvParameterSpec ivSpec = new IvParameterSpec(StringUtils.rightPad(tweak, 16, "9876543210123456").getBytes(), 0, 16);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		byte[] value = cipher.doFinal(plainText.getBytes());
		return  Base64.getEncoder().encodeToString(value);
	}
	
	public String decrypt(String cipherText, String tweak) throws Exception 
	{
		SecretKeySpec keySpec = new SecretKeySpec(kc.getKey(), ALGORITHM);
		IvParameterSpec ivSpec = new IvParameterSpec(StringUtils.rightPad(tweak, 16, "9876543210123456").getBytes(), 0, 16);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		return new String (cipher.doFinal(Base64.getDecoder().decode(cipherText)));
	}
}

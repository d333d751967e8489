/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, deriving a 256-bit AES key per call by
 * PBKDF2-HMAC-SHA256 from the KeyContext key and the tweak, and building the IV from the tweak as
 * well; ciphertext is Base64. Decrypt must receive the same context key and tweak, since both the
 * key and the IV are rebuilt from them. The main method runs one encrypt and decrypt round trip.
 */
package com.calnenex.datacrypt;

import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

public class Aes256CBC {		
	public static String ALGORITHM = "AES";
	private static String AES_CBC_PADDING = "AES/CBC/PKCS5Padding";
	private static String SECRET_FACTORY_INSTANCE = "PBKDF2WithHmacSHA256";
	Cipher cipher;
	SecretKeyFactory factory;
	KeyContext kc;
	/**
	 * If either algorithm is missing, the exception is only printed and the fields stay null, so
	 * later calls throw.
	 */
	public Aes256CBC(KeyContext kc) {
		try {
			this.cipher = Cipher.getInstance(AES_CBC_PADDING);
			this.factory = SecretKeyFactory.getInstance(SECRET_FACTORY_INSTANCE);
			this.kc = kc;
		} catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		} catch (NoSuchPaddingException e) {
		    e.printStackTrace();
		}
	}
	

	public String encrypt(String plainText, String tweak) throws Exception 
	{
		// The IV is the tweak right-padded to 16 chars, or its first 16 bytes if the tweak is
		// longer.
		IvParameterSpec ivSpec = new IvParameterSpec(StringUtils.rightPad(tweak, 16, "9876543210123456").getBytes(), 0, 16);
		// the AES key is derived from the context key, salted with the padded tweak
		KeySpec spec = new PBEKeySpec(new String(kc.getKey()).toCharArray(), StringUtils.rightPad(tweak, 18, "987654321012345678").getBytes(), 65536, 256);
		// The 65536 PBKDF2 iterations run again on every call, as the derived key is not kept.
		SecretKey tmpKey = factory.generateSecret(spec);
		SecretKeySpec keySpec = new SecretKeySpec(tmpKey.getEncoded(), ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		byte[] value = cipher.doFinal(plainText.getBytes());
		return  Base64.getEncoder().encodeToString(value);
	}
	
	public String decrypt(String cipherText, String tweak) throws Exception 
	{
		IvParameterSpec ivSpec = new IvParameterSpec(StringUtils.rightPad(tweak, 16, "9876543210123456").getBytes(), 0, 16);
		// The key bytes pass through new String with the platform charset before becoming the
		// password, so decrypt must run with the same charset as encrypt.
		KeySpec spec = new PBEKeySpec(new String(kc.getKey()).toCharArray(), StringUtils.rightPad(tweak, 18, "987654321012345678").getBytes(), 65536, 256);
		SecretKey tmpKey = factory.generateSecret(spec);
		SecretKeySpec keySpec = new SecretKeySpec(tmpKey.getEncoded(), ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		byte[] value = cipher.doFinal(Base64.getDecoder().decode(cipherText));
		return  new String(value);
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("Hello World");
		KeyContext kc = new KeyContext("CipherWorks", "Admin", "1.0", "123456781234567812".getBytes());
		Aes256CBC aes256CBC = new Aes256CBC(kc);
		System.out.println("Aes256CBC Initialized");
		String clearText = "message";
		System.out.println("ClearText |" + clearText + "|");
		String cipherText = aes256CBC.encrypt(clearText,"tweak");
		System.out.println("CipherText |" + cipherText + "|");
		System.out.println("ClearText |" + aes256CBC.decrypt(cipherText, "tweak") + "|");
	}
}

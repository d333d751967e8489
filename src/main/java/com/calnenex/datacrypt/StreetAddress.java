/*
 * Encrypts and decrypts a whole address string with a CipherAlphaNumeric built from the key
 * context, passing the string tweak as bytes in the platform default charset.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

public class StreetAddress {
	CipherAlphaNumeric cipher;
	byte[] tweak;
	public StreetAddress(KeyContext kc) {
		cipher = new CipherAlphaNumeric(kc);
	}
	
	public String encrypt(String plainText, String tweak) throws InvalidKeyException{
		return cipher.encrypt(plainText, tweak.getBytes());
	}
	
	public String decrypt(String cipherText, String tweak) throws InvalidKeyException{
		return cipher.decrypt(cipherText, tweak.getBytes());
	}
}

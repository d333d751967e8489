/*
 * Hands names and string tweaks, in both directions, to a CipherAlpha built from one KeyContext.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

public class PersonName {
	
	CipherAlpha cipher;
	
	public PersonName(KeyContext kc)	{
		cipher = new CipherAlpha(kc);
	}
	
	/**
	 * Tweak bytes use the platform default charset, so decrypting needs the same tweak.
	 */
	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
    	return cipher.encrypt(plainText, tweak.getBytes());
    }
	
    public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
    	return cipher.decrypt(cipherText, tweak.getBytes());
    }
}

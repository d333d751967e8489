/*
 * Rejects text holding any ASCII letter, then hands it with its tweak's bytes to a CipherNumeric
 * built from the KeyContext. Encryption and decryption use the same check.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.util.regex.Pattern;

public class SSN	{
	
	CipherNumeric cipher;
	Pattern invalidPattern;
	/**
	 * Matches ASCII letters only, so dashes, spaces or other symbols pass.
	 */
	String invalidChars = "[a-zA-Z]";
	
	public SSN(KeyContext kc)	{
		invalidPattern = Pattern.compile(invalidChars);
		cipher = new CipherNumeric(kc);
	}
	
	
	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
		
		// find() searches the whole string, so one letter, as in "123-4a-6789", throws before
		// encrypting.
		if (invalidPattern.matcher(plainText).find())	{
			throw new IllegalArgumentException("Invalid char " + invalidChars + " in the input");
		}
    	return cipher.encrypt(plainText, tweak.getBytes());
    }
	
    public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
		if (invalidPattern.matcher(cipherText).find())	{
			throw new IllegalArgumentException("Invalid char " + invalidChars + " in the input");
		}
    	return cipher.decrypt(cipherText, tweak.getBytes());
    }
}

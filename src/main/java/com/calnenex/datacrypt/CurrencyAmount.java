/*
 * Encrypts amounts digit by digit through CipherNumeric and prefixes a random digit from 1 to 9,
 * so the result never starts with 0; decrypt strips that first char before decrypting.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.util.Random;

public class CurrencyAmount {
	CipherNumeric cipher;
	static Random LeadingZeroDefeater;
	
	public CurrencyAmount(KeyContext kc) {
		cipher = new CipherNumeric(kc);
		LeadingZeroDefeater = new Random(); 
	}
	
	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
		return (LeadingZeroDefeater.nextInt(9) + 1)+ cipher.encrypt(plainText, tweak.getBytes());
	}	
	
	public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
		return cipher.decrypt(cipherText.substring(1), tweak.getBytes() );
	}	
}

/*
 * Format-preserving encryption of the digits in a string. Digits are extracted, converted to 0-9
 * values, encrypted by NistFPE with radix 10 and written back into the digit positions, with every
 * other char kept in place. initCrypto has to come before initKey, which gives the key to the
 * instance initCrypto builds.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

public class CipherNumeric {
	SecretKeySpec key;
	NistFPE nFF1;
	FormatUtil fu;
	KeyContext kc;
	
	public CipherNumeric(KeyContext kc) {
		this.kc = kc;
		initCrypto();
		initKey();
		fu = new FormatUtil();
	}
	
	public void initCrypto() {
		this.nFF1 = new NistFPE();
		nFF1.setRadix((short) 10);
	}
	
	public void initKey() {
		try {
			key = new SecretKeySpec(kc.getKey(), "AES");
			nFF1.initAesEcbCipher(key);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("The key cannot initialize the cipher", e);
		}
	}
	
	private String getRawString(String text) {
		String out = "";
		for (int i = 0; i < text.length(); i++) {		
			// isDigit also accepts non-ASCII digits, which Character.digit turns into 0-9 and
			// which come back out as ASCII digits.
			if(Character.isDigit(text.charAt(i))) {
				out += text.charAt(i);
			}				
		}
		return out;
	}
	
	private String getFormattedString(String sample, String raw) {	
		String out = "";
		int j = 0;
		for (int i = 0; i < sample.length(); i++) {		
			if(Character.isDigit(sample.charAt(i))) {
				out += raw.charAt(j);
				j++;
			}
			else {
				out += sample.charAt(i);
			}					
		}
		return out;
	}	
		
	
	public int[] numericToIntArray(String value) {
		int[] intList = new int[value.length()];
	    for (int i = 0; i < value.length(); i++) {
	    	intList[i] = Character.digit(value.charAt(i),10);
	    }
	    return intList;
	}
	
	public String intArrayToNumeric(int[] list) {
		String value = "";	
		for (int i = 0; i < list.length; i++) { 
			// Each value is written with Integer.toString, so there is one char per value only
			// while values stay within 0-9; for example, [4, 0, 7] gives "407".
			value = value + Integer.toString(list[i]);
	    }
		return value;
	}
	
	public String encrypt(String plainText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in encryptNumeric ");
		int[] cipherText = nFF1.encrypt(key, tweak, numericToIntArray(getRawString(plainText)));		
		return getFormattedString(plainText, intArrayToNumeric( cipherText) );
	}
	
	public String decrypt(String cipherText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in decryptNumeric ");
		int[] plainText = nFF1.decrypt(key, tweak, numericToIntArray(getRawString(cipherText)));
		return getFormattedString(cipherText, intArrayToNumeric(plainText) );
	}	
}

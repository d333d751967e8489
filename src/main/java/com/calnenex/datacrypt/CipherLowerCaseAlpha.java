/*
 * Format-preserving encryption of lowercase letters only. Chars of type LOWERCASE_LETTER are
 * extracted, mapped a-z to 0-25, encrypted by NistFPE with radix 26 and put back in their places.
 * Uppercase letters, digits and punctuation pass through unchanged. initCrypto must precede
 * initKey, since initKey passes the key to the instance initCrypto creates.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

public class CipherLowerCaseAlpha {
	SecretKeySpec key;
	NistFPE aFF1;
	FormatUtil fu;
	KeyContext kc;
	
	public CipherLowerCaseAlpha(KeyContext kc) {
		this.kc = kc;
		initCrypto();
		initKey();
		fu = new FormatUtil();	
	}
	
	public void initCrypto() {
		this.aFF1 = new NistFPE();
		aFF1.setRadix((short) 26);
	}
	
	public void initKey() {
		try {
			key = new SecretKeySpec(kc.getKey(), "AES");
			aFF1.initAesEcbCipher(key);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("The key cannot initialize the cipher", e);
		}
	}
	
	private String getRawString(String text) {
		String out = "";
		for (int i = 0; i < text.length(); i++) {		
			// Unicode lowercase letters outside a-z pass this test but make alphaToIntArray throw
			// SecurityException.
			if(Character.getType( text.charAt(i)) == Character.LOWERCASE_LETTER ) {
				out += text.charAt(i);
			}				
		}
		return out;
	}
	
	/**
	 * Uses the same type test as getRawString, so raw needs one char per lowercase letter of the
	 * template; for example, template "Ab-c" with raw "xy" gives "Ax-y".
	 */
	private String getFormattedString(String template, String raw) {	
		String out = "";
		int j = 0;
		for (int i = 0; i < template.length(); i++) {		
			if(Character.getType( template.charAt(i)) == Character.LOWERCASE_LETTER ) {
				out += raw.charAt(j);
				j++;
			}
			else {
				out += template.charAt(i);
			}					
		}
		return out;
	}	
	
	public int[] alphaToIntArray(String value) {	  
	    int[] intList = new int[value.length()];
	    for (int i = 0; i < value.length(); i++) {	
	    	int ascii = value.charAt(i);
	    	// Each value is the letter's offset from 'a', so "cab" becomes [2, 0, 1].
	    	if(122 >= ascii && ascii >= 97 ) // a - z :: 97 - 122  -> 0 - 25
	    		intList[i] = ascii - 'a';
	    	else
	    		throw new SecurityException( LogMessageManager.getInstance().getMessage("002_INVALID_CHAR_IN_CIPHER_TEXT"));
	    }
	    return intList;
	}
	
	public String intArrayToAlpha(int[] list) {
		String value = "";	
		for (int i = 0; i < list.length; i++) {	
			// Values outside 0-25 throw SecurityException with the 001 message.
			if(25 >= list[i] &&  list[i] >= 0 ) 
				value = value + (char) ('a' + list[i]);
			else
				throw new SecurityException( LogMessageManager.getInstance().getMessage("001_INVALID_CHAR_IN_PLAIN_TEXT"));
		}
		return value;
	}
	
	public String encrypt(String plainText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in encryptAlpha ");
		int[] cipherText = aFF1.encrypt(key, tweak, alphaToIntArray(getRawString(plainText)));	
		return getFormattedString(plainText, intArrayToAlpha(cipherText));
	}	
	
	public String decrypt(String cipherText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in decryptAlpha ");
		int[] plainText = aFF1.decrypt(key, tweak, alphaToIntArray(getRawString(cipherText)));	
		return getFormattedString(cipherText, intArrayToAlpha(plainText));
	}	
	
}

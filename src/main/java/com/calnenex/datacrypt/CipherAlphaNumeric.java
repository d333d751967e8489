/*
 * Format-preserving encryption of letters and digits over 62 symbols. ASCII digits map to 0-9, A-Z
 * to 10-35 and a-z to 36-61, and the NistFPE instance encrypts them with radix 62. The results are
 * mapped back into the letter and digit positions of the input, while any other char stays put.
 * initCrypto has to run before initKey, which passes the key to the instance initCrypto creates.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

public class CipherAlphaNumeric {
	SecretKeySpec key;
	NistFPE anFF1;
	FormatUtil fu;
	KeyContext kc;
	
	public CipherAlphaNumeric(KeyContext kc) {
		this.kc = kc;
		initCrypto();
		initKey();
		fu = new FormatUtil();
	}
	
	public void initCrypto() {
		this.anFF1 = new NistFPE();
		anFF1.setRadix((short) 62);
	}
	
	public void initKey() {
		try {
			key = new SecretKeySpec(kc.getKey(), "AES");
			anFF1.initAesEcbCipher(key);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("The key cannot initialize the cipher", e);
		}
	}
	
	/**
	 * For example, "a1Z" becomes [36, 1, 35]. Any char outside the three ASCII ranges throws
	 * SecurityException with the 002 message.
	 */
	public int[] alphaNumericToIntArray(String value) {
		int[] intList = new int[value.length()];
	    for (int i = 0; i < value.length(); i++) {	
	    	int ascii = value.charAt(i);
	    	if(122 >= ascii && ascii >= 97 ) // a - z :: 97 - 122  ->  36 - 61
	    		intList[i] = ascii - 'a' + 36;
	    	else if (90 >= ascii &&  ascii >= 65 ) // A - Z :: 65 - 90 -> 10 - 35
	    		intList[i] = ascii - 'A' + 10;
	    	else if (57 >= ascii &&  ascii >= 48 ) // 0 - 9 :: 48 - 57 -> 0 - 9
	    		intList[i] = ascii - '0';
	    	else
	    		throw new SecurityException( LogMessageManager.getInstance().getMessage("002_INVALID_CHAR_IN_CIPHER_TEXT"));
	    }
		return intList;
	}
	
	/**
	 * Inverse of alphaNumericToIntArray; values outside 0-61 throw SecurityException with the 001
	 * message.
	 */
	public String intArrayToAlphaNumeric(int[] list) {
		String value = "";	
		for (int i = 0; i < list.length; i++) {	
			if(61 >= list[i] && list[i] >= 36 ) 
				value = value + (char) ('a' + list[i] - 36);
			else if (35 >= list[i] &&  list[i] >= 10 ) 
				value = value + (char) ('A' + list[i] - 10);			
			else if (9 >= list[i] &&  list[i] >= 0 ) 
				value = value + (char) ('0' + list[i]);
			else
				throw new SecurityException( LogMessageManager.getInstance().getMessage("001_INVALID_CHAR_IN_PLAIN_TEXT"));
		}
		return value;
	}
	
	private String getRawString(String text) {
		String out = "";
		for (int i = 0; i < text.length(); i++) {		
			// isLetterOrDigit also passes non-ASCII letters and digits, which the mapping then
			// rejects.
			if(Character.isLetterOrDigit(text.charAt(i))) {
				out += text.charAt(i);
			}				
		}
		return out;
	}
	
	/**
	 * raw must hold at least one char per letter or digit in the template, else charAt throws; for
	 * example, template "ab-12" with raw "Q9x3" yields "Q9-x3".
	 */
	private String getFormattedString(String template, String raw) {	
		String out = "";
		int j = 0;
		for (int i = 0; i < template.length(); i++) {		
			if(Character.isLetterOrDigit(template.charAt(i))) {
				
				out += raw.charAt(j);
				j++;
			}
			else {
				out += template.charAt(i);
			}					
		}
		return out;
	}
		
	public String encrypt(String plainText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in encryptAlpha ");
		int[] cipherText = anFF1.encrypt(key, tweak, alphaNumericToIntArray(getRawString(plainText)));	
		return getFormattedString(plainText, intArrayToAlphaNumeric(cipherText));
	}
	
	public String decrypt(String cipherText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in decryptAlpha ");
		int[] plainText = anFF1.decrypt(key, tweak, alphaNumericToIntArray(getRawString(cipherText)));
		return getFormattedString(cipherText, intArrayToAlphaNumeric(plainText));
	}	
}

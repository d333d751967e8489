/*
 * Format-preserving encryption of letters over a 52-symbol alphabet. Letters are pulled out of the
 * input and mapped A-Z to 0-25 and a-z to 26-51, then encrypted by NistFPE with radix 52. The
 * results are mapped back and written into the positions the letters held, while every other char
 * is copied unchanged. The constructor must call initCrypto before initKey, because initKey hands
 * the key to the NistFPE instance that initCrypto creates.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

public class CipherAlpha {
	SecretKeySpec key;
	NistFPE aFF1;
	FormatUtil fu;
	KeyContext kc;
	
	public CipherAlpha(KeyContext kc) {
		this.kc = kc;
		initCrypto();
		initKey();
		fu = new FormatUtil();	
	}
	
	public void initCrypto() {
		this.aFF1 = new NistFPE();
		aFF1.setRadix((short) 52);
	}
	
	public void initKey() {
		try {
			key = new SecretKeySpec(kc.getKey(), "AES");
			aFF1.initAesEcbCipher(key);
		}
		catch (Exception e) {
			// Any failure of the key or cipher setup surfaces as IllegalArgumentException with the
			// cause attached.
			throw new IllegalArgumentException("The key cannot initialize the cipher", e);
		}
	}
	
	/**
	 * Character.isLetter accepts any Unicode letter, but alphaToIntArray then throws
	 * SecurityException for those outside A-Z and a-z.
	 */
	private String getRawString(String text) {
		String out = "";
		for (int i = 0; i < text.length(); i++) {		
			if(Character.isLetter(text.charAt(i))) {
				out += text.charAt(i);
			}				
		}
		return out;
	}
	
	/**
	 * Walks the template and takes the next raw char at each letter; raw needs at least as many
	 * chars as the template has letters, or charAt throws. For example, template "Ab-c" with raw
	 * "Xyz" gives "Xy-z".
	 */
	private String getFormattedString(String template, String raw) {	
		String out = "";
		int j = 0;
		for (int i = 0; i < template.length(); i++) {		
			if(Character.isLetter(template.charAt(i))) {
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
	    	if(122 >= ascii && ascii >= 97 ) // a - z :: 97 - 122  -> 26 - 51
	    		intList[i] = ascii - 'a' + 26;
	    	else if (90 >= ascii &&  ascii >= 65 ) // A - Z :: 65 - 90 -> 0 - 25
	    		intList[i] = ascii - 'A';
	    	else
	    		throw new SecurityException( LogMessageManager.getInstance().getMessage("002_INVALID_CHAR_IN_CIPHER_TEXT"));
	    }
	    return intList;
	}
	
	public String intArrayToAlpha(int[] list) {
		String value = "";	
		for (int i = 0; i < list.length; i++) {	
			if(51 >= list[i] && list[i] >= 26 )
				value = value + (char) ('a' + list[i] -26);
			else if (25 >= list[i] &&  list[i] >= 0 ) 
				value = value + (char) ('A' + list[i]);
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

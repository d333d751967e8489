/*
 * Encrypts a UPC by encrypting every digit but the last with CipherNumeric, then appending a check
 * digit recomputed from the result. The output is again a code whose check digit fits its body;
 * decrypt mirrors this.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.util.regex.Pattern;

public class UPC {
	CipherNumeric cipher;
	String invalidChars = "[a-zA-Z]";
	Pattern invalidPattern;
	public UPC(KeyContext kc) {
		invalidPattern= Pattern.compile(invalidChars); 
		cipher = new CipherNumeric(kc);
	}
	
	public String encrypt(String plainText, String tweak) throws InvalidKeyException{
		if (invalidPattern.matcher(plainText).find()){
			throw new IllegalArgumentException("Invalid char " +invalidChars+" in the input");
		}
		// An empty input makes substring(0, -1) throw StringIndexOutOfBoundsException.
		String cipherText = cipher.encrypt(plainText.substring(0, plainText.length()-1), tweak.getBytes());
		cipherText = cipherText + Integer.toString(getCheckDigit(cipherText));
		return cipherText;
	}
	
	public String decrypt(String cipherText, String tweak) throws InvalidKeyException{
		String plainText;
		if (invalidPattern.matcher(cipherText).find()){
			throw new IllegalArgumentException("Invalid char " +invalidChars+" in the input");
		}
		plainText = cipher.decrypt(cipherText.substring(0, cipherText.length()-1), tweak.getBytes());
		plainText = plainText + Integer.toString(getCheckDigit(plainText));
		return plainText;
	}	
	
	int getCheckDigit(String upcNum) {
		int sum = 0;
		int n;
		// Weights digits at even indexes from the left by 3 and odd ones by 1. For "123" the sum
		// is 3*1 + 2 + 3*3 = 14, giving a check digit of 10 - 4 = 6.
		for (int i = upcNum.length()-1;i >=0;i--) {
			n = Integer.parseInt(upcNum.substring(i, i + 1));
			sum += ((i & 0x1) ==0)?(3*n):n;
		}
		return (sum % 10 == 0)? 0 : 10-sum % 10;
	}
}

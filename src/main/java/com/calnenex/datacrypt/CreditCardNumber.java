/*
 * Encrypts card numbers so they keep their digit layout and a valid Luhn check digit. The last
 * char is dropped, the rest is encrypted by CipherNumeric, and a check digit recomputed on the
 * result is appended. Decrypt mirrors this, so the returned last digit is recomputed and matches
 * the input's only if the input carried a valid one.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.util.regex.Pattern;

public class CreditCardNumber {
	CipherNumeric cipher;
	Pattern invalidPattern;
	String invalidChars = "[a-zA-Z]";
 
	public CreditCardNumber(KeyContext kc) {
		invalidPattern = Pattern.compile(invalidChars);
		cipher = new CipherNumeric (kc);
	}

	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
		if (invalidPattern.matcher(plainText).find())
	        throw new IllegalArgumentException("Invalid char " + invalidChars + " in the input");
		// An empty input makes substring(0, -1) throw.
		String cipherText = cipher.encrypt(plainText.substring(0, plainText.length()-1), tweak.getBytes());
		// The trailing "0" fills the check digit slot, so the doubling starts on the last payload
		// digit; for example, "7992739871" plus "0" sums to 67, giving a check digit of 3.
		cipherText += Integer.toString((getCheckDigit( cipherText + "0")));		
		return cipherText;
	}	
	
	public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
		if (invalidPattern.matcher(cipherText).find())
	        throw new IllegalArgumentException("Invalid char " + invalidChars + " in the input");
		String plainText = cipher.decrypt(cipherText.substring(0, cipherText.length()-1), tweak.getBytes());
		plainText += Integer.toString(getCheckDigit( plainText + "0"));
		return plainText ;
	}	
    
	public int getCheckDigit(String ccNumber)
    {
        int sum = 0;
        boolean alternate = false;
        for (int i = ccNumber.length() - 1; i >= 0; i--)
        {
            // separators between the digit groups, such as spaces or dashes, are skipped
            if (!Character.isDigit(ccNumber.charAt(i))) continue;
            int n = Integer.parseInt(ccNumber.substring(i, i + 1));
            if (alternate)
            {
                n *= 2;
                if (n > 9)
                {
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return (sum % 10 == 0) ? 0 : (10 - (sum % 10));
    }
}

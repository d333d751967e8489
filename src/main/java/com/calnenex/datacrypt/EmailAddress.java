package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

/**
 * Encrypts the part of an address before its last '@' with CipherAlphaNumeric, so letters and
 * digits change while dots and other marks stay; the domain is kept.
 */
public class EmailAddress {
	CipherAlphaNumeric cipher;

	public EmailAddress(KeyContext kc) {
		cipher = new CipherAlphaNumeric(kc);
	}

	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
		int at = indexOfDomain(plainText);
		// The substring from at keeps the '@' itself together with the domain, unchanged.
		return cipher.encrypt(plainText.substring(0, at), tweak.getBytes()) + plainText.substring(at);
	}

	public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
		int at = indexOfDomain(cipherText);
		return cipher.decrypt(cipherText.substring(0, at), tweak.getBytes()) + cipherText.substring(at);
	}

	private int indexOfDomain(String address) {
		// lastIndexOf leaves any earlier '@' in the encrypted local part.
		int at = address.lastIndexOf('@');
		// This refuses an address with no '@' (-1) and one with an empty local part (0).
		if (at <= 0) {
			throw new IllegalArgumentException("Invalid email address " + address);
		}
		return at;
	}
}

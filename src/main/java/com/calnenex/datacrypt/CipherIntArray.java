/*
 * Encrypts and decrypts int arrays directly with a NistFPE instance set to radix 256, with no
 * character mapping or formatting in between; initCrypto must run before initKey, which gives the
 * key to that instance.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;

import javax.crypto.spec.SecretKeySpec;

public class CipherIntArray {
	SecretKeySpec key;
	NistFPE nFF1;
	KeyContext kc;
	
	public CipherIntArray(KeyContext kc) {
		this.kc = kc;
		initCrypto();
		initKey();
	}
	
	public void initCrypto() {
		nFF1 = new NistFPE();
		nFF1.setRadix((short) 256);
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
	
	/**
	 * No range check is made here; the values go to nFF1 as given.
	 */
	public int[] encrypt(int[] plainText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in encryptNumeric ");		
		return nFF1.encrypt(key, tweak, plainText);
	}
	
	public int[] decrypt(int[] cipherText, byte[] tweak) throws InvalidKeyException {
		System.out.println (" in decryptNumeric ");
		return nFF1.decrypt(key, tweak, cipherText);
	}	
}

package com.calnenex.datacrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Demo key source: derives a 16 byte AES key from the key id, so different ids give different
 * keys. Not a key store.
 */
public class KeyManagerDummy {

	public static byte[] getKey(String keyId) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyId.getBytes(StandardCharsets.UTF_8));
		// This keeps the first 16 of SHA-256's 32 bytes. The same id always yields the same key.
		return Arrays.copyOf(digest, 16);
	}
}

package com.calnenex.datacrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks an override token of the form "<expiry epoch seconds>:<Base64 HMAC-SHA256 of the
 * expiry>", keyed from the context key and the pass phrase.
 */
public class HmacToken {
	/**
	 * Returns 0 for a token whose MAC matches and whose expiry has not passed, 2 when the MAC
	 * matches but the expiry has passed, and 1 when the token is malformed or its MAC does not
	 * match.
	 */
	public int verifyToken(KeyContext kc, String passPhrase, String token) throws Exception {
		int separator = token.indexOf(':');
		// A token with no ':' (-1) or with an empty expiry (0) is malformed.
		if (separator <= 0) {
			return 1;
		}
		String expiry = token.substring(0, separator);
		long expiresAt;
		byte[] givenMac;
		try {
			expiresAt = Long.parseLong(expiry);
			givenMac = Base64.getDecoder().decode(token.substring(separator + 1));
		} catch (IllegalArgumentException e) {
			return 1;
		}
		byte[] phrase = passPhrase.getBytes(StandardCharsets.UTF_8);
		// The MAC key is the context key bytes followed directly by the phrase's UTF-8 bytes.
		byte[] macKey = new byte[kc.getKey().length + phrase.length];
		System.arraycopy(kc.getKey(), 0, macKey, 0, kc.getKey().length);
		System.arraycopy(phrase, 0, macKey, kc.getKey().length, phrase.length);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
		// The MAC covers the expiry text exactly as given, so "0100" and "100" need different
		// MACs.
		byte[] expectedMac = mac.doFinal(expiry.getBytes(StandardCharsets.UTF_8));
		// The comparison takes the same time for every mismatch position. Arrays of differing
		// length never match.
		if (!MessageDigest.isEqual(expectedMac, givenMac)) {
			return 1;
		}
		// An expiry equal to the current second already counts as expired.
		return (expiresAt > System.currentTimeMillis() / 1000) ? 0 : 2;
	}
}

/*
 * Parses a dotted quad into four ints, encrypts or decrypts them as one array with the tweak's
 * bytes, and joins the result with dots.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Encrypts a dotted IPv4 address: its four octets go through CipherIntArray (radix 256) together
 * and come back as another dotted quad.
 */
public class IPAddress {
	/**
	 * Matches only 0 to 255 with no leading zeros, so "256" and "08" both fail and every parsed
	 * octet fits radix 256.
	 */
	static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	static final Pattern IPV4 = Pattern.compile(OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET);
	CipherIntArray cipher;

	public IPAddress(KeyContext kc) {
		cipher = new CipherIntArray(kc);
	}

	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
		return toDotted(cipher.encrypt(toOctets(plainText), tweak.getBytes()));
	}

	public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
		return toDotted(cipher.decrypt(toOctets(cipherText), tweak.getBytes()));
	}

	private int[] toOctets(String address) {
		Matcher m = IPV4.matcher(address);
		if (!m.matches()) {
			throw new IllegalArgumentException("Invalid IPv4 address " + address);
		}
		int[] octets = new int[4];
		for (int i = 0; i < 4; i++) {
			octets[i] = Integer.parseInt(m.group(i + 1));
		}
		return octets;
	}

	private String toDotted(int[] octets) {
		// Octets are printed without padding, so a result may differ in length from its input.
		return Arrays.stream(octets).mapToObj(Integer::toString).collect(Collectors.joining("."));
	}
}

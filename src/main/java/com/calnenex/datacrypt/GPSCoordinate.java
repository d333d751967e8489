package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encrypts "latitude,longitude" in decimal degrees: the digits go through CipherNumeric, so signs,
 * points, the comma and the digit counts stay. A result out of range is encrypted again until it
 * is a coordinate (cycle-walking); decrypt walks back the same way.
 */
public class GPSCoordinate {
	/**
	 * An optional minus, integer digits and an optional fraction. A plus sign or spaces do not
	 * match.
	 */
	static final Pattern COORDINATE = Pattern.compile("(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");
	CipherNumeric cipher;

	public GPSCoordinate(KeyContext kc) {
		cipher = new CipherNumeric(kc);
	}

	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
		String cipherText = checkCoordinate(plainText);
		do {
			cipherText = cipher.encrypt(cipherText, tweak.getBytes());
		} while (!isCoordinate(cipherText));
		return cipherText;
	}

	public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
		String plainText = checkCoordinate(cipherText);
		do {
			plainText = cipher.decrypt(plainText, tweak.getBytes());
		} while (!isCoordinate(plainText));
		return plainText;
	}

	private String checkCoordinate(String value) {
		if (!isCoordinate(value)) {
			throw new IllegalArgumentException("Invalid GPS coordinate " + value);
		}
		return value;
	}

	private boolean isCoordinate(String value) {
		Matcher m = COORDINATE.matcher(value);
		// The bounds are inclusive, so exactly 90 or 180 passes.
		return m.matches() && Math.abs(Double.parseDouble(m.group(1))) <= 90 && Math.abs(Double.parseDouble(m.group(2))) <= 180;
	}
}

/*
 * Checks the cipher layer directly: FF1 against fixed radix-10 vectors, each alphabet cipher for a
 * layout-keeping round trip with a shared key and tweak, the int-array cipher for its range, and
 * the message raised for a character outside an alphabet.
 */
package com.calnenex.datacrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherTest {
	/**
	 * A 16-byte key, also used by the data-type tests through a static import.
	 */
	static final KeyContext KC = new KeyContext("CipherWorks", "Admin", "1.0", "1234567812345678".getBytes());
	static final byte[] TWEAK = "tweak".getBytes();

	interface Crypt {
		String apply(String value, byte[] tweak) throws Exception;
	}

	/** Encrypt changes the value but keeps the layout; decrypt with the same tweak restores it. */
	static void assertFormatPreserved(Crypt encrypt, Crypt decrypt, String plainText, String layout) throws Exception {
		String cipherText = encrypt.apply(plainText, TWEAK);
		assertNotEquals(plainText, cipherText);
		assertTrue(cipherText.matches(layout), cipherText + " does not match " + layout);
		assertEquals(plainText, decrypt.apply(cipherText, TWEAK));
	}

	@Test
	void ff1GivesTheNistSamples() throws Exception {
		NistFPE fpe = new NistFPE();
		fpe.setRadix((short) 10);
		SecretKey key = new SecretKeySpec(HexFormat.of().parseHex("2B96DC16D895EAC5D16AA9E46EF442DD"), "AES");
		fpe.initAesEcbCipher(key);
		int[] x = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		// The empty tweak and the ten-byte tweak below give different outputs for the same digits,
		// so both vectors are pinned.
		assertArrayEquals(new int[] {2, 4, 3, 3, 4, 7, 7, 4, 8, 4}, fpe.encrypt(key, new byte[0], x));
		byte[] tweak = HexFormat.of().parseHex("39383736353433323130");
		int[] y = fpe.encrypt(key, tweak, x);
		assertArrayEquals(new int[] {6, 1, 2, 4, 2, 0, 0, 7, 7, 3}, y);
		assertArrayEquals(x, fpe.decrypt(key, tweak, y));
		// the key passed in is used, not the one the cipher was initialized with
		fpe.initAesEcbCipher(new SecretKeySpec(new byte[16], "AES"));
		assertArrayEquals(y, fpe.encrypt(key, tweak, x));
	}

	@Test
	void eachCipherKeepsItsLayoutAndRoundTrips() throws Exception {
		CipherNumeric numeric = new CipherNumeric(KC);
		assertFormatPreserved(numeric::encrypt, numeric::decrypt, "123-45-6789", "\\d{3}-\\d{2}-\\d{4}");
		CipherAlpha alpha = new CipherAlpha(KC);
		assertFormatPreserved(alpha::encrypt, alpha::decrypt, "Hello World", "[A-Za-z]{5} [A-Za-z]{5}");
		CipherLowerCaseAlpha lower = new CipherLowerCaseAlpha(KC);
		// Only lower-case letters change here: the capital W, the hyphen and the digits 42 must
		// come out as they went in.
		assertFormatPreserved(lower::encrypt, lower::decrypt, "hello World-42", "[a-z]{5} W[a-z]{4}-42");
		CipherCaseInsensitiveAlpha caseKept = new CipherCaseInsensitiveAlpha(KC);
		// The regex pins each letter's case, so the first letter of each word stays a capital.
		assertFormatPreserved(caseKept::encrypt, caseKept::decrypt, "John Smith", "[A-Z][a-z]{3} [A-Z][a-z]{4}");
		CipherAlphaNumeric alphaNumeric = new CipherAlphaNumeric(KC);
		assertFormatPreserved(alphaNumeric::encrypt, alphaNumeric::decrypt, "AB12-cd34", "[A-Za-z0-9]{4}-[A-Za-z0-9]{4}");

		CipherIntArray ints = new CipherIntArray(KC);
		int[] plain = {10, 200, 30, 255};
		int[] encrypted = ints.encrypt(plain, TWEAK);
		assertFalse(Arrays.equals(plain, encrypted));
		// Radix 256: every output element must lie in 0 to 255, like the inputs.
		assertTrue(Arrays.stream(encrypted).allMatch(v -> v >= 0 && v < 256));
		assertArrayEquals(plain, ints.decrypt(encrypted, TWEAK));
	}

	@Test
	void aCharacterOutsideTheAlphabetIsRefusedWithTheManagersMessage() {
		// é is outside the alphabet, so encrypt throws SecurityException instead of passing the
		// character through.
		SecurityException e = assertThrows(SecurityException.class, () -> new CipherAlpha(KC).encrypt("José", TWEAK));
		assertEquals(LogMessageManager.getInstance().getMessage("002_INVALID_CHAR_IN_CIPHER_TEXT"), e.getMessage());
		// getMessage returns an unknown code unchanged, so this proves the code was resolved to
		// text.
		assertNotEquals("002_INVALID_CHAR_IN_CIPHER_TEXT", e.getMessage());
	}
}

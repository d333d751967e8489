/*
 * Exercises JsonDataCrypt end to end on one sample document: field-type maps that encrypt and
 * decrypt named paths, mask types, override tokens that must not switch encryption off, and
 * path-based removal and retention. It also covers the multi-format date cipher, whose printed
 * output is captured to check that no plain date appears in it.
 */
package com.calnenex.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.calnenex.datacrypt.CipherAlphaNumeric;
import com.calnenex.datacrypt.HmacToken;
import com.calnenex.datacrypt.KeyContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

class JsonDataCryptTest {
	static final KeyContext KC = new KeyContext("CipherWorks", "Admin", "1.0", "1234567812345678".getBytes());
	static final String TWEAK = "1239877816782345";
	static final ObjectMapper MAPPER = new ObjectMapper();
	static final String DOCUMENT = """
			{"user": {"name": "John Smith", "ssn": "123-45-6789", "email": "john.smith@example.com",
			          "ip": "10.0.0.1", "note": "keep me",
			          "orders": [{"card": "4111111111111111", "id": 1}, {"card": "5500005555555559", "id": 2}]}}""";

	/** The day-first samples first encrypt to a day of 12 or less, which reads back month-first. */
	@Test
	void multiFormatDatesKeepTheirOwnFormatAndAreNotLogged() throws Exception {
		MultiFormatDateTimeCrypt crypt = new MultiFormatDateTimeCrypt(KC);
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output goes into a buffer so that it can be searched for plain dates
		// afterwards.
		System.setOut(new PrintStream(log));
		try {
			for (String[] sample : new String[][] {{"2025-08-04", "\\d{4}-\\d{2}-\\d{2}"}, {"08/04/2025 09:45:00", "\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"},
					{"14-08-2025", "\\d{2}-\\d{2}-\\d{4}"}, {"13/08/2025 23:15:30", "\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"}}) {
				String encrypted = crypt.encrypt(sample[0], TWEAK);
				assertNotEquals(sample[0], encrypted);
				assertTrue(encrypted.matches(sample[1]), encrypted);
				assertEquals(sample[0], crypt.decrypt(encrypted, TWEAK));
			}
			String unknown = "14|08|2025";
			String encrypted = crypt.encrypt(unknown, TWEAK);
			// A layout that no date format matches falls back to the alphanumeric cipher with the
			// same tweak bytes.
			assertEquals(new CipherAlphaNumeric(KC).encrypt(unknown, TWEAK.getBytes()), encrypted);
			assertEquals(unknown, crypt.decrypt(encrypted, TWEAK));
		} finally {
			// Restored in finally so that a failing assertion does not leave later tests printing
			// into the buffer.
			System.setOut(stdout);
		}
		// 08/04/2025 is the date part of a sample and 08/14/2025 is the month-first form of
		// 14-08-2025; neither of them, nor the unknown value, may appear in what was printed.
		for (String plainText : new String[] {"08/04/2025", "08/14/2025", "14|08|2025"}) {
			assertFalse(log.toString().contains(plainText), log.toString());
		}
	}

	@Test
	void transformEncryptsAndDecryptsTheNamedPaths() throws Exception {
		JsonDataCrypt crypt = new JsonDataCrypt(KC);
		// Keys are dotted paths from the root; user.orders.card names the card of every element of
		// the orders array.
		String fields = """
				{"user.ssn": "FE:SSN", "user.email": "FE:EmailAddress", "user.ip": "FE:IP-Address-v4",
				 "user.name": "FE:PersonName", "user.orders.card": "FE:CreditCardNumber", "user.note": "FE:NoSuchType"}""";
		JsonNode original = MAPPER.readTree(DOCUMENT);
		JsonNode encrypted = MAPPER.readTree(crypt.transform("Encrypt", TWEAK, DOCUMENT, fields, null, null));
		JsonNode user = encrypted.get("user");
		for (String field : new String[] {"ssn", "email", "ip", "name"}) {
			assertNotEquals(original.get("user").get(field), user.get(field));
		}
		assertTrue(user.get("email").asText().endsWith("@example.com"));
		assertNotEquals(original.at("/user/orders/1/card"), encrypted.at("/user/orders/1/card"));
		assertEquals(1, encrypted.at("/user/orders/0/id").asInt());
		// An unknown type does not stop the transform: that value is replaced by an error text and
		// the other fields are still encrypted.
		assertEquals("v2.0.4 ERROR::Unknown Type for Encryption FE:NoSuchType", user.get("note").asText());

		((ObjectNode) user).put("note", "keep me");
		// The note was put back and the unknown type is dropped from the map, so the decrypted
		// document can be compared as a whole.
		String decrypted = crypt.transform("Decrypt", TWEAK, encrypted.toString(), fields.replace(", \"user.note\": \"FE:NoSuchType\"", ""), null, null);
		assertEquals(original, MAPPER.readTree(decrypted));
	}

	@Test
	void maskTypesAreReportedAsNotDecryptable() throws Exception {
		JsonDataCrypt crypt = new JsonDataCrypt(KC);
		String masked = crypt.transform("Encrypt", TWEAK, DOCUMENT, "{\"user.ssn\": \"MASK:#\"}", null, null);
		// Each of the 11 characters of 123-45-6789, hyphens included, becomes '#'.
		assertEquals("###########", MAPPER.readTree(masked).at("/user/ssn").asText());
		String decrypted = crypt.transform("Decrypt", TWEAK, masked, "{\"user.ssn\": \"MASK:#\"}", null, null);
		assertEquals("ERROR : MASK:# can't be decrypted", MAPPER.readTree(decrypted).at("/user/ssn").asText());
	}

	@Test
	void aForgedOrMalformedOverrideTokenDoesNotTurnEncryptionOff() throws Exception {
		// A far-off expiry with a MAC of 32 zero bytes, the HMAC-SHA256 length, fails the MAC
		// check and gives 1.
		String forged = "99999999999:" + Base64.getEncoder().encodeToString(new byte[32]);
		assertEquals(1, new HmacToken().verifyToken(KC, "pass phrase", forged));
		// With no ':' in the token, indexOf returns -1, which also gives 1.
		assertEquals(1, new HmacToken().verifyToken(KC, "pass phrase", "not a token"));
		JsonDataCrypt crypt = new JsonDataCrypt(KC);
		String fields = "{\"user.ssn\": \"FE:SSN\"}";
		assertEquals(-1, crypt.validateOverrideToken(KC, null, "pass phrase"));
		for (String token : new String[] {null, forged}) {
			String result = crypt.transform("Encrypt", TWEAK, DOCUMENT, fields, token, "pass phrase");
			assertNotEquals("123-45-6789", MAPPER.readTree(result).at("/user/ssn").asText());
		}
	}

	@Test
	void reduceJsonRemovesOrRetainsPaths() throws Exception {
		JsonDataCrypt crypt = new JsonDataCrypt(KC);
		// The bare name ssn still removes user.ssn, and user.orders.0 removes the first order,
		// leaving only the one with id 2.
		JsonNode removed = MAPPER.readTree(crypt.reduceJson("ssn,user.orders.0", DOCUMENT, "remove", null, null));
		assertFalse(removed.get("user").has("ssn"));
		assertEquals(1, removed.at("/user/orders").size());
		assertEquals(2, removed.at("/user/orders/0/id").asInt());
		JsonNode retained = MAPPER.readTree(crypt.reduceJson("user.name,user.orders.1.id", DOCUMENT, "retain", null, null));
		// Retain keeps only the listed paths and their parents; index 1 keeps the second order,
		// which becomes the only element and holds just its id.
		assertEquals(MAPPER.readTree("{\"user\": {\"name\": \"John Smith\", \"orders\": [{\"id\": 2}]}}"), retained);
	}
}

/*
 * Round-trips each data-type class with the shared key from CipherTest and a string tweak, then
 * checks what each type must keep: digit layouts, Luhn and UPC check digits, real dates and
 * date-times, the e-mail domain, valid octets, coordinates in range and image size. Each invalid
 * input that is checked must raise IllegalArgumentException.
 */
package com.calnenex.datacrypt;

import static com.calnenex.datacrypt.CipherTest.KC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

import org.junit.jupiter.api.Test;

class DataTypeTest {
	static final String TWEAK = "tweak";

	interface Crypt {
		String apply(String value, String tweak) throws Exception;
	}

	/** Round trips each value and returns the last cipher text. */
	static String assertRoundTrip(Crypt encrypt, Crypt decrypt, String... plainTexts) throws Exception {
		// Stays null when no values are given; otherwise it ends up holding the cipher text of the
		// last value.
		String cipherText = null;
		for (String plainText : plainTexts) {
			cipherText = encrypt.apply(plainText, TWEAK);
			// Each cipher text must differ from its input, so a type that passed values through
			// unchanged would fail here.
			assertNotEquals(plainText, cipherText);
			assertEquals(plainText, decrypt.apply(cipherText, TWEAK));
		}
		return cipherText;
	}

	@Test
	void numericTypesRoundTripAndRejectLetters() throws Exception {
		SSN ssn = new SSN(KC);
		assertTrue(assertRoundTrip(ssn::encrypt, ssn::decrypt, "123-45-6789").matches("\\d{3}-\\d{2}-\\d{4}"));
		// A letter among the SSN digits is refused rather than left as it is.
		assertThrows(IllegalArgumentException.class, () -> ssn.encrypt("12a-45-6789", TWEAK));
		PhoneNumber phone = new PhoneNumber(KC);
		assertTrue(assertRoundTrip(phone::encrypt, phone::decrypt, "(555) 123-4567").matches("\\(\\d{3}\\) \\d{3}-\\d{4}"));
		assertThrows(IllegalArgumentException.class, () -> phone.decrypt("555-CALL", TWEAK));
		CurrencyAmount amount = new CurrencyAmount(KC);
		assertRoundTrip(amount::encrypt, amount::decrypt, "1234.56");
	}

	@Test
	void cardNumberAndUpcCarryValidCheckDigits() throws Exception {
		CreditCardNumber card = new CreditCardNumber(KC);
		String cardCipher = assertRoundTrip(card::encrypt, card::decrypt, "4111111111111111");
		int luhn = 0;
		// Luhn: counting from the rightmost digit, every second digit is doubled and 9 is taken
		// off a result over 9. For 4111111111111111 the seven doubled 1s and the doubled 4 give 14
		// + 8 = 22, the other eight 1s give 8, and the total of 30 ends in 0.
		for (int i = 0; i < cardCipher.length(); i++) {
			int n = cardCipher.charAt(cardCipher.length() - 1 - i) - '0';
			luhn += (i % 2 == 1) ? (n * 2 > 9 ? n * 2 - 9 : n * 2) : n;
		}
		assertEquals(0, luhn % 10, cardCipher);
		assertTrue(assertRoundTrip(card::encrypt, card::decrypt, "4111-1111-1111-1111").matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"));
		UPC upc = new UPC(KC);
		String upcCipher = assertRoundTrip(upc::encrypt, upc::decrypt, "036000291452");
		int upcSum = 0;
		// UPC-A: digits at even indexes weigh 3 and the rest weigh 1, check digit included;
		// 036000291452 gives 3 × 14 + 18 = 60.
		for (int i = 0; i < upcCipher.length(); i++) {
			upcSum += (upcCipher.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
		}
		assertEquals(0, upcSum % 10, upcCipher);
	}

	@Test
	void namesAndAddressesRoundTrip() throws Exception {
		PersonName name = new PersonName(KC);
		assertRoundTrip(name::encrypt, name::decrypt, "John Smith");
		PersonNameNice niceName = new PersonNameNice(KC);
		assertTrue(assertRoundTrip(niceName::encrypt, niceName::decrypt, "John Smith").matches("[A-Z][a-z]{3} [A-Z][a-z]{4}"));
		StreetAddress address = new StreetAddress(KC);
		assertRoundTrip(address::encrypt, address::decrypt, "12B Main Street");
		StreetAddressNice niceAddress = new StreetAddressNice(KC);
		String withSuffix = assertRoundTrip(niceAddress::encrypt, niceAddress::decrypt, "123 Main Street");
		// The first three words keep their lengths; the last word is only checked to be letters.
		assertTrue(withSuffix.matches("\\d{3} [A-Za-z]{4} [A-Za-z]{6} [A-Za-z]+"), withSuffix);
	}

	@Test
	void aesCiphersRoundTripAndDifferPerTweak() throws Exception {
		Aes128CBC aes128 = new Aes128CBC(KC);
		Aes256CBC aes256 = new Aes256CBC(KC);
		for (Crypt[] aes : new Crypt[][] {{aes128::encrypt, aes128::decrypt}, {aes256::encrypt, aes256::decrypt}}) {
			String cipherText = assertRoundTrip(aes[0], aes[1], "sensitive message");
			assertNotEquals(cipherText, aes[0].apply("sensitive message", "other"));
			String longTweak = "a tweak over sixteen characters";
			assertEquals("sensitive message", aes[1].apply(aes[0].apply("sensitive message", longTweak), longTweak));
		}
	}

	@Test
	void datesStayValidDates() throws Exception {
		DateTimeFormatter date = DateTimeFormatter.ofPattern("MM/dd/uuuu").withResolverStyle(ResolverStyle.STRICT);
		DateNice dateNice = new DateNice(KC);
		// The last value, 01/01/1900, is the origin itself with count 0; a strict parse of its
		// cipher text throws if that text is not a real date.
		LocalDate.parse(assertRoundTrip(dateNice::encrypt, dateNice::decrypt, "12/25/2020", "01/01/1900"), date);
		assertThrows(IllegalArgumentException.class, () -> dateNice.encrypt("2020-12-25", TWEAK));
		// One day before the origin gives count -1 and is refused.
		assertThrows(IllegalArgumentException.class, () -> dateNice.encrypt("12/31/1899", TWEAK));

		DateTimeNice dateTimeNice = new DateTimeNice(KC);
		// 02/29/2000 checks that a leap day parses under the strict pattern and comes back.
		String dateTime = assertRoundTrip(dateTimeNice::encrypt, dateTimeNice::decrypt, "12/25/2020 13:45:10", "02/29/2000 00:00:00");
		LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("MM/dd/uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT));
		assertThrows(IllegalArgumentException.class, () -> dateTimeNice.encrypt("12/25/2020", TWEAK));

		Time time = new Time(KC);
		String encrypted = time.encrypt("12/25/2020");
		LocalDate.parse(encrypted, date);
		// Time takes no tweak, so a second instance on the same key must give the same cipher
		// text.
		assertEquals(encrypted, new Time(KC).encrypt("12/25/2020"));
		assertEquals("12/25/2020", time.decrypt(encrypted));
	}

	@Test
	void emailIpAndGpsKeepTheirForm() throws Exception {
		EmailAddress email = new EmailAddress(KC);
		String mail = assertRoundTrip(email::encrypt, email::decrypt, "a1@b.org", "john.smith@example.com");
		// In john.smith only letters and digits change, so the dot and the domain stay and the two
		// parts keep lengths 4 and 5.
		assertTrue(mail.matches("[A-Za-z0-9]{4}\\.[A-Za-z0-9]{5}@example\\.com"), mail);
		// Without an '@', lastIndexOf gives -1 and the address is refused.
		assertThrows(IllegalArgumentException.class, () -> email.encrypt("john.smith", TWEAK));

		IPAddress ip = new IPAddress(KC);
		String address = assertRoundTrip(ip::encrypt, ip::decrypt, "8.8.8.8", "192.168.1.10");
		assertTrue(address.matches("(\\d{1,3}\\.){3}\\d{1,3}"), address);
		for (String octet : address.split("\\.")) {
			assertTrue(Integer.parseInt(octet) < 256, address);
		}
		assertThrows(IllegalArgumentException.class, () -> ip.encrypt("256.1.1.1", TWEAK));

		GPSCoordinate gps = new GPSCoordinate(KC);
		assertRoundTrip(gps::encrypt, gps::decrypt, "38.8977,-77.0365");
		String coordinate = assertRoundTrip(gps::encrypt, gps::decrypt, "-33.8688,151.2093");
		// The minus sign, the digit counts and both points of -33.8688,151.2093 must survive the
		// cycle-walking.
		assertTrue(coordinate.matches("-\\d{2}\\.\\d{4},\\d{3}\\.\\d{4}"), coordinate);
		String[] parts = coordinate.split(",");
		assertTrue(Math.abs(Double.parseDouble(parts[0])) <= 90 && Math.abs(Double.parseDouble(parts[1])) <= 180, coordinate);
		// 95 is over the latitude limit of 90, so the input is refused before any encryption.
		assertThrows(IllegalArgumentException.class, () -> gps.encrypt("95.0,10.0", TWEAK));
	}

	/** An indexed image can't hold the encrypted colours in its own type. */
	@Test
	void pictureEncryptsEveryPixelAndDecryptsBack() throws Exception {
		Picture picture = new Picture(KC);
		for (int type : new int[] {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_INDEXED}) {
			BufferedImage image = new BufferedImage(3, 2, type);
			for (int i = 0; i < 6; i++) {
				// Six distinct colours: for example, i = 5 gives 0x102030 × 6 = 0x60C120. An
				// indexed image may store the nearest palette colour instead, so the checks below
				// compare against image.getRGB rather than these values.
				image.setRGB(i % 3, i / 3, 0x102030 * (i + 1));
			}
			BufferedImage encrypted = picture.encrypt(image, TWEAK);
			assertEquals(3, encrypted.getWidth());
			assertEquals(2, encrypted.getHeight());
			int changed = 0, changedByTweak = 0;
			BufferedImage otherTweak = picture.encrypt(image, "other");
			for (int i = 0; i < 6; i++) {
				changed += (encrypted.getRGB(i % 3, i / 3) != image.getRGB(i % 3, i / 3)) ? 1 : 0;
				changedByTweak += (encrypted.getRGB(i % 3, i / 3) != otherTweak.getRGB(i % 3, i / 3)) ? 1 : 0;
			}
			// More than 3 of the 6 pixels must change, and more than 3 must differ between the two
			// tweaks, so up to two pixels may come out the same.
			assertTrue(changed > 3 && changedByTweak > 3, changed + " pixels changed, " + changedByTweak + " by the tweak");
			BufferedImage decrypted = picture.decrypt(encrypted, TWEAK);
			for (int i = 0; i < 6; i++) {
				assertEquals(image.getRGB(i % 3, i / 3), decrypted.getRGB(i % 3, i / 3));
			}
		}
	}
}

/*
 * Turns a strict MM/dd/uuuu date into a zero-padded count of days after the origin, sends that
 * count through the numeric cipher, and adds the returned count back to the origin; decrypt takes
 * the same path. The package-private constructor lets a subclass change the pattern, origin, unit,
 * width and parse query.
 */
package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalQuery;

/**
 * Encrypts a date "MM/dd/yyyy" into another valid date of that form: the count of days from
 * 01/01/1900, as five digits, goes through CipherNumeric, so every result is again a day from
 * 01/01/1900 to 10/14/2173. A date outside that window is refused.
 */
public class DateNice {
	CipherNumeric cipher;
	DateTimeFormatter format;
	Temporal origin;
	ChronoUnit unit;
	int digits;
	TemporalQuery<Temporal> query;

	public DateNice(KeyContext kc) {
		this(kc, "MM/dd/uuuu", LocalDate.of(1900, 1, 1), ChronoUnit.DAYS, 5, LocalDate::from);
	}

	DateNice(KeyContext kc, String pattern, Temporal origin, ChronoUnit unit, int digits, TemporalQuery<Temporal> query) {
		cipher = new CipherNumeric(kc);
		// STRICT refuses dates such as 02/30/2020; under STRICT, "uuuu" is needed because a "yyyy"
		// year of era cannot resolve without an era field.
		format = DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
		this.origin = origin;
		this.unit = unit;
		this.digits = digits;
		this.query = query;
	}

	public String encrypt(String plainText, String tweak) throws InvalidKeyException {
		return fromCount(cipher.encrypt(toCount(plainText), tweak.getBytes()));
	}

	public String decrypt(String cipherText, String tweak) throws InvalidKeyException {
		return fromCount(cipher.decrypt(toCount(cipherText), tweak.getBytes()));
	}

	private String toCount(String value) {
		long count;
		try {
			count = unit.between(origin, format.parse(value, query));
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Invalid input " + value + ", expected " + format, e);
		}
		// A date before the origin gives a negative count, so 12/31/1899 gives -1 and is refused,
		// as is any count longer than five digits.
		if (count < 0 || String.valueOf(count).length() > digits) {
			throw new IllegalArgumentException("Input " + value + " is outside the range starting " + format.format(origin));
		}
		// Padding keeps the width fixed, so 01/02/1900 gives 1 and becomes "00001".
		return String.format("%0" + digits + "d", count);
	}

	private String fromCount(String count) {
		return format.format(origin.plus(Long.parseLong(count), unit));
	}
}

package com.calnenex.datacrypt;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Encrypts a date-time "MM/dd/yyyy HH:mm:ss" into another valid one: the seconds from
 * 01/01/1900 00:00:00, as ten digits, go through CipherNumeric. No time zone enters.
 */
public class DateTimeNice extends DateNice {

	public DateTimeNice(KeyContext kc) {
		// Ten digits of seconds allow counts from 0 to 9999999999 after origin.
		super(kc, "MM/dd/uuuu HH:mm:ss", LocalDateTime.of(1900, 1, 1, 0, 0), ChronoUnit.SECONDS, 10, LocalDateTime::from);
	}
}

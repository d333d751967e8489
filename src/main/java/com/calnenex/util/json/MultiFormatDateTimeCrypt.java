/*
 * Encrypts and decrypts date and date-time strings while keeping the layout each value was written
 * in. encrypt and decrypt choose a branch by string length, find the layout by trying the ordered
 * pattern tables, convert the value to the fixed MM/dd/yyyy or MM/dd/yyyy HH:mm:ss form, pass it
 * through DateNice or DateTimeNice built from the shared KeyContext, and convert the result back
 * to the detected layout. Values that match no pattern go through CipherAlphaNumeric as plain
 * characters instead. Failures are printed, and a fixed error string is returned instead of an
 * exception.
 */
package com.calnenex.util.json;

import com.calnenex.datacrypt.CipherAlphaNumeric;
import com.calnenex.datacrypt.DateNice;
import com.calnenex.datacrypt.DateTimeNice;
import com.calnenex.datacrypt.KeyContext;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi Format Date with Time Encryption Decryption
 */
public class MultiFormatDateTimeCrypt {

	// DataCrypt Date Format
	public static final String targetDateFormat = "MM/dd/yyyy";
	// DataCrypt DateTime Format
	public static final String targetDateTimeFormat = "MM/dd/yyyy HH:mm:ss";
	// Known Date Formats which will be detected, tried in insertion order
	private static final Map<String, DateTimeFormatter> knownDateFormats = new LinkedHashMap<>();
    static {
        // ISO format: 2025-08-04
        knownDateFormats.put("yyyy-MM-dd", DateTimeFormatter.ofPattern("yyyy-MM-dd"));

        // Year-day-month format: 2025-04-08
        knownDateFormats.put("yyyy-dd-MM", DateTimeFormatter.ofPattern("yyyy-dd-MM"));
        
        // Compact Format: 08042025
        knownDateFormats.put("MMddyyyy", DateTimeFormatter.ofPattern("MMddyyyy"));

        // Compact European Format: 04082025
        knownDateFormats.put("ddMMyyyy", DateTimeFormatter.ofPattern("ddMMyyyy"));

        // Dashed US Format: 08-04-2025
        knownDateFormats.put("MM-dd-yyyy", DateTimeFormatter.ofPattern("MM-dd-yyyy"));
        
        // Dashed European Format: 04-08-2025
        knownDateFormats.put("dd-MM-yyyy", DateTimeFormatter.ofPattern("dd-MM-yyyy"));

        // Slash-US Format: 08/04/2025
        knownDateFormats.put("MM/dd/yyyy", DateTimeFormatter.ofPattern("MM/dd/yyyy"));

        // Slash-European Format: 04/08/2025
        knownDateFormats.put("dd/MM/yyyy", DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

	/**
	 * Date-time layouts, tried in insertion order. The shortest pattern here, yyyyMMdd HHmmss, is
	 * 15 characters long, while no date pattern is longer than 10. The length test at 10 in
	 * encrypt and decrypt therefore sends every value that a table accepts to that table's own
	 * branch.
	 */
	private static final Map<String, DateTimeFormatter> knownDateTimeFormats = new LinkedHashMap<>();
    static {
        // ISO 8601 style format: 2025-08-04 14:30:25
        knownDateTimeFormats.put("yyyy-MM-dd HH:mm:ss", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        
        // Year-day-month format: 2025-04-08 14:30:25
        knownDateTimeFormats.put("yyyy-dd-MM HH:mm:ss", DateTimeFormatter.ofPattern("yyyy-dd-MM HH:mm:ss"));

        // Compact US format: 08042025 09:45:00
        knownDateTimeFormats.put("MMddyyyy HH:mm:ss", DateTimeFormatter.ofPattern("MMddyyyy HH:mm:ss"));

        // Compact European format: 04082025 23:15:30
        knownDateTimeFormats.put("ddMMyyyy HH:mm:ss", DateTimeFormatter.ofPattern("ddMMyyyy HH:mm:ss"));

        // US format: 08-04-2025 09:45:00
        knownDateTimeFormats.put("MM-dd-yyyy HH:mm:ss", DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss"));
        
        // European format: 04-08-2025 23:15:30
        knownDateTimeFormats.put("dd-MM-yyyy HH:mm:ss", DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"));
        
        // Slash-US Format: 08/04/2025 09:45:00
        knownDateTimeFormats.put("MM/dd/yyyy HH:mm:ss", DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"));

        // Slash-European Format: 04/08/2025 23:15:30
        knownDateTimeFormats.put("dd/MM/yyyy HH:mm:ss", DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        
        // Compact ISO: 20250804 143025
        knownDateTimeFormats.put("yyyyMMdd HHmmss", DateTimeFormatter.ofPattern("yyyyMMdd HHmmss"));

        // Compact US Format: 08042025 HHmmss
        knownDateTimeFormats.put("MMddyyyy HHmmss", DateTimeFormatter.ofPattern("MMddyyyy HHmmss"));

        // Compact Europe Format: 04082025 HHmmss
        knownDateTimeFormats.put("ddMMyyyy HHmmss", DateTimeFormatter.ofPattern("ddMMyyyy HHmmss"));

        // Compact Format-2: 20250408 HHmmss
        knownDateTimeFormats.put("yyyyddMM HHmmss", DateTimeFormatter.ofPattern("yyyyddMM HHmmss"));
    }

	/**
	 * Key material passed to every cipher object that encrypt and decrypt create. A new cipher is
	 * built on each call, so this reference is the only state shared between calls.
	 */
	private KeyContext kc;
	
	public MultiFormatDateTimeCrypt(KeyContext kc) {
		this.kc = kc;
	}
	
    /**
     * Returns the key of the first pattern, in table order, whose formatter parses the whole
     * string, or the marker UNKNOWN. The order settles ambiguous input. A year-first value whose
     * day and month are both 12 or less parses under both yyyy-MM-dd and yyyy-dd-MM, and the
     * month-first reading wins because it comes first. The same holds for each
     * month-first/day-first pair. A day above 12 fails the month-first pattern and falls through
     * to its day-first partner.
     */
    public String detectDateFormat(String dateStr)  {
        for (Map.Entry<String, DateTimeFormatter> entry : knownDateFormats.entrySet()) {
            // Each failed parse throws DateTimeParseException, which is swallowed so that the loop
            // moves on to the next pattern.
            try {
                LocalDate.parse(dateStr, entry.getValue());
                return entry.getKey(); // Success! Return the successful format
            } catch (DateTimeParseException e) {
                // This format did not work, continue to the next one.
            }
        }
        System.out.println("Unknown date format for input");
        return "UNKNOWN"; // No known format was successful
    }

    /**
     * Runs the same first-match search over the date-time table, so the same month-first
     * preference decides ambiguous values.
     */
    public String detectDateTimeFormat(String dateStr) {
        for (Map.Entry<String, DateTimeFormatter> entry : knownDateTimeFormats.entrySet()) {
            try {
                LocalDateTime.parse(dateStr, entry.getValue());
                return entry.getKey(); // Success! Return the successful format
            } catch (DateTimeParseException e) {
                // This format did not work, continue to the next one.
            }
        }
        System.out.println("Unknown date time format for input");
        return "UNKNOWN"; // No known format was successful
    }


    /**
     * Detects the layout of dateStr, then reformats the parsed date into targetFormat. If the
     * parse fails, the input is returned unchanged.
     */
    public String convertDateToFormat(String dateStr, String targetFormat) {
        try {
			String format = detectDateFormat(dateStr);
			LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern(format));
			return date.format(DateTimeFormatter.ofPattern(targetFormat));
        } catch(DateTimeParseException e) {
        	System.out.println("Unknown date format for input");
        	return dateStr;
        }
    }
    
    /**
     * Date-time counterpart of convertDateToFormat. The parameter shadows the static
     * targetDateTimeFormat constant, so the caller's pattern is the one used.
     */
    public String convertDateTimeToFormat(String dateTimeStr, String targetDateTimeFormat) {
        try {
			String format = detectDateTimeFormat(dateTimeStr);
			LocalDateTime dateTime = LocalDateTime.parse(dateTimeStr, DateTimeFormatter.ofPattern(format));
			return dateTime.format(DateTimeFormatter.ofPattern(targetDateTimeFormat));
        } catch(DateTimeParseException e) {
        	System.out.println("Unknown date time format for input");
        	return dateTimeStr;
        }
    }

    /**
     * Puts a date into the fixed MM/dd/yyyy form that the date cipher is given.
     */
    public String convertToDataCryptDateFormat(String dateStr) {
    	return convertDateToFormat(dateStr, targetDateFormat);
    }
    
    /**
     * Puts a date-time into the fixed MM/dd/yyyy HH:mm:ss form that the date-time cipher is given.
     */
    public String convertToDataCryptDateTimeFormat(String timeStr) {
    	return convertDateTimeToFormat(timeStr, targetDateTimeFormat);
    }

	/**
	 * Encrypts one value under tweak and returns it in the same layout it arrived in. A length of
	 * 10 or less selects the date table, and anything longer selects the date-time table.
	 */
	public String encrypt(String dateStr, String tweak) {
		String response = "Encrypt Transformation Error";
		try {
			// A null dateStr throws here, and the catch below leaves the error string as the
			// result.
			if (dateStr.length() <= 10) {
				String dateFormat = detectDateFormat(dateStr);
				// When no pattern matches, the text is encrypted as alphanumeric characters, using
				// the tweak's bytes in the platform default charset. decrypt uses the same
				// conversion, so the same tweak string must be supplied to reverse it.
				if (dateFormat.equals("UNKNOWN")) {
					CipherAlphaNumeric an = new CipherAlphaNumeric(kc);
					response = an.encrypt(dateStr, tweak.getBytes());
				} else {
					System.out.println("Input Format: " + dateFormat);
					String dateInDataCryptFormat = convertToDataCryptDateFormat(dateStr);
					System.out.println("Input in DataCrypt Format: " + dateFormat);
					DateNice dtNice = new DateNice(kc);
					// The value is encrypted in the fixed MM/dd/yyyy form, then converted back to
					// the detected input format so the output keeps the caller's layout. A result
					// that would be detected as another format (a day-first date whose day is 12 or
					// less reads as month-first) is encrypted again, so decrypt detects dateFormat.
					String encrypted = dateInDataCryptFormat;
					do {
						encrypted = dtNice.encrypt(encrypted, tweak);
						response = convertDateToFormat(encrypted, dateFormat);
					} while (!detectDateFormat(response).equals(dateFormat));
				}
			} else {
				// The date-time branch follows the same steps as the date branch, using the
				// date-time table and the date-time cipher.
				String dateTimeFormat = detectDateTimeFormat(dateStr);
				if (dateTimeFormat.equals("UNKNOWN")) {
					CipherAlphaNumeric an = new CipherAlphaNumeric(kc);
					response = an.encrypt(dateStr, tweak.getBytes());
				} else {
					System.out.println("Input Format: " + dateTimeFormat);
					String dateTimeInDataCryptFormat = convertToDataCryptDateTimeFormat(dateStr);
					System.out.println("Input in DataCrypt Format: " + dateTimeFormat);
					DateTimeNice dtmNice = new DateTimeNice(kc);
					String encrypted = dateTimeInDataCryptFormat;
					// Uses the same repeat-until-detected rule as the date branch, checked against
					// the date-time table, so decrypt detects the same dateTimeFormat.
					do {
						encrypted = dtmNice.encrypt(encrypted, tweak);
						response = convertDateTimeToFormat(encrypted, dateTimeFormat);
					} while (!detectDateTimeFormat(response).equals(dateTimeFormat));
				}
			}
		} catch (Exception e) {
			// Any failure, including a null tweak, leaves response at the error string, and the
			// caller receives that string, not an exception.
			System.out.println("Exception: " + e.getMessage());
		}
		return response;
	}

	/**
	 * Reverses encrypt for the same tweak and KeyContext. The same length test and the same
	 * detection choose the path, so a value that encrypt kept in its detected layout takes the
	 * matching branch here.
	 */
	public String decrypt(String dateStr, String tweak) {
		String response = "Decrypt Transformation Error";
		try {
			if (dateStr.length() <= 10) {
				String dateFormat = detectDateFormat(dateStr);
				// Uses the alphanumeric fallback, mirroring encrypt. It applies to text that
				// matches no date pattern, including alphanumeric ciphertext produced by encrypt.
				if (dateFormat.equals("UNKNOWN")) {
					CipherAlphaNumeric an = new CipherAlphaNumeric(kc);
					response = an.decrypt(dateStr, tweak.getBytes());
				} else {
					System.out.println("Input Format: " + dateFormat);
					String dateInDataCryptFormat = convertToDataCryptDateFormat(dateStr);
					System.out.println("Input in DataCrypt Format: " + dateFormat);
					DateNice dtNice = new DateNice(kc);
					// Decrypted again while the result would not be detected as dateFormat, as in encrypt.
					String decrypted = dateInDataCryptFormat;
					// Uses the same repeat condition as encrypt, checked on the decrypted value
					// converted back to the detected layout.
					do {
						decrypted = dtNice.decrypt(decrypted, tweak);
						response = convertDateToFormat(decrypted, dateFormat);
					} while (!detectDateFormat(response).equals(dateFormat));
				}
			} else {
				String dateTimeFormat = detectDateTimeFormat(dateStr);
				if (dateTimeFormat.equals("UNKNOWN")) {
					CipherAlphaNumeric an = new CipherAlphaNumeric(kc);
					response = an.decrypt(dateStr, tweak.getBytes());
				} else {
					System.out.println("Input Format: " + dateTimeFormat);
					String dateTimeInDataCryptFormat = convertToDataCryptDateTimeFormat(dateStr);
					System.out.println("Input in DataCrypt Format: " + dateTimeFormat);
					DateTimeNice dtmNice = new DateTimeNice(kc);
					String decrypted = dateTimeInDataCryptFormat;
					do {
						// Applies the date-time form of the same repeat rule, using the date-time
						// table's detection.
						decrypted = dtmNice.decrypt(decrypted, tweak);
						response = convertDateTimeToFormat(decrypted, dateTimeFormat);
					} while (!detectDateTimeFormat(response).equals(dateTimeFormat));
				}
			}
		} catch (Exception e) {
			// As in encrypt, every exception is printed and turned into the fixed error string.
			System.out.println("Exception: " + e.getMessage());
		}
		return response;
	}

	/**
	 * Round-trips each sample through encrypt and then decrypt, printing every stage. The samples
	 * with | separators match no pattern. The date sample goes through the alphanumeric path on
	 * the date branch, and the 19-character date-time sample goes through it on the date-time
	 * branch.
	 */
	public static void main(String[] args) throws Exception {

		String[] testDates = {
			    "2025-08-04",           // ISO format
			    "2025-04-08",           // ISO format
			    "08042025",             // Compact US format
			    "04082025",             // Compact European format
			    "08-04-2025",           // Dashed US format
		        "04-08-2025",           // Dashed European format
			    "14-08-2025",           // Day above 12 test
			    "14|08|2025"            // Invalid date test
			};

		// Each of these samples is longer than 10 characters, so encrypt and decrypt treat it as a
		// date-time.
		String[] testDateTimes = {
		    "2025-08-04 14:30:25",                  // ISO 8601 style format
		    "08/04/2025 09:45:00",                  // US format (already target)
		    "04/08/2025 23:15:30",                  // European format (already target)
		    "20250804 142030",              // Compressed ISO format
		    "04|08|2025 23:15:30"                   // Invalid date test
		};
		
        // Builds the key context from fixed demonstration arguments and uses a fixed digit string
        // as the tweak. The same pair must reach both encrypt and decrypt for the values to
        // round-trip.
        KeyContext kc = new KeyContext("CipherWorks", "Admin", "1.0", "KEY_PLACEHOLDER_".getBytes());
        MultiFormatDateTimeCrypt util = new MultiFormatDateTimeCrypt(kc);
        String tweak = "1239877816782345";
        
        // Holds the result of each step in turn. The encrypted text is overwritten by its
        // decryption before the next sample is processed.
        String cipherText = "";
        
		System.out.println("=== Testing Date Formats ===");
		for (String date : testDates) {
		    System.out.println("Input Date: " + date);
		    
		    cipherText = util.encrypt(date, tweak);
		    System.out.println("Encrypted Date: " + cipherText);
		    
		    // Decrypts the ciphertext with the same key context and tweak, so the printed line can
		    // be compared with the input date above.
		    cipherText = util.decrypt(cipherText, tweak);
		    System.out.println("Decrypted Date: " + cipherText);
		    
		    System.out.println("--------------------------------");
		}
		
		System.out.println("\n=== Testing DateTime Formats ===");
		for (String dateTime : testDateTimes) {
		    System.out.println("Input Date Time: " + dateTime);
		    
		    cipherText = util.encrypt(dateTime, tweak);
		    System.out.println("Encrypted Date Time: " + cipherText);
		    
		    // Decrypts the date-time with the same instance and tweak, so the output can be
		    // compared with the input line.
		    cipherText = util.decrypt(cipherText, tweak);
		    System.out.println("Decrypted Date Time: " + cipherText);
		    
		    System.out.println("--------------------------------");
		}

	}

}

package com.calnenex.datacrypt;

import java.util.Map;

/**
 * The one source of the messages that the ciphers report; an unknown code comes back as itself.
 */
public class LogMessageManager {
	private static final LogMessageManager instance = new LogMessageManager();

	/**
	 * Map.of is immutable and throws at class load if a code is listed twice.
	 */
	private final Map<String, String> messages = Map.of(
			"001_INVALID_CHAR_IN_PLAIN_TEXT", "Invalid character in the plain text for this cipher's alphabet",
			"002_INVALID_CHAR_IN_CIPHER_TEXT", "Invalid character in the cipher input for this cipher's alphabet");

	private LogMessageManager() {
	}

	public static LogMessageManager getInstance() {
		return instance;
	}

	public String getMessage(String code) {
		// A code without an entry is returned as the message text.
		return messages.getOrDefault(code, code);
	}
}

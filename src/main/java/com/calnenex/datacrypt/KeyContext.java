package com.calnenex.datacrypt;

/**
 * Holds the key that every cipher of this package is built on, with the application, user and
 * version it was issued for.
 */
public class KeyContext {
	String application;
	String user;
	String version;
	byte[] key;

	public KeyContext(String application, String user, String version, byte[] key) {
		this.application = application;
		this.user = user;
		this.version = version;
		// The array is held by reference, not copied.
		this.key = key;
	}

	public byte[] getKey() {
		// This returns the held array itself. Writing into it changes this context's key.
		return key;
	}
}

package com.calnenex.datacrypt;

/**
 * Formatting helper held by the Cipher* classes; they do their formatting themselves.
 */
public class FormatUtil {
}

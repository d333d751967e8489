package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Time {
	CipherNumeric cipher;
	/**
	 * One fixed tweak serves every value, so equal dates always encrypt alike.
	 */
	byte[] tweak = new byte[] {0x0, 0x0, 0x0, 0x0, 0x1, 0x5, 0x0, 0x0, 0x7, 0x9, 0x0};
    SimpleDateFormat sdf;
    /**
     * sdf and calendar are reused on every call, so one instance must not serve several threads at
     * once.
     */
    GregorianCalendar calendar;
    // The date is encrypted as its count of days from 01/01/1900, five digits.
    static final long DAY_MILLIS = 24 * 60 * 60 * 1000L, DAYS_FROM_1900_TO_1970 = 25567;
    
	public Time(KeyContext kc) {
		cipher = new CipherNumeric(kc);
		sdf =new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    calendar = new GregorianCalendar();
	}
	
	public String encrypt(String plainText) throws InvalidKeyException, ParseException{	  
		// Input is a date only, MM/dd/yyyy; midnight is appended and read in UTC, so the millis are
		// a whole number of days.
		java.util.Date date = sdf.parse(plainText + " 00:00:00");		
		String encryptedDays = cipher.encrypt(String.format("%05d", date.getTime() / DAY_MILLIS + DAYS_FROM_1900_TO_1970), tweak);
		calendar.setTimeInMillis((Long.parseLong(encryptedDays) - DAYS_FROM_1900_TO_1970) * DAY_MILLIS);
        return sdf.format(calendar.getTime()).substring(0, 10);
	}
	
	public String decrypt(String cipherText) throws InvalidKeyException, ParseException{
		java.util.Date date = sdf.parse(cipherText + " 00:00:00");
		String decryptedDays = cipher.decrypt(String.format("%05d", date.getTime() / DAY_MILLIS + DAYS_FROM_1900_TO_1970), tweak);
		calendar.setTimeInMillis((Long.parseLong(decryptedDays) - DAYS_FROM_1900_TO_1970) * DAY_MILLIS);
        return sdf.format(calendar.getTime()).substring(0, 10);
	}
}

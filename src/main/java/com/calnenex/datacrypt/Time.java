package com.calnenex.datacrypt;

import java.security.InvalidKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Time {
	CipherNumeric cipher;
	/**
	 * One fixed tweak serves every value, so equal dates always encrypt alike.
	 */
	byte[] tweak = new byte[] {(byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x1, (byte)0x5, (byte)0x0, (byte)0x0, (byte)0x7,(byte)0x9,(byte)0x0};
    SimpleDateFormat sdf;
    /**
     * sdf and calendar are reused on every call, so one instance must not serve several threads at
     * once.
     */
    GregorianCalendar calendar;
    
	public Time(KeyContext kc) {
		cipher = new CipherNumeric(kc);
		sdf =new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    calendar = new GregorianCalendar();
	}
	
	public String encrypt(String plainText) throws InvalidKeyException, ParseException{	  
		// Input is a date only, MM/dd/yyyy; midnight is appended and read in the JVM's default
		// time zone.
		java.util.Date date = sdf.parse(plainText + " 00:00:00");		
		String encryptedTimeInMillis = cipher.encrypt(Long.toString(date.getTime(),10), tweak);
		calendar.setTimeInMillis(Long.parseLong(encryptedTimeInMillis));
        return sdf.format(calendar.getTime()).substring(0, 10);
	}
	
	public String decrypt(String cipherText) throws InvalidKeyException, ParseException{
		java.util.Date date = sdf.parse(cipherText + " 00:00:00");
		String decryptedTimeInMillis = cipher.decrypt(Long.toString(date.getTime(),10), tweak);
		calendar.setTimeInMillis(Long.parseLong(decryptedTimeInMillis));
        return sdf.format(calendar.getTime()).substring(0, 10);
	}
}

package com.elbelix.fisheye.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class contains functionality to convert text to GMT dates and vice versa
 * Uses SimpleDateFormat and is thread-safe (syncronized)
 *
 */
public final class DateConverter {
    private DateConverter() {}
    
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance locks on it. The
	 * 'Z' is a literal, and the GMT zone below makes it correct.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	static {
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * Converts a text to date, returns null if no date passed in or the text can't be parsed
	 */
	public static Date asDate(String dateString) {
		// Empty input is handled like null: no parse is attempted.
		if(dateString == null || dateString.length() == 0) {
			return null;
		}
		synchronized(format) {
			try {
				return format.parse(dateString);
			} catch (ParseException exception) {
				return null;
			}
		}
	}
	
	public static String asString(Date date) {
		synchronized (format) {
			return format.format(date);
		}
	}
}

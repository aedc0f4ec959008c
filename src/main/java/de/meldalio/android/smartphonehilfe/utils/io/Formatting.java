/*
 * Turns raw numbers into display text: byte sizes and bit rates scaled by powers of 1024 with unit
 * labels from the app's string resources, millisecond durations as H:MM-style clocks or as short
 * day/hour/minute/second text, and timestamps as date strings. The size and speed methods share
 * one DecimalFormat, which the first of them to run builds from a resource pattern and caches. The
 * fixed-width clock methods split milliseconds into fields and pass them to private padding
 * overloads. Resource lookups go through App.get(), so that object must be available before any
 * resource-using method runs.
 */
package de.meldalio.android.smartphonehilfe.utils.io;

import android.content.res.Resources;
import android.text.format.DateFormat;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Formatting {
	/**
	 * Null until printBytesReadably or printSpeedReadably first runs, then reused by both for
	 * every later call.
	 */
	private static DecimalFormat bytesDecimalFormat;
	
	public static String printBytesReadably(long nBytes) {
		StringBuilder sb = new StringBuilder();
		Resources resources = App.get().getResources();
		
		if (bytesDecimalFormat == null) {
			bytesDecimalFormat = new DecimalFormat(resources.getString(R.string.BYTES_DECIMAL_FORMAT));
		}
		
		if (nBytes == 0) {
			sb.append("0 ").append(resources.getString(R.string.BYTES_MB));
		}
		else if (nBytes < 1024) {
			sb.append(nBytes).append(" ").append(resources.getString(R.string.BYTES_BYTE));
		}
		else if (nBytes < 1048576 ) {// < 1024^2
			// Example: 1536 bytes lands here and gives 1.5, which the resource pattern formats
			// before the KB label is added.
			double dConverted = ((double)nBytes) / 1024.0;
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.BYTES_KB));
		}
		else if (nBytes < 1073741824 ) { // < 1024^3
			double dConverted = ((double)nBytes) / (1024.0 * 1024.0);
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.BYTES_MB));
		}
		else if (nBytes < 1099511627776L) { // < 1024^4
			double dConverted = ((double)nBytes) / (1024.0 * 1024.0 * 1024.0);
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.BYTES_GB));
		}
		else { // TB! you never know!
			double dConverted = ((double)nBytes) / (1024.0 * 1024.0 * 1024.0 * 1024.0);
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.BYTES_TB));
		}
		
		return sb.toString();
	}
	
	public static String printSpeedReadably(double dBitsPerSecond) {
		StringBuilder sb = new StringBuilder();
		Resources resources = App.get().getResources();
		
		if (bytesDecimalFormat == null) {
			bytesDecimalFormat = new DecimalFormat(resources.getString(R.string.BYTES_DECIMAL_FORMAT));
		}
		
		// Thresholds are binary even for bits: 2,000,000 bit/s is at least 1048576, so it is
		// divided by 1048576 to about 1.907 and gets the Mbit/s label.
		if (dBitsPerSecond < 1024.0) {
			sb.append(bytesDecimalFormat.format(dBitsPerSecond));
			sb.append(" ").append(resources.getString(R.string.SPEED_BIT_PS));
		}
		else if (dBitsPerSecond < 1048576 ) {// < 1024^2
			double dConverted = dBitsPerSecond / 1024.0;
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.SPEED_KBIT_PS));
		}
		else if (dBitsPerSecond < 1073741824 ) { // < 1024^3
			double dConverted = dBitsPerSecond / (1024.0 * 1024.0);
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.SPEED_MBIT_PS));
		}
		else if (dBitsPerSecond < 1099511627776L) { // < 1024^4
			double dConverted = dBitsPerSecond / (1024.0 * 1024.0 * 1024.0);
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.SPEED_GBIT_PS));
		}
		else { // TB! you never know!
			double dConverted = dBitsPerSecond / (1024.0 * 1024.0 * 1024.0 * 1024.0);
			sb.append(bytesDecimalFormat.format(dConverted));
			sb.append(" ").append(resources.getString(R.string.SPEED_TBIT_PS));
		}
		
		return sb.toString();		
	}

	/**
	 * Hours are printed unpadded and only minutes get a leading zero, so 5 hours 7 minutes becomes
	 * "5:07".
	 */
	private static String timeToString(int nHours, int nMinutes) {
		StringBuilder sb = new StringBuilder();
		sb.append(nHours).append(":");
		if (nMinutes < 10) {
			sb.append("0");
		}
		sb.append(nMinutes);
		return sb.toString();
	}

	private static String timeToString(int nHours, int nMinutes, int nSeconds) {
		StringBuilder sb = new StringBuilder();
		sb.append(nHours).append(":");
		if (nMinutes < 10) {
			sb.append("0");
		}
		sb.append(nMinutes).append(":");
		if (nSeconds < 10) {
			sb.append("0");
		}
		sb.append(nSeconds);
		return sb.toString();
	}
	
	private static String timeToString(int nHours, int nMinutes, int nSeconds, int nMilliseconds) {
		StringBuilder sb = new StringBuilder();
		sb.append(nHours).append(":");
		if (nMinutes < 10) {
			sb.append("0");
		}
		sb.append(nMinutes).append(":");
		if (nSeconds < 10) {
			sb.append("0");
		}
		sb.append(nSeconds).append(".");
		// Two separate checks pad milliseconds to three digits: 7 gets "00" for ".007", and 45
		// gets one "0" for ".045".
		if (nMilliseconds < 100) {
			sb.append("0");
		}
		if (nMilliseconds < 10) {
			sb.append("0");
		}
		sb.append(nMilliseconds);
		return sb.toString();
	}	
	
	public static String timeToString_HMM(long nMilliseconds) {
		long nHours = nMilliseconds / (3600 * 1000);
		// Minutes come from the remainder within the hour, and hours are not capped at 24, so 30
		// hours prints as "30:00".
		long nMinutes = (nMilliseconds % (3600 * 1000)) / (1000 * 60);
		return Formatting.timeToString((int) nHours, (int) nMinutes);
	}
	
	public static String timeToString_HMMSS(long nMilliseconds) {
		long nHours = nMilliseconds / (3600 * 1000);
		long nMinutes = (nMilliseconds % (3600 * 1000)) / (1000 * 60);
		// Example: 3,723,000 ms gives 1 hour, remainder 123,000 gives 2 minutes, and 3,723,000 %
		// 60,000 gives 3 seconds, so the result is "1:02:03".
		long nSeconds = (nMilliseconds % (1000 * 60)) / 1000;
		return Formatting.timeToString((int) nHours, (int) nMinutes, (int) nSeconds);
	}
	
	public static String timeToString_HMMSSMMM(long nMilliseconds) {
		long nHours = nMilliseconds / (3600 * 1000);
		long nMinutes = (nMilliseconds % (3600 * 1000)) / (1000 * 60);
		long nSeconds = (nMilliseconds % (1000 * 60)) / 1000;
		long nMsec = nMilliseconds % 1000;
		return Formatting.timeToString((int) nHours, (int) nMinutes, (int) nSeconds, (int) nMsec);
	}
	
	public static String timeToStringSmart(long nMilliseconds) {
		Resources resources = App.get().getResources();
		
		if (nMilliseconds == 0) {
			return "0 " + resources.getString(R.string.TIME_SECS);
		}
		else if (nMilliseconds < 1000) {
			// milliseconds as three fractional digits of a second
			return "0." + (nMilliseconds < 100 ? "0" : "") + (nMilliseconds < 10 ? "0" : "") + nMilliseconds + resources.getString(R.string.TIME_SECS);
		}
		else if (nMilliseconds < 60 * 1000) {
			// Whole seconds only: 59,999 ms truncates to 59. No space goes between the number and
			// the label in this branch or in the branches below.
			return (nMilliseconds / 1000) + resources.getString(R.string.TIME_SECS);
		}
		else if (nMilliseconds < 60 * 60 * 1000) {
			// Example: 125,000 ms gives 2 with the minutes label, then " 05" with the seconds
			// label.
			return (nMilliseconds / (60 * 1000)) + resources.getString(R.string.TIME_MINS) + " " + print2DigitPositiveNumber((nMilliseconds % (60 * 1000)) / 1000) + resources.getString(R.string.TIME_SECS);
		}
		else if (nMilliseconds < 24 * 60 * 60 * 1000) {
			// Example: 3,660,000 ms gives 1 with the hours label, then " 01" with the minutes
			// label.
			return (nMilliseconds / (60 * 60 * 1000)) + resources.getString(R.string.TIME_HOURS) + " " + print2DigitPositiveNumber((nMilliseconds % (60 * 60 * 1000) / (60 * 1000))) + resources.getString(R.string.TIME_MINS);
		}
		else { // more than one day ...
			// Hours are not padded here. Example: 90,000,000 ms gives 1 day, and the remainder of
			// 3,600,000 gives 1 hour.
			return (nMilliseconds / (24 * 60 * 60 * 1000)) + resources.getString(R.string.TIME_DAYS) + " " + ((nMilliseconds % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)) + resources.getString(R.string.TIME_HOURS);
		}
	}
	
	public static String printTimeStampForIDA(long nTimestampMsec) {
		GregorianCalendar calendar = new GregorianCalendar();
		// The calendar uses the device's default time zone, so the same timestamp can print
		// differently on devices in other zones.
		calendar.setTimeInMillis(nTimestampMsec);
		return DateFormat.format("yyyy-MM-dd-kk-mm-ss", calendar.getTime()).toString();
	}
	
	public static String print2DigitPositiveNumber(long nNumber) {
		// Only values below 10 get a leading zero; 5 becomes "05", and 100 prints in full.
		return (nNumber < 10 ? "0" : "") + nNumber;
	}

	public static String doubleToString(double dValue, int nNumDigitsAfterComma) {			
		// The digit count is spliced into the format pattern, and the decimal separator follows
		// the default locale: 3.14159 with 2 digits gives "3,14" under a German locale.
		return String.format(Locale.getDefault(), "%." + nNumDigitsAfterComma + "f", dValue);
	}

	public static String convertTimeBuild(final long time) {
		Date date = new Date(time);
		// A new formatter is built on each call and uses the default locale and time zone.
		Format format = new SimpleDateFormat("dd.MM.yyyy");
	    return format.format(date);
	}
}

/*
 * Converts between Calendar values and text using three fixed patterns: dd/MM/yyyy HH:mm:ss, the
 * same without seconds, and the yyyy-MM-dd'T'HH:mm:ss form used by the WS methods. A failed
 * format, such as a null Calendar, returns an empty string, and a failed parse returns null.
 * Callers must check for those values, because no exception reaches them.
 */
package com.zaltara.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil
{

	/**
	 * SimpleDateFormat is not thread-safe and these instances are shared statics, so the methods
	 * below that use them are synchronized.
	 */
	public static final DateFormat fws = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	public static final DateFormat sff = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	public static final DateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public static synchronized String dateToString(Calendar fecha) {
		try
		{
			return sff.format(fecha.getTime());
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	
	public static synchronized String dateToStringWithoutSeconds(Calendar fecha) {
		try
		{
			return sf.format(fecha.getTime());
		}
		catch (Exception ex)
		{
			return "";
		}	
	}
	
	public static synchronized Calendar stringToDate(String fecha) {
		try
		{
			Calendar d = Calendar.getInstance();
			d.setTime(sff.parse(fecha));
			return d;
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	public static synchronized Calendar stringToDateWS(String fecha) {
		try
		{
			Calendar d = Calendar.getInstance();
			d.setTime(fws.parse(fecha));
			return d;
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	public static synchronized String dateToStringWS(Calendar fecha) {
		try
		{
			return fws.format(fecha.getTime());
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	
	/**
	 * Turns "H:mm" text into decimal hours: "7:30" gives 7 + 30/60 = 7.5. Text without a colon
	 * throws. It needs no lock because it uses no shared formatter.
	 */
	public static double stringToHour(String pString) throws Exception {
		
		String[] splitted = pString.split(":");
		double minutes = Double.parseDouble(splitted[1]) / 60 ;
		return Double.parseDouble(splitted[0]) + minutes;
	}
	
}

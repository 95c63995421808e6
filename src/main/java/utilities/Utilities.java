/*
 * Static helpers for JSON field reads, HTTP body reading, currency symbols, date strings in the
 * "yyyy-MM-dd HH:mm:ss" form, media store paths, number formatting and server error messages.
 * Every static method is synchronized on the Utilities class, so calls from different threads run
 * one at a time. The JSON getters read a key and return null, or a default from the caller, when
 * the key is missing, the value has the wrong type, the input is null or parsing fails.
 * getValidationError builds on getSafeJSONObject, getSafeString and getSafeJSONArray to pull a
 * readable message out of a server reply.
 */
package utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
/*JSON UTILITY METHODS*/
	public static synchronized boolean isValidURL(String url){
		boolean valid = true;
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			valid = false;
		}
		return valid;
	}
	
	public static synchronized String getSafeString(JSONObject json, String key, String safereturn){
		try {
			// The default survives only when a call throws. A null json throws
			// NullPointerException, which the general handler catches, so the default comes back
			// then too.
			safereturn = json.getString(key);
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized String getSafeString(JSONObject json, String key){
		String safereturn = null;
		try {
			safereturn = json.getString(key);
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Float getSafeFloat(JSONObject json, String key, Float safereturn){
		try {
			// Parsing goes through the string form, so "12.5" yields 12.5f. Text like "abc" throws
			// NumberFormatException, which the general handler catches and so keeps the default.
			safereturn = Float.parseFloat(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Float getSafeFloat(JSONObject json, String key){
		Float safereturn = null;
		try {
			safereturn = Float.parseFloat(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Integer getSafeInteger(JSONObject json, String key, Integer safereturn){
		try {
			// parseInt rejects decimals and values beyond int range, so "3.0" or "3000000000" give
			// the default rather than a number.
			safereturn = Integer.parseInt(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Integer getSafeInteger(JSONObject json, String key){
		Integer safereturn = null;
		try {
			safereturn = Integer.parseInt(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Integer getSafeInteger(String string, String key){
		Integer safereturn = null;
		JSONObject json = null;
		try {
			// The raw text is parsed first, so malformed JSON throws JSONException and the result
			// is null.
			json = new JSONObject(string);
			safereturn = Integer.parseInt(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Boolean getSafeBoolean(JSONObject json, String key){
		Boolean safereturn = null;
		try {
			// parseBoolean never throws and maps any text other than "true", ignoring case, to
			// false. A present key therefore never yields null; only a missing key or null json
			// does.
			safereturn = Boolean.parseBoolean(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Boolean getSafeBoolean(JSONObject json, String key, Boolean safereturn){
		try {
			safereturn = Boolean.parseBoolean(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Long getSafeLong(JSONObject json, String key, Long safereturn){
		try {
			// Same rules as the integer getters but with long range, so "3000000000" parses while
			// "1.5" falls back to the default.
			safereturn = Long.parseLong(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized Long getSafeLong(JSONObject json, String key){
		Long safereturn = null;
		try {
			safereturn = Long.parseLong(json.getString(key));
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized JSONObject getSafeJSONObject(JSONObject json, String key){
		JSONObject safereturn = null;
		try {
			safereturn = json.getJSONObject(key);
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized JSONObject getSafeJSONObjectFromArray(JSONArray json, Integer index){
		JSONObject safereturn = null;
		try {
			// The index is unboxed, so a null index throws NullPointerException, which is caught.
			// An index out of range throws JSONException; both give null.
			safereturn = json.getJSONObject(index);
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized JSONArray getSafeJSONArray(JSONObject json, String key){
		JSONArray safereturn = null;
		try {
			safereturn = json.getJSONArray(key);
		}catch (JSONException e) {
			
		}catch(Exception e){
			
		}
		return safereturn;
	}
	
	public static synchronized String extractJsonAsString(HttpEntity entity){
		String string = null;
		InputStream is = null;
		try{
			is = entity.getContent();
		}catch(IllegalStateException e){
			// A null entity throws NullPointerException on getContent, which the general handler
			// turns into a null result.
			return string;
		}catch(IOException e){
			return string;
		}catch(Exception e){
			return string;
		}
		// Each line read gets "\n" appended, so the result always ends with a newline when
		// non-empty, and CRLF line ends become LF.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    try {
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		    } catch (IOException e) {
		    	// On a read failure the stream is closed here and null is returned; the finally
		    	// block then closes it a second time.
		    	try {
					is.close();
				} catch (IOException ex) {
					return string;
				}
		    	return string;
		    }catch(Exception e){
		    	try {
					is.close();
				} catch (IOException ex) {
					return string;
				}
		    	return string;
		    }finally {
		        try {
		            is.close();
		        } catch (IOException e) {
		        	return string;
		        }
		    }
		    string = sb.toString();
		return string;
	}
/************************************************************************************************************************/
	
/*Currency UTILITY METHODS*/
	public static synchronized String getCurrencySymbol(String currency){
		// Only three codes are known and each symbol carries a trailing space. Any other code
		// gives null, and a null code throws NullPointerException.
		if(currency.equals("GBP"))
			return "\u00a3 ";
		else if(currency.equals("EUR"))
			return "\u20ac ";
		else if(currency.equals("USD"))
			return "$ ";
		else
			return null;
	}
	
	public static synchronized String getCurrencyFromSymbol(String currency){
		// Matches the exact strings made by getCurrencySymbol, trailing space included, so "$"
		// without the space gives null.
		if(currency.equals("\u00a3 "))
			return "GBP";
		else if(currency.equals("\u20ac "))
			return "EUR";
		else if(currency.equals("$ "))
			return "USD";
		else
			return null;
	}
/************************************************************************************************************************/
	
/*DATE UTILITY METHODS*/
	@SuppressLint("SimpleDateFormat")
	public static synchronized String addDaysToDateString(String dateString, Integer daysToAdd) {
		// Parsing and formatting both use the default time zone, so the shift is in local calendar
		// days. A negative count moves back, and adding 1 to the last day of a month rolls into
		// the next month. Unparseable input gives "-".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		try{
			c.setTime(dateFormat.parse(dateString));
		}catch(ParseException e){
			return "-";
		}
	    c.add(Calendar.DATE, daysToAdd);
	    return dateFormat.format(c.getTime());
	}

	/**
	 * Returns the input unchanged.
	 */
	public static synchronized String getNotificationFormattedDate(String date){
		return date;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static synchronized String getFormattedDate(String date){
		
		// The current time is printed in UTC and then read back by df in the default zone. So both
		// dates are compared as wall-clock values, and the input is treated as a UTC time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String currentTime = sdf.format(new Date());
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateCreated = null;
		Date d1;
		Date d2;
		try {
			d1 = df.parse(date);
			d2 = df.parse(currentTime);
		}catch (ParseException e) {
		    return dateCreated;
		}
	    // Integer division truncates, so a gap of 59 minutes counts as 0 hours.
	    long hoursBetween = (d2.getTime() - d1.getTime()) / (60*60*1000); 
		int day = (int) (hoursBetween % 24);
	    // A 23 to 72 hour gap shows weekday and time, over 72 hours shows the full date, and 0
	    // shows "Just now". Otherwise the hour count is used, so 5 gives "5 hours ago" and 1 gives
	    // "1 hour ago". Unparseable input returns null.
	    if(hoursBetween>=23&&hoursBetween<=72)
			dateCreated = new SimpleDateFormat("EEEE, HH:mm").format(d1).toString();
		else if(hoursBetween>72)
			dateCreated = new SimpleDateFormat("dd MMMM yyyy").format(d1);
		else if(hoursBetween==0)
			dateCreated = "Just now";
		else
			dateCreated = day + ((day==1)? " hour ago" : " hours ago");
	    
		return dateCreated;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static synchronized int daysBetweenNowAndDate(String date){
		
		// Counts whole days until a future date, so 50 hours ahead gives 50/24 = 2. Past or
		// unparseable dates give 0. The input is parsed in the default time zone.
		long currentTime = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1;
		Date d2;
		try {
			d1 = new Date(currentTime);
			d2 = df.parse(date);
		}catch (ParseException e) {
		    return 0;
		}
	    long hoursBetween = (d2.getTime() - d1.getTime()) / (1000*60*60); 
	    if(hoursBetween>=0){
	    	return (int) ((hoursBetween) / (24));
	    }
		return 0;
	}
	
	public static synchronized String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
		// The query runs right away on the calling thread. The path comes from the first row's
		// DATA column, and is null when there is no cursor, no row or no such column.
		Cursor cursor = loader.loadInBackground();
		if (cursor == null) {
			return null;
		}
		try {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			return (column_index >= 0 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
		} finally {
			// Closing in finally releases the cursor on both the return and any exception.
			cursor.close();
		}
	}

/************************************************************************************************************************/
	
/*GENERAL UTILITY METHODS*/
	@SuppressLint("DefaultLocale")
	public static synchronized String fmt(double d){
	    // A whole value prints without decimals, so 3.0 gives "3" and 2.5 gives "2.5". Values
	    // outside int range clamp on the cast, fail the test and print as double text, so 1e10
	    // gives "1.0E10".
	    if(d == (int) d)
	        return String.format("%d",(int)d);
	    else
	        return String.format("%s",d);
	}
	
	public static synchronized boolean isNumeric(String str){
		boolean value = true;
		try{
			// parseDouble also accepts surrounding spaces, "NaN", "Infinity", exponents like "1e5"
			// and suffixes like "1f". A null string throws NullPointerException, which is not
			// caught.
			double d = Double.parseDouble(str);
		}catch(NumberFormatException nfe){
			value = false;
		}
		return value;
	}
/************************************************************************************************************************/	
	
/*SERVER UTILITY METHODS*/
	public static synchronized String getValidationError(String string){
		// Two reply shapes are read. {"error":"msg"} gives msg, and
		// {"error":{"errors":{"field":["msg"]}}} gives the first message of the first key.
		// Anything else, including malformed text, a missing or empty "errors" object or a null
		// array, throws and keeps this default.
		String validationErrorString = "We weren't able to carry out your request \n Please try again later...";
		try{
			JSONObject json = new JSONObject(string);
			JSONObject jsonerror = Utilities.getSafeJSONObject(json, "error");
			if(jsonerror==null){
				String error = Utilities.getSafeString(json, "error");
				if(error!=null)
					validationErrorString = error;
			}else{
				JSONObject jsonerrors = Utilities.getSafeJSONObject(jsonerror, "errors");
				String key = jsonerrors.keys().next();
				JSONArray errorarray = Utilities.getSafeJSONArray(jsonerrors, key);
				// Brackets and double quotes in the message become spaces, so text like ["taken"]
				// becomes taken padded with spaces.
				String errormessage = errorarray.getString(0).replace("[", " ").replace("]", " ").replace("\"", " ");
				if(errormessage!=null)
					validationErrorString = errormessage;
			}
		}catch(JSONException e){
			return validationErrorString;
		}catch(Exception e){
			return validationErrorString;
		}
		return validationErrorString;
	}
/************************************************************************************************************************/
	
/*STATIC METHODS*/
	public static synchronized <T, E> T getKeyByValue(Map<T, E> map, E value) {
	    // A linear scan returns the first matching key in the map's iteration order, so with
	    // duplicate values the key chosen depends on that order. No match gives null, and a null
	    // value throws NullPointerException.
	    for (Map.Entry<T, E> entry : map.entrySet()) {
	        if (value.equals(entry.getValue())) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}
/************************************************************************************************************************/
	
	/*SINGLETON METHODS*/
	public enum Singleton {
		  /**
		   * An enum with one constant has a single instance, created when the enum is first used.
		   */
		  INSTANCE;
		  public void method() {
		  }
		}
/************************************************************************************************************************/
}

/*
 * Reads the locale response into static fields, so every LocaleParser sees the last values stored,
 * whichever instance parsed them. hasRetrieved becomes true after the first successful parse and
 * stays true.
 */
package api;

import android.content.Context;
import android.util.Log;

import notifications.LocaleNotifications;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.Utilities;

public class LocaleParser implements ApiParser {

	public LocaleParser(Context c) {
		_context = c;
	}

	public String getCurrency() {	
		// Falls back to "GBP" when the stored currency is empty, null or the literal "null".
		// Because the field starts as "", this is also the value before any parse.
		return ( (_currency == null || _currency.equals("") || _currency.equals("null"))   ? "GBP" : _currency);
	}

	public String getCountry() {
		return _country;
	}

	public String getCity() {
		return _city;
	}

	public Boolean hasRetrieved() {
		return _hasRetrieved;
	}

	@Override
	public Boolean parse(String tag, String json) {
		return (tag.equals(LocaleNotifications.localeTag)) ? _parseLocale(json) : null;
	}

	protected Boolean _parseLocale(String json) {
		Boolean ret = null;
		
		try {
			JSONObject json_object = new JSONObject(json);
			
			// Missing keys default to GBP, GB and London. A literal "null" for country or city is
			// stored as "", while a "null" currency is left for getCurrency to replace.
			String currency = Utilities.getSafeString(json_object, "currency", "GBP");
			String country = Utilities.getSafeString(json_object, "country", "GB");
			String city = Utilities.getSafeString(json_object, "city", "London");
			
			_currency = currency;
			_country = country.equals("null") ? "" : country;
			_city = city.equals("null") ? "" : city;
			
			_hasRetrieved = true;
			
			Log.d("Locale", json);
			ret = true;
		}
		catch(JSONException e) {
			
		}
		
		return ret;
	}

	protected Context _context;
	private static String _currency = "";
	private static String _country = "";
	private static String _city = "";
	
	private static Boolean _hasRetrieved = false;
}

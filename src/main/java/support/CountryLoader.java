/*
 * Holds one shared map from two-letter uppercase country codes to country names, and builds
 * ordered name lists from it. getInstance lazily creates the only instance, whose private
 * constructor fills the map once through _createMap; no other method of the class writes to it.
 * getMap hands that map out directly. getSortedCountryNames builds a fresh list of its names on
 * each call, sorted alphabetically, with United States and then United Kingdom moved to the front.
 */
package support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CountryLoader {
	/**
	 * Null until the first getInstance call; after that it always refers to the same object, since
	 * nothing else assigns it.
	 */
	private static CountryLoader _uniqueInstance;
	/**
	 * Assigned once, in _createMap, and never replaced; as a HashMap it keeps no iteration order,
	 * which is why getSortedCountryNames has to sort its values.
	 */
	private HashMap<String, String> _map;
	
	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two
	 * instances; the price is taking a lock on every call, even after creation.
	 */
	public static synchronized CountryLoader getInstance() {
		if (_uniqueInstance == null)
			_uniqueInstance = new CountryLoader();

		return _uniqueInstance;
	}
	
	/**
	 * Return a country name map
	 * 
	 * @return a country name map with country code as keys & country names as values.
	 */
	public HashMap<String, String> getMap() {
		// Returns the field itself rather than a copy, so a put or remove made by any caller
		// changes what every later getMap and getSortedCountryNames call sees.
		return _map;
	}
	
	/**
	 * Return a sorted list, with some countries at the top. (US, UK)
	 * 
	 * @return
	 */
	public ArrayList<String> getSortedCountryNames() {
		// 1. process each country, get the values / country names / into new list
		ArrayList<String> countries = new ArrayList<String>();
		
		// Only the names are collected and the codes are dropped, so getting a code from an entry
		// in the returned list needs a reverse lookup in the map.
		for (Map.Entry<String, String> entry : _map.entrySet()) {
			countries.add(entry.getValue());
		}
		
		// Natural String order compares character codes, so it is case-sensitive and ignores
		// accents; for example "Aland Islands" comes before "Albania" because 'a' precedes 'b' at
		// the third character.
		Collections.sort(countries);
		
		// With a String argument this is remove(Object), which drops the first equal element and
		// does nothing if there is none; removing first keeps each of these two names from
		// appearing twice after the inserts below.
		countries.remove("United Kingdom");
		countries.remove("United States");
		
		// Each insert at index 0 pushes earlier items down, so adding United Kingdom first and
		// United States second leaves United States at index 0 and United Kingdom at index 1,
		// followed by the sorted rest. Both names are inserted even if the map no longer holds
		// them.
		countries.add(0, "United Kingdom");
		countries.add(0, "United States");
		
		// A new list is built on every call, so callers can change it without affecting the map or
		// other callers.
		return countries;
	}

	/**
	 * Private, so getInstance is the only way to get an instance, and the map is fully filled
	 * before the constructor returns.
	 */
	private CountryLoader() {
		_createMap();
	}
	
	private void _createMap() {
		_map = new HashMap<String, String>();
		
		// Keys are two uppercase letters and HashMap lookups are case-sensitive, so get("us")
		// finds nothing while get("US") returns United States; putting a key a second time would
		// overwrite the earlier name.
		_map.put("AD","Andorra");
		_map.put("AE","United Arab Emirates");
		_map.put("AF","Afghanistan");
		_map.put("AG","Antigua and Barbuda");
		_map.put("AI","Anguilla");
		_map.put("AL","Albania");
		_map.put("AM","Armenia");
		_map.put("AN","Netherlands Antilles");
		_map.put("AO","Angola");
		_map.put("AQ","Antarctica");
		_map.put("AR","Argentina");
		_map.put("AS","American Samoa");
		_map.put("AT","Austria");
		_map.put("AU","Australia");
		_map.put("AW","Aruba");
		_map.put("AX","Aland Islands");
		_map.put("AZ","Azerbaijan");
		_map.put("BA","Bosnia and Herzegovina");
		_map.put("BB","Barbados");
		_map.put("BD","Bangladesh");
		_map.put("BE","Belgium");
		_map.put("BF","Burkina Faso");
		_map.put("BG","Bulgaria");
		_map.put("BH","Bahrain");
		_map.put("BI","Burundi");
		_map.put("BJ","Benin");
		_map.put("BM","Bermuda");
		_map.put("BN","Brunei Darussalam");
		_map.put("BO","Bolivia");
		_map.put("BR","Brazil");
		_map.put("BS","Bahamas");
		_map.put("BT","Bhutan");
		_map.put("BV","Bouvet Island");
		_map.put("BW","Botswana");
		_map.put("BY","Belarus");
		_map.put("BZ","Belize");
		_map.put("CA","Canada");
		_map.put("CC","Cocos (Keeling) Islands");
		_map.put("CD","Democratic Republic of the Congo");
		_map.put("CF","Central African Republic");
		_map.put("CG","Congo");
		_map.put("CH","Switzerland");
		_map.put("CI","Cote D'Ivoire (Ivory Coast)");
		_map.put("CK","Cook Islands");
		_map.put("CL","Chile");
		_map.put("CM","Cameroon");
		_map.put("CN","China");
		_map.put("CO","Colombia");
		_map.put("CR","Costa Rica");
		_map.put("CS","Serbia and Montenegro");
		_map.put("CU","Cuba");
		_map.put("CV","Cape Verde");
		_map.put("CX","Christmas Island");
		_map.put("CY","Cyprus");
		_map.put("CZ","Czech Republic");
		_map.put("DE","Germany");
		_map.put("DJ","Djibouti");
		_map.put("DK","Denmark");
		_map.put("DM","Dominica");
		_map.put("DO","Dominican Republic");
		_map.put("DZ","Algeria");
		_map.put("EC","Ecuador");
		_map.put("EE","Estonia");
		_map.put("EG","Egypt");
		_map.put("EH","Western Sahara");
		_map.put("ER","Eritrea");
		_map.put("ES","Spain");
		_map.put("ET","Ethiopia");
		_map.put("FI","Finland");
		_map.put("FJ","Fiji");
		_map.put("FK","Falkland Islands (Malvinas)");		
		_map.put("FM","Federated States of Micronesia");
		_map.put("FO","Faroe Islands");		
		_map.put("FR","France");
		_map.put("FX","France, Metropolitan");
		_map.put("GA","Gabon");
		_map.put("GD","Grenada");
		_map.put("GE","Georgia");
		_map.put("GF","French Guiana");
		_map.put("GH","Ghana");
		_map.put("GI","Gibraltar");
		_map.put("GL","Greenland");
		_map.put("GM","Gambia");
		_map.put("GN","Guinea");
		_map.put("GP","Guadeloupe");
		_map.put("GQ","Equatorial Guinea");
		_map.put("GR","Greece");
		_map.put("GS","S. Georgia and S. Sandwich Islands");
		_map.put("GT","Guatemala");
		_map.put("GU","Guam");
		_map.put("GW","Guinea-Bissau");
		_map.put("GY","Guyana");
		_map.put("HK","Hong Kong");
		_map.put("HM","Heard Island and McDonald Islands");
		_map.put("HN","Honduras");
		_map.put("HR","Croatia (Hrvatska)");
		_map.put("HT","Haiti");
		_map.put("HU","Hungary");
		_map.put("ID","Indonesia");
		_map.put("IE","Ireland");
		_map.put("IL","Israel");
		_map.put("IN","India");
		_map.put("IO","British Indian Ocean Territory");
		_map.put("IQ","Iraq");
		_map.put("IR","Iran");
		_map.put("IS","Iceland");
		_map.put("IT","Italy");
		_map.put("JM","Jamaica");
		_map.put("JO","Jordan");
		_map.put("JP","Japan");
		_map.put("KE","Kenya");
		_map.put("KG","Kyrgyzstan");
		_map.put("KH","Cambodia");
		_map.put("KI","Kiribati");
		_map.put("KM","Comoros");
		_map.put("KN","Saint Kitts and Nevis");
		_map.put("KP","Korea (North)");
		_map.put("KR","Korea (South)");
		_map.put("KW","Kuwait");
		_map.put("KY","Cayman Islands");
		_map.put("KZ","Kazakhstan");
		_map.put("LA","Laos");
		_map.put("LB","Lebanon");
		_map.put("LC","Saint Lucia");
		_map.put("LI","Liechtenstein");
		_map.put("LK","Sri Lanka");
		_map.put("LR","Liberia");
		_map.put("LS","Lesotho");
		_map.put("LT","Lithuania");
		_map.put("LU","Luxembourg");
		_map.put("LV","Latvia");
		_map.put("LY","Libya");
		_map.put("MA","Morocco");
		_map.put("MC","Monaco");
		_map.put("MD","Moldova");
		_map.put("MG","Madagascar");
		_map.put("MH","Marshall Islands");
		_map.put("MK","Macedonia");
		_map.put("ML","Mali");
		_map.put("MM","Myanmar");
		_map.put("MN","Mongolia");
		_map.put("MO","Macao");
		_map.put("MP","Northern Mariana Islands");
		_map.put("MQ","Martinique");
		_map.put("MR","Mauritania");
		_map.put("MS","Montserrat");
		_map.put("MT","Malta");
		_map.put("MU","Mauritius");
		_map.put("MV","Maldives");
		_map.put("MW","Malawi");
		_map.put("MX","Mexico");
		_map.put("MY","Malaysia");
		_map.put("MZ","Mozambique");
		_map.put("NA","Namibia");
		_map.put("NC","New Caledonia");
		_map.put("NE","Niger");
		_map.put("NF","Norfolk Island");
		_map.put("NG","Nigeria");
		_map.put("NI","Nicaragua");
		_map.put("NL","Netherlands");
		_map.put("NO","Norway");
		_map.put("NP","Nepal");
		_map.put("NR","Nauru");
		_map.put("NU","Niue");
		_map.put("NZ","New Zealand (Aotearoa)");
		_map.put("OM","Oman");
		_map.put("PA","Panama");
		_map.put("PE","Peru");
		_map.put("PF","French Polynesia");
		_map.put("PG","Papua New Guinea");
		_map.put("PH","Philippines");
		_map.put("PK","Pakistan");
		_map.put("PL","Poland");
		_map.put("PM","Saint Pierre and Miquelon");
		_map.put("PN","Pitcairn");
		_map.put("PR","Puerto Rico");
		_map.put("PS","Palestinian Territory");
		_map.put("PT","Portugal");
		_map.put("PW","Palau");
		_map.put("PY","Paraguay");
		_map.put("QA","Qatar");
		_map.put("RE","Reunion");
		_map.put("RO","Romania");
		_map.put("RU","Russian Federation");
		_map.put("RW","Rwanda");
		_map.put("SA","Saudi Arabia");
		_map.put("SB","Solomon Islands");
		_map.put("SC","Seychelles");
		_map.put("SD","Sudan");
		_map.put("SE","Sweden");
		_map.put("SG","Singapore");
		_map.put("SH","Saint Helena");
		_map.put("SI","Slovenia");
		_map.put("SJ","Svalbard and Jan Mayen");
		_map.put("SK","Slovakia");
		_map.put("SL","Sierra Leone");
		_map.put("SM","San Marino");
		_map.put("SN","Senegal");
		_map.put("SO","Somalia");
		_map.put("SR","Suriname");
		_map.put("ST","Sao Tome and Principe");
		_map.put("SU","USSR (former)");
		_map.put("SV","El Salvador");
		_map.put("SY","Syria");
		_map.put("SZ","Swaziland");
		_map.put("TC","Turks and Caicos Islands");
		_map.put("TD","Chad");
		_map.put("TF","French Southern Territories");
		_map.put("TG","Togo");
		_map.put("TH","Thailand");
		_map.put("TJ","Tajikistan");
		_map.put("TK","Tokelau");
		_map.put("TL","Timor-Leste");
		_map.put("TM","Turkmenistan");
		_map.put("TN","Tunisia");
		_map.put("TO","Tonga");
		_map.put("TP","East Timor");
		_map.put("TR","Turkey");
		_map.put("TT","Trinidad and Tobago");
		_map.put("TV","Tuvalu");
		_map.put("TW","Taiwan");
		_map.put("TZ","Tanzania");
		_map.put("UA","Ukraine");
		_map.put("UG","Uganda");
		// Its place among the U codes has no effect, because the HashMap keeps no insertion order.
		_map.put("GB","United Kingdom");
		_map.put("UM","United States Minor Outlying Islands");
		_map.put("US","United States");
		_map.put("UY","Uruguay");
		_map.put("UZ","Uzbekistan");
		_map.put("VA","Vatican City State (Holy See)");
		_map.put("VC","Saint Vincent and the Grenadines");
		_map.put("VE","Venezuela");
		_map.put("VG","Virgin Islands (British)");
		_map.put("VI","Virgin Islands (U.S.)");		
		_map.put("VN","Viet Nam");
		_map.put("VU","Vanuatu");
		_map.put("WF","Wallis and Futuna");
		_map.put("WS","Samoa");
		_map.put("YE","Yemen");
		_map.put("YT","Mayotte");
		_map.put("YU","Yugoslavia (former)");
		_map.put("ZA","South Africa");
		_map.put("ZM","Zambia");
		_map.put("ZR","Zaire (former)");
		_map.put("ZW","Zimbabwe");
	}

}

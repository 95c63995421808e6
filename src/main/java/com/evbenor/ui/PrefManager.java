/*
 * Stores and reads one string under the "ischeckcounter" key in the app's private "PPH" shared
 * preferences. setcounter commits each write synchronously through the single editor made in the
 * constructor. getcountervalue falls back to an empty string when nothing is stored.
 */
package com.evbenor.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
	SharedPreferences pref;
	SharedPreferences.Editor editor;

	Context context;

	// Shared preferences file name
	private static final String PREF_NAME = "PPH";
	
	public static final String	IS_CHECK_COUNTER							= "ischeckcounter";

	public PrefManager(Context context) {
	 this.context = context;
	 pref = context.getSharedPreferences(PREF_NAME, 0);
	 editor = pref.edit();
	 }
	public void setcounter(String setcounter)
	{
		editor.putString(IS_CHECK_COUNTER, setcounter);
		editor.commit();
	}
	
	public String getcountervalue()
	{
		return pref.getString(IS_CHECK_COUNTER, "");
	
	}
}

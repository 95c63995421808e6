/*
 * Wraps one private SharedPreferences file holding login state, credentials, user id, session
 * cookie, social token, currency and a first-time marker. Setters write through one shared editor
 * and commit right away. Getters read the file directly. logoutUser wipes every stored key.
 */
package session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import api.LocaleParser;

import com.evbenor.ui.LoginActivity;

import java.util.HashMap;

public class SessionManager {

    private SharedPreferences _preferences;

    /**
     * One editor is created in the constructor and reused by every setter. Each commit flushes
     * whatever has been put so far.
     */
    private SharedPreferences.Editor _editor;
    private Context _context;

    /**
     * 0 is the value of Context.MODE_PRIVATE.
     */
    int PRIVATE_MODE = 0;

    private static final String PREF_NAME = "PphPref";

    private static final String IS_LOGIN = "IsLoggedIn";

    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_USER_FB_EMAIL = "mail";
    public static final String KEY_FB_TOKEN = "fbToken";
    public static final String KEY_SESSION_COOKIE_ID = "cookieId";
    public static final String KEY_FIRST_TIME = "firstTime";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_LOGIN_ACCOUNT = "account";

    /**
     * The editor is opened here but committed only in the setters, which the lint suppression
     * allows.
     */
    @SuppressLint("CommitPrefEdits")
    public SessionManager(Context context){
        this._context = context;
        _preferences = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        _editor = _preferences.edit();
    }

    public void createLoginSession(String userEmail, String userPass, String userCurrency, String account){

        _editor.putBoolean(IS_LOGIN, true);

        _editor.putString(KEY_USER_EMAIL, userEmail);
        _editor.putString(KEY_PASSWORD, userPass);
        _editor.putString(KEY_CURRENCY, userCurrency);
        // An empty account string leaves any previously stored account unchanged instead of
        // overwriting it.
        if(!account.equals("")){
            _editor.putString(KEY_LOGIN_ACCOUNT, account);
        }
        _editor.commit();
    }

    public void createUserIdSession(String userId){
        _editor.putString(KEY_USER_ID, userId);
        _editor.commit();
    }

    public void createFbEmailSession(String userEmail){
        _editor.putString(KEY_USER_FB_EMAIL, userEmail);
        _editor.commit();
    }

    public String getFbEmail(){
        return _preferences.getString(KEY_USER_FB_EMAIL, null);
    }

    public void createFBUserSessionToken(String token){
        _editor.putString(KEY_FB_TOKEN, token);
        _editor.commit();
    }

    public void createFirstConnection(String token){
        _editor.putString(KEY_FIRST_TIME, token);
        _editor.commit();
    }

    public String isFirstConnection(){
        return _preferences.getString(KEY_FIRST_TIME, null);
    }

    public String getFbToken(){
        return _preferences.getString(KEY_FB_TOKEN, null);
    }

    public void createUserIdSessionCookie(String cookieId){
        // The id is stored as a full cookie header value; for example, "abc" becomes
        // "PHPSESSID=abc; path=/; HttpOnly".
        _editor.putString(KEY_SESSION_COOKIE_ID, "PHPSESSID="+cookieId+"; path=/; HttpOnly");
        _editor.commit();
    }

    /**
     * Keys never written map to null. The social email, social token and first-time values are not
     * included.
     */
    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<>();
        user.put(KEY_USER_EMAIL, _preferences.getString(KEY_USER_EMAIL, null));
        user.put(KEY_PASSWORD, _preferences.getString(KEY_PASSWORD, null));
        user.put(KEY_USER_ID, _preferences.getString(KEY_USER_ID, null));
        user.put(KEY_SESSION_COOKIE_ID, _preferences.getString(KEY_SESSION_COOKIE_ID, null));
        user.put(KEY_CURRENCY, _preferences.getString(KEY_CURRENCY, null));
        user.put(KEY_LOGIN_ACCOUNT, _preferences.getString(KEY_LOGIN_ACCOUNT, null));

        return user;
    }

    public void checkLogin(){
        if(!this.isLoggedIn()){
            Intent i = new Intent(_context, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed because _context may not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
        }
    }
    /**
     * Returns the same value as isLoggedIn.
     */
    public boolean checkLoginConnection(){
        if(this.isLoggedIn()){
            return true;
        }else{
            return false;
        }
    }
    public void checkLoginTime(){
    }

    //falls back to the currency parsed from the locale when none is stored
    public String getCurrency(){
        HashMap<String, String> user = this.getUserDetails();
        String currency = user.get(KEY_CURRENCY);
        if(currency == null){
            currency = new LocaleParser(_context).getCurrency();
        }
        return currency;
    }

    /**
     * Writes only when no currency is stored yet. With "GBP" stored, setCurrency("EUR") does
     * nothing.
     */
    public void setCurrency(String currency){
        HashMap<String, String> user = this.getUserDetails();
        String storedcurrency = user.get(KEY_CURRENCY);
        if(storedcurrency == null){
            _editor.putString(KEY_CURRENCY, currency);
            _editor.commit();
        }
    }

    /**
     * Clears every key in the file, including the social token and first-time marker, not only the
     * login fields.
     */
    public void logoutUser(){
        _editor.clear();
        _editor.commit();
    }

    public boolean isLoggedIn(){
        // IS_LOGIN becomes true only through createLoginSession and returns to the default false
        // after logoutUser.
        return _preferences.getBoolean(IS_LOGIN, false);
    }

}

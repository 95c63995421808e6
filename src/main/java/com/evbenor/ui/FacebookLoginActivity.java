/*
 * Hosts FacebookLoginFragment as the whole content view and passes it the actionOrigin flag from
 * the launching intent along with a reference to this activity. On first creation the fragment is
 * added; after a restore, the existing one is looked up in the content container. Back navigation
 * returns to LoginActivity.
 */
package com.evbenor.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookLoginActivity extends FragmentActivity {
	private FacebookLoginFragment _fragment;
	/**
	 * False unless the intent carries a true actionOrigin extra; the fragment uses it to decide
	 * whether to open another screen after login.
	 */
	private Boolean _actionOrigin = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    if (getIntent().hasExtra("actionOrigin"))
	    {
	      this._actionOrigin = getIntent().getExtras().getBoolean("actionOrigin");
	      
	      if (this._actionOrigin == null)
	    	  this._actionOrigin = false;
	    }
	    else {
	      this._actionOrigin = false;
	    }
		
	    // Non-null saved state means the fragment manager has already re-created the fragment, so
	    // adding it again would stack a second copy.
	    if (savedInstanceState == null) {
	        // Add the fragment on initial activity setup
	        _fragment = new FacebookLoginFragment();
	        getSupportFragmentManager()
	        .beginTransaction()
	        .add(android.R.id.content, _fragment)
	        .commit();
	    } else {
	        // Or set the fragment from restored state info
	        _fragment = (FacebookLoginFragment) getSupportFragmentManager()
	        .findFragmentById(android.R.id.content);
	    }
	    
	    // Runs on both branches so the fragment gets the flag and the activity either way.
	    _fragment.setActionOrigin(this._actionOrigin);
	    _fragment.setActivity(this);
	    
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
 
	@Override
	public void onBackPressed() {
		Intent setIntent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP brings an existing LoginActivity forward and closes activities above it
		// instead of starting another copy.
		setIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(setIntent);
		super.onBackPressed();
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	 
	 
	@Override
	public void onResume() {
		super.onResume();
	}
	 
	/**
	 * Logs the Base64 form of a SHA digest of each signing certificate of the package; both lookup
	 * exceptions are caught and ignored.
	 */
	protected void _createHash() {
		try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                "com.evbenor.ui", 
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {

	    } catch (NoSuchAlgorithmException e) {

	    }	
	}
}

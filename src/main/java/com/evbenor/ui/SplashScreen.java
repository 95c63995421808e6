/*
 * Shows a splash layout, starts the crash reporting session, then opens HomeActivity after
 * SPLASH_TIMEOUT milliseconds or on the first touch, whichever comes first.
 */
package com.evbenor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.bugsense.trace.BugSenseHandler;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends SherlockActivity {
    public static final int SPLASH_TIMEOUT = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
	// start crash monitoring service
	BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

	Timer timer = new Timer();
	TimerTask timerTask = new TimerTask() {
	    public void run() {
		proceed();
	    }
	};

	timer.schedule(timerTask, SPLASH_TIMEOUT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    proceed();
	}
	return super.onTouchEvent(event);
    }

    /**
     * Runs on the Timer's thread or the UI thread; synchronized plus the isFinishing check means
     * only the first caller starts HomeActivity, since finish() makes later calls skip.
     */
    private synchronized void proceed() {
	if (!isFinishing()) {
	    Intent i = new Intent(this, HomeActivity.class);
	    startActivity(i);
	    finish();
	}
    }
}

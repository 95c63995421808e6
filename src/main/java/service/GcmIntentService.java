/*
 * Handles each incoming cloud message on a background worker thread. For a non-empty data message,
 * it turns the payload into a status-bar notification that opens NotificationHandlingActivity. The
 * payload's entity fields are checked before being passed along. The service then records an
 * analytics event and plays the default notification sound unless the ringer is silent. The
 * wakeful intent is completed on every path.
 */
package service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evbenor.ui.NotificationHandlingActivity;
import com.evbenor.ui.R;

import java.io.IOException;

import receiver.GcmBroadcastReceiver;

import utilities.AnalyticsTracker;

public class GcmIntentService extends IntentService {


	public GcmIntentService() {
		// The name passed to IntentService is used for its worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);

        // Only non-empty messages of the regular message type produce a notification; other
        // message types are dropped.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                _sendNotification(extras);
            }
        }
		// Runs on every path, including dropped messages, so the wake hold tied to this intent is
		// released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void _sendNotification(Bundle bundle) {
		String message = bundle.getString("message");
        String entityType = bundle.getString("entity_type");
        Integer entityId = null;
        boolean noEntity = false;
        String entityUrl = bundle.getString("entity_url");
        try{
            // parseInt throws on a missing or non-numeric entity_id, and the catch below then sets
            // noEntity. For example, "0" parses but is treated as no entity.
            entityId = Integer.parseInt(bundle.getString("entity_id"));
            if(entityType == null || entityId == null || entityId == 0){noEntity = true;}
            else{
                // The type check ignores case, so "Job" with id "42" passes, while "project" sets
                // noEntity.
                if(!entityType.equalsIgnoreCase("hourlie") && !entityType.equalsIgnoreCase("job") &&
                        !entityType.equalsIgnoreCase("user") && !entityType.equalsIgnoreCase("stream")){
                    noEntity = true;
                }
            }
        }catch(Exception e){
            noEntity = true;
        }

        // Recorded for every shown message, whether or not the entity was valid.
        AnalyticsTracker.getInstance().trackEvent("push_receive_action", "push_receive", "");

		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent =
                new Intent()
                        .setClass(this, NotificationHandlingActivity.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		// Using the payload text as the action makes intents with different payloads differ for
		// PendingIntent matching, which ignores extras. Without it, request code 0 with
		// FLAG_UPDATE_CURRENT would reuse one PendingIntent and overwrite earlier notifications'
		// extras.
		intent.setAction(bundle.toString());
		
		if(!noEntity){
            intent.putExtra("entityType", entityType);
		    intent.putExtra("entityId", entityId);
        }
        // entityUrl is always attached, even when it is absent from the payload or the entity was
        // rejected.
        intent.putExtra("entityUrl", entityUrl);
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon_notification)
				.setContentTitle("PeoplePerHour").setContentText(message).setAutoCancel(true)
				.setContentIntent(contentIntent);
		
		// The tag is the message text and the id is fixed. A message with the same text replaces
		// the earlier one, while different texts stack.
		mNotificationManager.notify(message, 77777, mBuilder.build());

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode is not silent, so the sound still plays there.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            MediaPlayer mp = new MediaPlayer();
            try{
                mp.setDataSource(this.getApplicationContext(), Settings.System.DEFAULT_NOTIFICATION_URI);
                mp.setLooping(false);
                // The player releases itself once playback ends; the catch releases it if the data
                // source or prepare fails.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.prepare();
                mp.start();
            }catch (IOException ie){
                mp.release();
            }
        }
	}
}

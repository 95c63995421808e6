/*
 * Stand-in for the push-messaging client of Google Play services (com.google.android.gms.gcm.GoogleCloudMessaging):
 * registration answers with an id made on the device, the same for the same device, app and senders;
 * a message intent without a "message_type" extra is an ordinary message.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context _context;

	private GoogleCloudMessaging(Context context) {
		_context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		String device = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String key = device + "/" + _context.getPackageName() + "/" + Arrays.toString(senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}

package config;

import android.content.Context;

/**
 * Values shared by the request managers and the screens.
 */
public class Constants
{
	// HTTP methods handed to RequestAttributes.setMethod and HttpClientBuilder
	public final static String HTTP_GET_METHOD = "GET";
	public final static String HTTP_POST_METHOD = "POST";
	public final static String HTTP_PUT_METHOD = "PUT";

	// Status codes the managers tell apart. StreamManager calls intValue() on the first two.
	public final static Integer STATUS_CODE_OK = 200;
	public final static Integer STATUS_CODE_BAD_REQUEST = 400;
	public final static int STATUS_UPGRADE_REQUIRED = 426;

	// The "All" rows of the category lists; no server category has id 0.
	public final static Integer ALL_HOURLIES_CATEGORY_ID = 0;
	public final static Integer ALL_JOBS_CATEGORY_ID = 0;

	// A tap left of this x (pixels), on the avatar column of a stream row, opens the profile.
	public final static int TAP_X_COORD = 100;

	// Mode of the "user_type_preferences" shared preferences
	public final static int USER_PREFERENCES_MODE = Context.MODE_PRIVATE;
}

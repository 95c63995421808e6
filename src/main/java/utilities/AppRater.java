package utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The "rate our app" dialog: rating opens the app's page in the store; declining just closes it.
 */
public class AppRater {

	public static void showRateDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("Rate our app")
				.setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate it now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNegativeButton("No, thanks", null)
				.show();
	}
}

/*
 * Opens the user's mail app on a new message to the given address, using a SENDTO intent with a
 * mailto URI.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Mailer {

	public static void composeMail(Activity activity, String address){

		Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		activity.startActivity(mailIntent);
	}
}

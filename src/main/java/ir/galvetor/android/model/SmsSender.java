/*
 * Opens the user's messaging app addressed to the number, with the text prefilled in the sms_body
 * extra, using a SENDTO intent with an smsto URI.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SmsSender {

	public static void sendSms(Activity activity, String text, String number){

		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		smsIntent.putExtra("sms_body", text);
		activity.startActivity(smsIntent);
	}
}

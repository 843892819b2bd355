/*
 * Calls or dials a number or USSD code through a tel: URI.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PhoneDialer {
	
	public static void callNumber(Activity activity, String ussdCode){
		
		// A trailing # is percent-encoded because a raw # would start the URI fragment; for
		// example, *140# becomes tel:*140%23.
		if (ussdCode.startsWith("*") && ussdCode.endsWith("#"))
			ussdCode = ussdCode.substring(0, ussdCode.length()-1) + Uri.encode("#");
		Uri phone = Uri.parse("tel:" + ussdCode);
		// Places the call directly, unlike dialNumber, and needs the call-phone permission.
		Intent callIntent = new Intent(Intent.ACTION_CALL, phone);
		activity.startActivity(callIntent);
	}
	
	public static void dialNumber(Activity activity, String ussdCode){
		
		if (ussdCode.startsWith("*") && ussdCode.endsWith("#"))
			ussdCode = ussdCode.substring(0, ussdCode.length()-1) + Uri.encode("#");
		Uri phone = Uri.parse("tel:" + ussdCode);
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, phone);
		activity.startActivity(dialIntent);
	}
	
}

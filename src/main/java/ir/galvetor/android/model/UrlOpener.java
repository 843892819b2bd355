/*
 * Opens a web address in a browser the user picks from a chooser, adding an http scheme when the
 * address lacks one.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UrlOpener
{
	public static void openUrl(Activity activity, String url)
	{
		if (!url.startsWith("http://") && !url.startsWith("https://"))
		{
			url = "http://" + url;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(Intent.createChooser(i, "Chose browser"));
	}
}

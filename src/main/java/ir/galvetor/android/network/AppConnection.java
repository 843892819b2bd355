/*
 * Reports whether the device has a connected active network and builds a dialog that can send the
 * user to the system's wireless settings. Both methods read only the context given at
 * construction.
 */
package ir.galvetor.android.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import ir.galvetor.android.R;

public class AppConnection {

	private Context context;

	public AppConnection(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// False both when there is no active network at all, so info is null, and when one exists
		// but is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Says there is no internet and offers to open the wireless settings.
	 */
	public AlertDialog getDialogSettingRedirect() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.alert_internet_not_available)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The dialog is dismissed before the settings screen starts, so it
								// is gone when the user comes back.
								dialog.dismiss();
								context.startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						})
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// No only cancels the dialog; nothing else happens.
								dialog.cancel();
							}
						});
		// Returned without being shown, so the caller decides when to show it.
		return builder.create();
	}
}

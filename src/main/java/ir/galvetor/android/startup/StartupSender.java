/*
 * Registers the device with a web service by posting phone identifiers, and stores the uid from
 * the JSON answer in the app's preferences. loadUid also serves as the registered check: once a
 * non-empty uid is saved, sendOnFirstRun returns at once.
 */
package ir.galvetor.android.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ir.galvetor.android.model.DeviceInfo;
import ir.galvetor.android.network.AppNetwork;

/**
 * Registers the device once with the web service and keeps the uid it answers in eways_pref.
 */
public class StartupSender {

	private static final String registerUrl = "https://api.example/web/index.php/webservice/register";

	private SharedPreferences prefs;
	private Context context;

	public StartupSender(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
	}

	/**
	 * Posts the device data while no uid is stored; no answer or a bad one leaves it unregistered.
	 */
	public void sendOnFirstRun() {
		if (loadUid().length() > 0)
			return;
		try {
			// The instance is thrown away; only the static getters are used afterwards.
			new DeviceInfo(context);
			// Keys and values are paired by position, so the two arrays must stay in the same
			// order.
			String[] keys = { "imei", "imsi", "simserial", "model", "sdk" };
			String[] values = { DeviceInfo.getDeviceId(), DeviceInfo.getSubscriberId(),
					DeviceInfo.getSimSerial(), DeviceInfo.getModel(), DeviceInfo.getSdkVersion() };
			String json = AppNetwork.postHttp(registerUrl, keys, values);

			JsonNode uid = new ObjectMapper().readTree(json).get("uid");
			// A missing or empty uid saves nothing, so the next call tries again.
			if (uid != null && uid.asText().length() > 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("uid", uid.asText());
				editor.commit();
			}
		} catch (Exception e) {
			// Network and parse failures alike end here with a printed stack trace.
			e.printStackTrace();
		}
	}

	public String loadUid() {
		// An empty string means the device is not registered.
		return prefs.getString("uid", "");
	}
}

/*
 * Reads localized operator names from string resources into public fields, and maps the SIM's
 * subscriber id and serial number to a small operator id by prefix.
 */
package ir.galvetor.android.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import ir.galvetor.android.R;

public class SimOperatorDetector {

	public String irancellName = "";
	public String hamrahavalName = "";
	public String taliaName = "";
	public String rightelName = "";
	
	public SimOperatorDetector(Context context) {
		// The context is stored first because the resource lookups that follow read through it.
		this.context = context;
		irancellName = this.context.getResources().getString(R.string.provider_name_irancell);
		hamrahavalName = this.context.getResources().getString(R.string.provider_name_hamrahaval);
		taliaName = this.context.getResources().getString(R.string.provider_name_talia);
		rightelName = this.context.getResources().getString(R.string.provider_name_rightel);
	}

	Context context;

	/**
	 * Operator ID:
	 * 1: Irancell
	 * 2: Hamrahaval
	 * 3: Talia
	 * 4: Rightel
	 * 0: others
	 */
	public int getOperatorId() {
		int operatorId = 0;
		// If the telephony service is unavailable, the method returns 0.
		TelephonyManager manager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			String simSerial = manager.getSimSerialNumber();
			String imsi = manager.getSubscriberId();

			if (imsi != null) {
				if (imsi.startsWith("43243")) {
					operatorId = 1;
				} else if (imsi.startsWith("43211")) {
					operatorId = 2;
				} else if (imsi.startsWith("43232")) { 
					operatorId = 3;
				} else if (imsi.startsWith("43220")) { 
					operatorId = 4;
				}
			}
			// The serial check runs after the subscriber check, so a matching serial prefix
			// overrides it: a subscriber match giving 2 and a serial match giving 1 returns 1.
			// With no match in either check, 0 remains.
			if (simSerial != null) {
				if (simSerial.startsWith("899843")) {
					operatorId = 1;
				} else if (simSerial.startsWith("899811")) {
					operatorId = 2;
				} else if (simSerial.startsWith("899832")) { 
					operatorId = 3;
				} else if (simSerial.startsWith("899820")) { 
					operatorId = 4;
				}
			}
		}

		return operatorId;
	}
}

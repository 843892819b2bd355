package ir.galvetor.android.model;

import android.content.Context;
import android.telephony.TelephonyManager;

import ir.galvetor.android.R;

public class SimOperatorDetector {

	public String irancellName = "";
	public String hamrahavalName = "";
	public String taliaName = "";
	public String rightelName = "";
	
	/**
	 * Names are resolved once from resources, so an instance keeps the strings of the
	 * configuration it was built under.
	 */
	public SimOperatorDetector(Context context) {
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
		// Stays 0 when the service is missing, both identifiers are null, or no prefix matches.
		int retv = 0;
		TelephonyManager manager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			String simNo = manager.getSimSerialNumber();
			String imsi = manager.getSubscriberId();

			if (imsi != null) {
				if (imsi.startsWith("43243")) {
					retv = 1;
				} else if (imsi.startsWith("43211")) {
					retv = 2;
				} else if (imsi.startsWith("43232")) { 
					retv = 3;
				} else if (imsi.startsWith("43220")) { 
					retv = 4;
				}
			}
			// The SIM serial test runs after the IMSI test, so a matching serial prefix overrides
			// the id chosen from the IMSI.
			if (simNo != null) {
				if (simNo.startsWith("899843")) {
					retv = 1;
				} else if (simNo.startsWith("899811")) {
					retv = 2;
				} else if (simNo.startsWith("899832")) { 
					retv = 3;
				} else if (simNo.startsWith("899820")) { 
					retv = 4;
				}
			}
		}

		return retv;
	}
}

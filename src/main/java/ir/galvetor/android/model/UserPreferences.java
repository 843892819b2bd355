/*
 * Stores the user's phone number and email in the private preference file eways_pref and offers
 * static format checks for both.
 */
package ir.galvetor.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

public class UserPreferences {
	SharedPreferences prefs;
	Context context;
	
	public UserPreferences(Context c) {
		context = c;
		prefs = context.getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
	}
	
	/**
	 * load user number
	 */
	public String getNumber() {
		// Returns an empty string when nothing has been saved yet.
		return prefs.getString("number_user", "");
	}
	
	public String getEmail() {
		return prefs.getString("email_user", "");
	}
	
	/**
	 * save user number
	 */
	public void setNumber(String number) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("number_user", number);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public void setEmail(String email) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("email_user", email);
		editor.commit();
	}

	public static boolean isValidNumber(String number) {
		// Only length and prefix are checked, so "09123456789" passes and a 10-character number
		// fails.
		return number.length() == 11 && number.startsWith("09");
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

}

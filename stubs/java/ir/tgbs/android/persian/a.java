// Stands in for ir.tgbs.android.persian.a (no registry serves it): formats a moment as a solar hijri
// date, "yyyy/MM/dd HH:mm", with the platform's ICU Persian calendar.
package ir.tgbs.android.persian;

import java.util.Locale;

import android.content.Context;
import android.icu.util.Calendar;
import android.icu.util.ULocale;

public class a {
	private final long millis;

	public a(Context context, Long millis) {
		this.millis = millis;
	}

	public String a() {
		Calendar c = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
		c.setTimeInMillis(millis);
		return String.format(Locale.US, "%04d/%02d/%02d %02d:%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}
}

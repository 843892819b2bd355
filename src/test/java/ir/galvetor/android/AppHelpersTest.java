/*
 * Two Robolectric tests. The first checks that an exception reported after the app's onCreate
 * reaches the crash reporter, which shows a toast and starts a mail whose fields are then checked.
 * The second checks that UrlOpener wraps a view intent in a chooser and adds http when the address
 * has no scheme.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ir.galvetor.android.activity.Aboutus;
import ir.galvetor.android.model.UrlOpener;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Crash reports, and the URL opener that no screen calls. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {

	@Test
	public void aCrashShowsTheToastAndOpensAMailToSupportWithTheListedFields() throws Exception {
		phone(IRANCELL_IMSI, null);
		// ACRA keeps the Application of the JVM's first test; each test is a fresh start of the app
		setStatic(ACRA.class, "mApplication", null);
		// Calling onCreate by hand sets the reporter up again on the current application.
		app().onCreate();
		// The reporter must be installed as the default handler for uncaught exceptions.
		assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
		ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
		Intent[] mail = new Intent[1];
		// The mail starts asynchronously, so the looper is pumped until an activity start shows
		// up; the one-slot array lets the lambda hand the intent back.
		await(() -> (mail[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(app().getString(R.string.send_error_report), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_SEND, mail[0].getAction());
		assertArrayEquals(new String[] { "support@mail.example" }, mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL));
		String report = mail[0].getStringExtra(Intent.EXTRA_TEXT);
		String fields = "";
		// Collects the key of each KEY=value line, in report order and each followed by a space,
		// so the check below also fixes the field order and rules out extra fields.
		for (String line : report.split("\n"))
			if (line.matches("[A-Z_]+=.*"))
				fields += line.substring(0, line.indexOf('=')) + " ";
		assertEquals("ANDROID_VERSION PHONE_MODEL PACKAGE_NAME APP_VERSION_CODE APP_VERSION_NAME DEVICE_ID TOTAL_MEM_SIZE "
				+ "AVAILABLE_MEM_SIZE STACK_TRACE ", fields);
		assertTrue(report.contains("PACKAGE_NAME=ir.galvetor.android\n"));
		assertTrue(report.contains("STACK_TRACE=java.lang.IllegalStateException: boom"));
	}

	@Test
	public void urlOpenerOffersBrowsersForAnAddressWithOrWithoutScheme() {
		Aboutus screen = open(Aboutus.class, null);
		UrlOpener.openUrl(screen, "shop.example/help");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://shop.example/help", view.getDataString());
		// An address that already has a scheme is passed on unchanged.
		UrlOpener.openUrl(screen, "https://shop.example/");
		view = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://shop.example/", view.getDataString());
	}
}

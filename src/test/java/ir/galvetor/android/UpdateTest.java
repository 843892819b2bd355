/*
 * Tests the two update actions of the front screen's menu. Data update asks first, then imports
 * only the files whose versions exceed those stored in eways_pref, and reports when nothing is
 * newer or no network is active. App update compares the installed versionCode with a listed one,
 * downloads the APK, checks its MD5 and opens the package installer with a file URI; it also runs
 * on the first start in a new month. Dialog results arrive later, so the tests await them.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.model.UpdateChecker;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Updating the data and the app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * The MD5 the downloaded APK must have; a changed copy of it is used to force a mismatch.
	 */
	private static final String SERVED_APK_MD5 = "6690be501b89d500c6d7a2799e89ff5b";

	@Test
	public void updateDataImportsTheNewerFiles() throws Exception {
		MainFrontActivity front = firstRun().get();
		// The menu is opened once, and its update item stays reachable for every later click in
		// this test.
		front.findViewById(R.id.main_front_btn_others).performClick();
		menu(front, R.id.main_front_menu_btn_updatedata);
		assertTrue(shown(R.string.update_services_msg));
		answerYes();
		await(() -> shown(R.string.update_data_available));
		// Versions in the order services, cid, ussdcharge, bank: every served file was imported.
		assertEquals("2 3 1 1", versions());
		assertEquals("27", rows("select _id from eways_cid where _id in (11, 27)"));
		// The ids and prices are joined by the query itself, so several rows come back as a single
		// string.
		assertEquals("6:12000,10:7000", rows("select _id||':'||_price from eways_service where _id in (6, 10) order by _id"));
		assertEquals("6", rows("select _id from ussd_charge where _id = 6"));
		assertEquals("Bank Tejarat", rows("select _name from eways_banks where _id = 2"));

		// Run again, nothing is newer than what was just stored.
		menu(front, R.id.main_front_menu_btn_updatedata);
		assertTrue(shown(R.string.update_data_not_available));

		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(front, R.id.main_front_menu_btn_updatedata);
		assertTrue(shown(R.string.alert_internet_not_available));
	}

	@Test
	public void onlyDataNewerThanTheStoredVersionIsImported() throws Exception {
		MainFrontActivity front = firstRun().get();
		// Served versions are 2, 3, 1 and 1. Only cid, stored as 2, is below its served 3, so it
		// alone is imported; services 2 equals the served version and is skipped, so imports need
		// a strictly newer version.
		prefs().edit().putInt("ver_xml_services", 2).putInt("ver_xml_cid", 2).putInt("ver_xml_ussdcharge", 1)
				.putInt("ver_xml_bank", 5).commit();
		menu(front, R.id.main_front_menu_btn_updatedata);
		answerYes();
		await(() -> shown(R.string.update_data_available));
		assertEquals("2 3 1 5", versions());
		assertEquals("27", rows("select _id from eways_cid where _id in (11, 27)"));
		// Service 6 keeps its shipped 15000 instead of the served 12000, and ussd row 6 and the
		// old bank name show the same skip.
		assertEquals("15000", rows("select _price from eways_service where _id = 6"));
		assertEquals("", rows("select _id from ussd_charge where _id = 6"));
		assertEquals("Tejarat Bank", rows("select _name from eways_banks where _id = 2"));
	}

	@Test
	public void updateAppDownloadsTheCheckedApkAndOpensTheInstaller() throws Exception {
		MainFrontActivity front = firstRun().get();
		menu(front, R.id.main_front_menu_btn_updateapp);
		// The version check finishes later, so the dialog is awaited; a beginUpdate toast is shown
		// as well.
		await(() -> shown(R.string.update_self_msg));
		assertEquals(front.getString(R.string.beginUpdate), ShadowToast.getTextOfLatestToast());
		answerYes();
		// The download also finishes later, so the test waits until an activity has started.
		await(() -> shadowOf(front).peekNextStartedActivity() != null);
		Intent install = shadowOf(front).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file", install.getData().getScheme());
		// The installer's file must hash to the served MD5, so the whole download reached disk.
		assertEquals(SERVED_APK_MD5, md5(new File(install.getData().getPath())));

		// the first start in a new month checks again
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// Storing the next month, with 11 wrapping to 0, makes it differ from now; a new front
		// activity then checks again and stores the current month.
		prefs().edit().putInt("month", (month + 1) % 12).commit();
		Robolectric.buildActivity(MainFrontActivity.class).setup();
		await(() -> shown(R.string.update_self_msg));
		assertEquals(month, prefs().getInt("month", -1));
	}

	@Test
	public void appUpdateNeedsAStrictlyNewerVersionAndTheListedMd5() throws Exception {
		MainFrontActivity front = firstRun().get();
		// installed version equal to the listed one: nothing to do
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
		menu(front, R.id.main_front_menu_btn_updateapp);
		await(() -> shown(R.string.update_app_not_available));

		// an older one asks; a download that doesn't match the listed MD5 is refused
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 1;
		menu(front, R.id.main_front_menu_btn_updateapp);
		await(() -> shown(R.string.update_self_msg));
		// Replacing every '6' with '7' gives an expected digest that differs from the served
		// file's, so the download is refused with an error dialog and an md5 toast, and no
		// installer starts.
		UpdateChecker.setExpectedMd5(SERVED_APK_MD5.replace('6', '7'));
		answerYes();
		await(() -> shown(R.string.update_app_error));
		assertEquals(front.getString(R.string.md5_auto_update_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(front).getNextStartedActivity());
	}

	private static void menu(MainFrontActivity front, int button) {
		front.findViewById(button).performClick();
		idle();
	}

	private static boolean shown(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into the text "null" instead of throwing, so such
		// a dialog simply reads as false.
		return dialog != null && dialog.isShowing() && app().getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	private static void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
	}

	private static String versions() {
		SharedPreferences p = prefs();
		// Each missing key shows as -1.
		return p.getInt("ver_xml_services", -1) + " " + p.getInt("ver_xml_cid", -1) + " " + p.getInt("ver_xml_ussdcharge", -1)
				+ " " + p.getInt("ver_xml_bank", -1);
	}

	private static String md5(File file) throws Exception {
		// BigInteger with signum 1 reads the 16 digest bytes as a positive number.
		byte[] sum = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		// %032x pads with leading zeros to 32 hex digits, which BigInteger drops, so a digest that
		// starts with zero bytes still compares equal.
		return String.format("%032x", new BigInteger(1, sum));
	}

}

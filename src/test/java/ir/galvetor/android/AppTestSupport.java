/*
 * Static helpers for the Robolectric tests. They grant the phone permission and set SIM values,
 * start the main screen as on a fresh install, open screens and follow the intents they start,
 * pump the main looper, drag views with synthetic touch events, read the app database directly and
 * reach static fields by reflection. Most helpers end by idling the main looper, so posted UI work
 * has run before the caller asserts anything.
 */
package ir.galvetor.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.model.AppDatabase;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the phone an install runs on, the first run, a finger, the stand-ins. */
public final class AppTestSupport {

	public static final String IRANCELL_IMSI = "432435551234567";

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Grants what an install grants and puts a SIM in the phone. */
	public static void phone(String imsi, String simSerial) {
		// The grant comes first, so code that reads the telephony values sees the permission
		// already held.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(imsi);
		shadowOf(tm).setSimSerialNumber(simSerial);
		// Every call sets the same device id, whatever SIM values are passed.
		shadowOf(tm).setDeviceId("356938035643809");
	}

	/** Starts the app from its launcher on a fresh install and waits for the first-run import. */
	public static ActivityController<MainFrontActivity> firstRun() throws Exception {
		phone(IRANCELL_IMSI, "8998435550000000001");
		// the app keeps "import done" and its open database in static fields for the life of its process
		setStatic(MainFrontActivity.class, "updateDone", false);
		setStatic(AppDatabase.class, "database", null);
		ActivityController<MainFrontActivity> front = Robolectric.buildActivity(MainFrontActivity.class).setup();
		((Thread) getStatic(MainFrontActivity.class, "updateThread")).join(20000);
		idle();
		return front;
	}

	/** Opens a screen as the app does, with the window focused (the screens wire themselves then). */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Focus is given after setup() because setup() does not give it.
		controller.windowFocusChanged(true);
		idle();
		return controller.get();
	}

	/** The next activity the given one started, opened the way the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Opens the class named by the started intent's component and passes the intent itself, so
		// its extras reach the new screen.
		return open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** The text a screen's TextView shows. */
	public static String shown(Activity screen, int id) {
		// The view with that id must be a TextView, or the cast throws.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 20 s deadline; between checks the helper runs queued main-looper work and sleeps 20 ms
		// so background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			idle();
			Thread.sleep(20);
		}
	}

	/** Drags a view right by dx pixels and lets go, as a finger does. */
	public static void drag(View view, int dx) {
		long t = SystemClock.uptimeMillis();
		// Down at (10,10), ten moves each a tenth of dx further, then up at 10+dx: with dx 200 the
		// moves go to x 30, 50 and so on up to 210.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int step = 1; step <= 10; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE, 10 + dx * step / 10, 10, 0));
		// The up event carries the final position, so the view sees the full distance when the
		// finger lifts.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
		idle();
	}

	/** The test's own call to the payment stand-in: marks a transaction paid with these fields. */
	public static void pay(String form) throws Exception {
		// Posts the form body as UTF-8 and fails the test on any status except 200.
		HttpURLConnection c = (HttpURLConnection) new URL("http://newcore.eways.ir/stub/pay").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		if (c.getResponseCode() != 200)
			throw new AssertionError("stand-in refused " + form);
	}

	/** The rows a query finds in the app's database: columns joined by '|', rows by ','. */
	public static String rows(String sql) {
		// Opens the app's database file read-only, on a connection separate from the app's own.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("ewaysshop.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		StringBuilder found = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				found.append(i > 0 ? "|" : found.length() > 0 ? "," : "").append(c.getString(i));
		c.close();
		db.close();
		return found.toString();
	}

	public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on owner itself, not inherited ones; the
		// null target works because the field is static.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static Object getStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}

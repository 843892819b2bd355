/*
 * Drives MyService through two starts. The first run launches the service, which stores a uid in
 * "eways_pref" and posts one notification per start, numbered by the notifyId kept in "notify".
 * Tapping a notification opens MainFrontActivity, which cancels that notification.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Push notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	@Test
	public void serviceRegistersPostsTheNextNotificationAndTappingItOpensTheFrontWhichCancelsIt() throws Exception {
		firstRun();
		// This intent is reused to build the service both times.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts its notification asynchronously, so the test waits for it.
		await(() -> shadowOf(manager).size() == 1);

		// A non-empty uid shows that registration ran before the post.
		assertFalse(app().getSharedPreferences("eways_pref", Context.MODE_PRIVATE).getString("uid", "").isEmpty());
		// The stored notifyId equals the id used for the first notification.
		assertEquals(1, app().getSharedPreferences("notify", Context.MODE_PRIVATE).getInt("notifyId", 0));
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Welcome", shadowOf(notification).getContentTitle().toString());
		assertTrue(shadowOf(notification).getContentText().toString().startsWith("Thank you for installing"));

		service.destroy();

		// restarted, it posts the next one, whose title is Persian; each tap cancels its own notification
		service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
		await(() -> shadowOf(manager).size() == 2);
		Notification second = shadowOf(manager).getNotification(2);
		// The title is compared as escaped code points.
		assertEquals("\u0642\u06cc\u0645\u062a \u0647\u0627\u06cc \u062c\u062f\u06cc\u062f", shadowOf(second).getContentTitle().toString());
		Intent tap = shadowOf(second.contentIntent).getSavedIntent();
		assertEquals(MainFrontActivity.class.getName(), tap.getComponent().getClassName());
		// Opening the front with the second notification's intent cancels only id 2, so the first
		// one is still posted.
		open(MainFrontActivity.class, tap);
		assertNull(shadowOf(manager).getNotification(2));
		assertEquals(1, shadowOf(manager).size());
		open(MainFrontActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
		// The first notification's intent clears the last one.
		assertEquals(0, shadowOf(manager).size());
		service.destroy();
	}
}

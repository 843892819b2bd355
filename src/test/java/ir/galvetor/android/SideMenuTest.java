/*
 * Checks the front screen's side menu and the three screens it leads to. The menu test opens the
 * menu with the others button, taps each entry, and expects the menu to close at once and the
 * screen to start only after the main looper is advanced 150 ms. It then sends raw touches to the
 * others button while the menu is open. The other tests open contact, about and help directly and
 * check their intents and texts.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ir.galvetor.android.activity.Aboutus;
import ir.galvetor.android.activity.AppHelp;
import ir.galvetor.android.activity.Cotactus;
import ir.galvetor.android.activity.MainFrontActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu, contact us, about and help. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	@Test
	public void menuItemsCloseTheMenuAndOpenTheirScreenAfter150ms() throws Exception {
		MainFrontActivity front = firstRun().get();
		// The menu is found as the parent of its about button, and it must start hidden.
		View menu = (View) front.findViewById(R.id.main_front_menu_btn_about).getParent();
		assertEquals(View.GONE, menu.getVisibility());
		int[] items = { R.id.main_front_menu_btn_about, R.id.main_front_menu_btn_contactus, R.id.main_front_menu_btn_help };
		Class<?>[] screens = { Aboutus.class, Cotactus.class, AppHelp.class };
		for (int i = 0; i < items.length; i++) {
			front.findViewById(R.id.main_front_btn_others).performClick();
			idle();
			assertEquals(View.VISIBLE, menu.getVisibility());
			front.findViewById(items[i]).performClick();
			idle();
			assertEquals(View.GONE, menu.getVisibility());
			// Right after the tap nothing has started; only advancing 150 ms of looper time brings
			// the screen up.
			assertNull(shadowOf(front).getNextStartedActivity());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			Activity screen = follow(front);
			assertEquals(screens[i], screen.getClass());
		}

		// with the first-visit help tapped away, the open menu leaves its button in reach: a finger on it
		// closes the menu, and opens nothing
		front.findViewById(R.id.main_front_help).performClick();
		View button = front.findViewById(R.id.main_front_btn_others);
		button.performClick();
		idle();
		// The button's position in the window must lie right of the menu's right edge, so the
		// touch lands on the button and not on the menu.
		int[] at = new int[2];
		button.getLocationInWindow(at);
		assertTrue(at[0] >= menu.getRight());
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The touches go through the decor view, so the window's own dispatch decides which view
		// receives them.
		View window = front.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, x, y, 0));
		// The same 150 ms is allowed, so any delayed start would have come by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(View.GONE, menu.getVisibility());
		assertNull(shadowOf(front).getNextStartedActivity());
	}

	@Test
	public void contactUsCallsMailsAndExits() {
		phone(IRANCELL_IMSI, null);
		Cotactus contact = open(Cotactus.class, null);
		contact.findViewById(R.id.contactus_btn_tel).performClick();
		Intent call = shadowOf(contact).getNextStartedActivity();
		// Contact calls with ACTION_CALL, which places the call directly, and mails with
		// ACTION_SENDTO and a mailto URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02155550100", call.getDataString());
		contact.findViewById(R.id.contactus_btn_mail).performClick();
		Intent mail = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@shop.example", mail.getDataString());
		// Neither intent finishes the screen; only the exit button does.
		assertFalse(contact.isFinishing());
		contact.findViewById(R.id.contactus_btn_exit).performClick();
		assertTrue(contact.isFinishing());
	}

	@Test
	public void aboutAndHelpShowTheirText() {
		TextView about = open(Aboutus.class, null).findViewById(R.id.aboutus_text);
		assertEquals(app().getString(R.string.aboutus_text), about.getText().toString());
		// isShown also needs every ancestor to be visible, so the text must really be on screen.
		assertTrue(about.isShown());
		TextView help = open(AppHelp.class, null).findViewById(R.id.app_help_text);
		assertEquals(app().getString(R.string.app_help_text), help.getText().toString());
		assertTrue(help.isShown());
	}
}

/*
 * Checks what the first start leaves behind: the rows imported from the shipped assets, the
 * first_run flag cleared, cid version 0 stored, MyService started, and the front screen's intro
 * texts with its help overlay. Tapping the overlay hides it, and a newly built front activity must
 * keep it hidden, so the dismissal is kept across starts.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start and the first-run import. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunImportsTheShippedDataAndBuildsTheFront() throws Exception {
		MainFrontActivity front = firstRun().get();

		// the shipped assets hold 29 cid, 5 ussd, 9 service and 12 bank rows
		assertEquals("29|5|9|12", rows("select (select count(*) from eways_cid), (select count(*) from ussd_charge),"
				+ " (select count(*) from eways_service), (select count(*) from eways_banks)"));
		SharedPreferences prefs = app().getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
		// The defaults differ from the expected values, true for first_run and -1 for the version,
		// so a missing key fails instead of passing.
		assertFalse(prefs.getBoolean("first_run", true));
		assertEquals(0, prefs.getInt("ver_xml_cid", -1));
		// The first start must have started MyService.
		assertEquals(MyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, front.findViewById(R.id.main_front_help).getVisibility());
		int[] intro = { R.id.main_1, R.id.main_2, R.id.main_3, R.id.main_4, R.id.main_5 };
		String[] texts = { front.getString(R.string.main_front_text_title1), front.getString(R.string.main_front_text_des1),
				front.getString(R.string.main_front_text_title2), front.getString(R.string.main_front_text_des2),
				front.getString(R.string.main_front_text_title3) + "\n" + front.getString(R.string.main_front_text_des3) };
		for (int i = 0; i < intro.length; i++)
			assertEquals(texts[i], ((TextView) front.findViewById(intro[i])).getText().toString());

		front.findViewById(R.id.main_front_help).performClick();
		assertEquals(View.GONE, front.findViewById(R.id.main_front_help).getVisibility());
		// A new activity built in the same test reads the same preferences, so the help overlay
		// stays hidden.
		MainFrontActivity again = Robolectric.buildActivity(MainFrontActivity.class).setup().get();
		idle();
		assertEquals(View.GONE, again.findViewById(R.id.main_front_help).getVisibility());
	}
}

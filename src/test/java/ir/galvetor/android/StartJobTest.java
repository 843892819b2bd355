package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: start and first-run import. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Test
	public void firstRunImportsTheShippedDataAndBuildsTheFront() throws Exception {
		MainFrontActivity front = firstRun().get();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("ewaysshop.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		for (String table : new String[] { "eways_cid", "ussd_charge", "eways_service", "eways_banks" }) {
			Cursor c = db.rawQuery("select count(*) from " + table, null);
			c.moveToFirst();
			assertTrue(table, c.getInt(0) > 0);
			c.close();
		}
		db.close();
		SharedPreferences prefs = app().getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("first_run", true));
		assertEquals(0, prefs.getInt("ver_xml_cid", -1));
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
		MainFrontActivity again = Robolectric.buildActivity(MainFrontActivity.class).setup().get();
		idle();
		assertEquals(View.GONE, again.findViewById(R.id.main_front_help).getVisibility());
	}
}

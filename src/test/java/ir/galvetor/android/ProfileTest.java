/*
 * Tests for the profile screen. It shows the number and email held in UserPreferences, checks each
 * field on its own when saved, and stores them only when both pass. It shows one toast for a saved
 * change and another when the values are unchanged. save types both fields, clicks save and idles
 * the looper, so toasts and preferences are settled before any assertion.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.activity.UserProfileActivity;
import ir.galvetor.android.model.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void profileShowsChecksAndSavesNumberAndEmail() throws Exception {
		// The preferences are written before the profile opens, because the screen reads them to
		// fill its fields.
		MainFrontActivity front = firstRun().get();
		new UserPreferences(app()).setNumber("09121234567");
		new UserPreferences(app()).setEmail("old@mail.example");
		drag(front.findViewById(R.id.main_front_btn_profile), 60);
		UserProfileActivity profile = follow(front);
		assertEquals("09121234567", field(profile, R.id.profile_edittext_tel).getText().toString());
		assertEquals("old@mail.example", field(profile, R.id.profile_edittext_email).getText().toString());

		// A ten-digit number and an email with no dot after the '@' both fail, and the stored
		// number keeps its old value.
		save(profile, "0912123456", "new@mail");
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_edittext_tel_error).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_edittext_email_error).getVisibility());
		assertEquals("09121234567", new UserPreferences(app()).getNumber());

		// A valid pair hides the errors, stores both values and raises the profile_do_save toast.
		save(profile, "09351234567", "new@mail.example");
		assertEquals(View.GONE, profile.findViewById(R.id.profile_edittext_tel_error).getVisibility());
		assertEquals(app().getString(R.string.profile_do_save), ShadowToast.getTextOfLatestToast());
		assertEquals("09351234567", new UserPreferences(app()).getNumber());
		assertEquals("new@mail.example", new UserPreferences(app()).getEmail());

		// Saving the same values again raises the profile_save_befor toast instead.
		save(profile, "09351234567", "new@mail.example");
		assertEquals(app().getString(R.string.profile_save_befor), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileChecksEachFieldOnItsOwn() throws Exception {
		// The screen is opened directly with no stored profile, so the stored number starts empty.
		UserProfileActivity profile = open(UserProfileActivity.class, new Intent());
		// number, email, and which of the two errors shows
		String[][] cases = { { "091212345678", "a@mail.example", "tel" }, { "19121234567", "a@mail.example", "tel" },
				{ "09121234567", "a@mail", "email" }, { "09121234567", "a mail.example", "email" }, { "", "", "tel email" } };
		// Twelve digits or a leading 1 fail the number, a missing dot or '@' fails the email, and
		// empty fields fail both. A bad number next to a good email shows only the number error.
		for (String[] c : cases) {
			save(profile, c[0], c[1]);
			assertEquals(c[0], c[2].contains("tel") ? View.VISIBLE : View.GONE, profile.findViewById(R.id.profile_edittext_tel_error).getVisibility());
			assertEquals(c[1], c[2].contains("email") ? View.VISIBLE : View.GONE, profile.findViewById(R.id.profile_edittext_email_error).getVisibility());
			// The number stays empty after every row, so a failed save writes nothing.
			assertEquals("", new UserPreferences(app()).getNumber());
		}
		// No toast appears at all, so failed saves only show the field errors.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	static EditText field(UserProfileActivity profile, int id) {
		return (EditText) profile.findViewById(id);
	}

	static void save(UserProfileActivity profile, String tel, String email) {
		field(profile, R.id.profile_edittext_tel).setText(tel);
		field(profile, R.id.profile_edittext_email).setText(email);
		profile.findViewById(R.id.profile_btn_save).performClick();
		idle();
	}
}

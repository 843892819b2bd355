/*
 * Robolectric tests that drag the front screen's credit slider through the validation screen to a
 * dialing intent, and that check how SimOperatorDetector turns the phone's IMSI and SIM serial
 * into an operator id. The first test runs through the shared helpers firstRun, drag, follow and
 * idle.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.activity.ValidationActivity;
import ir.galvetor.android.model.SimOperatorDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Checking credit, and the operator detection it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CheckCreditTest {

	@Test
	public void draggingTheCreditSliderPastHalfCallsTheSimsCreditCode() throws Exception {
		ActivityController<MainFrontActivity> controller = firstRun();
		controller.windowFocusChanged(true);
		MainFrontActivity front = controller.get();
		View slider = front.findViewById(R.id.main_front_swip_item);
		// The drag goes to three quarters of the track's width, so a 400 px layout gives 300 px,
		// well past half.
		drag(slider, front.findViewById(R.id.main_front_swip_layout).getWidth() * 3 / 4);

		ValidationActivity validation = follow(front);
		// The expected dial string below is checked with this radio button selected.
		assertTrue(((RadioButton) validation.findViewById(R.id.validation_radiobutton_mtn)).isChecked());
		validation.findViewById(R.id.validation_btn_run).performClick();
		idle();
		Intent call = shadowOf(validation).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// "%23" is the percent-encoded '#', so the dialed code ends in '#'.
		assertEquals("tel:*141*1%23", call.getDataString());
		assertTrue(validation.isFinishing());

		// A 40 px drag stays short of half on any track wider than 80 px, so nothing opens.
		drag(slider, 40);
		assertNull(shadowOf(front).getNextStartedActivity());
		drag(slider, front.findViewById(R.id.main_front_swip_layout).getWidth() * 3 / 4);
		validation = follow(front);
		// Back only finishes the validation screen and starts no call.
		validation.findViewById(R.id.validation_btn_back).performClick();
		assertTrue(validation.isFinishing());
		assertNull(shadowOf(validation).getNextStartedActivity());
	}

	@Test
	public void operatorComesFromTheImsiPrefixAndTheSimSerialOverridesIt() {
		// Each row holds an IMSI, a SIM serial and the expected id, and null means the phone
		// reports nothing. Rows five to eight show that a known serial prefix beats the IMSI. The
		// serial starting 899899 with an IMSI starting 43211 still gives 2, so an unknown serial
		// leaves the IMSI's answer. An unknown country prefix, or neither value, gives 0.
		String[][] cases = {
				{ "432435550000001", null, "1" }, { "432115550000001", null, "2" },
				{ "432325550000001", null, "3" }, { "432205550000001", null, "4" },
				{ "432435550000001", "8998115550000000001", "2" }, { "432115550000001", "8998205550000000001", "4" },
				{ null, "8998325550000000001", "3" }, { "432115550000001", "8998995550000000001", "2" },
				{ "310260000000000", "8901260000000000001", "0" }, { null, null, "0" } };
		for (String[] c : cases) {
			phone(c[0], c[1]);
			// The message names the pair so a failing row can be found, and a new detector reads
			// the phone state set just above.
			assertEquals(c[0] + "/" + c[1], Integer.parseInt(c[2]), new SimOperatorDetector(app()).getOperatorId());
		}
	}
}

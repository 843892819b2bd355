/*
 * Drives the operator services screen end to end: from a fresh first run the pattern button is
 * dragged to reach ServicesActivity, an operator and a service kind are picked by position in two
 * galleries, and one select button switches between the selection layout and the result layout.
 * The result list is checked for an empty case and for the direct and credit variants of one
 * operator. Its first row then opens ServiceItem, whose run button must ask before an ACTION_DIAL
 * intent carrying the service code is started.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.activity.ServiceItem;
import ir.galvetor.android.activity.ServicesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The operator services. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Test
	public void servicesListTheChosenOperatorsItemsAndRunOne() throws Exception {
		MainFrontActivity front = firstRun().get();
		// The test relies on this 200-pixel drag starting ServicesActivity, since follow's result
		// is taken as that type.
		drag(front.findViewById(R.id.main_front_btn_pattern), 200);
		ServicesActivity services = follow(front);
		Gallery operators = (Gallery) services.findViewById(R.id.services_select_operator_gallery);
		Gallery kinds = (Gallery) services.findViewById(R.id.services_select_service_gallery);
		ListView list = (ListView) services.findViewById(R.id.services_result_list);
		View select = services.findViewById(R.id.services_select_btn);
		View noResult = services.findViewById(R.id.services_result_noresult);

		// Taliya has no call service
		operators.setSelection(2);
		kinds.setSelection(0);
		// The gallery positions are settled before the click, so the screen reads the chosen
		// operator and kind rather than the initial ones.
		idle();
		select.performClick();
		assertEquals(View.VISIBLE, services.findViewById(R.id.services_result_layout).getVisibility());
		assertEquals(View.GONE, services.findViewById(R.id.services_select_layout).getVisibility());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, noResult.getVisibility());
		// A second click on the same button switches back to the selection layout, which the next
		// block needs in order to choose again.
		select.performClick();
		assertEquals(View.VISIBLE, services.findViewById(R.id.services_select_layout).getVisibility());

		// Irancell internet: direct, then credit, then direct again
		operators.setSelection(0);
		kinds.setSelection(1);
		idle();
		select.performClick();
		assertEquals("Internet packages", text(services.findViewById(R.id.services_result_pattern_title)));
		assertEquals(View.GONE, noResult.getVisibility());
		assertEquals(1, list.getCount());
		assertEquals("Irancell 1 GB internet", title(list, 0));
		// The credit and direct buttons swap the list contents without another select click;
		// switching back must restore the single direct item.
		services.findViewById(R.id.services_result_btn_operator_credit).performClick();
		assertEquals("Irancell postpaid 500 MB", title(list, 0));
		services.findViewById(R.id.services_result_btn_operator_direct).performClick();
		assertEquals(1, list.getCount());

		// A fresh row view for position 0 is passed with id 0, and the item screen must show that
		// row's data.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ServiceItem item = follow(services);
		assertEquals("Irancell 1 GB internet", text(item.findViewById(R.id.service_item_title)));
		assertEquals("*555*4*3#", text(item.findViewById(R.id.service_item_code)));
		// This item has no description, so the view is hidden rather than left empty.
		assertEquals(View.GONE, item.findViewById(R.id.service_item_description).getVisibility());
		assertEquals("10000 Toman", text(item.findViewById(R.id.service_item_price)));
		assertEquals("30 days", text(item.findViewById(R.id.service_item_timeout)));

		// Run does not dial at once: it opens an AlertDialog, and only its positive button starts
		// the dial intent.
		item.findViewById(R.id.service_item_btn_run).performClick();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Run this service? Its code will be dialled.", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent dial = shadowOf(item).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// In the tel URI the '#' of the code is percent-encoded as %23, so the intent's data
		// string differs from the code shown on screen.
		assertEquals("tel:*555*4*3%23", dial.getData().toString());
	}

	/**
	 * Builds a new row view for the position from the list's adapter, with no view to reuse, and
	 * reads its title.
	 */
	private static String title(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list).findViewById(R.id.listitem_service_title));
	}

	/**
	 * Casts to TextView, so passing any other kind of view throws ClassCastException.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}

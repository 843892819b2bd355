/*
 * Robolectric tests of the card screens and card tables. Each test starts from a fresh first run,
 * saves rows directly through the model classes with fixed values, and opens the card list by
 * dragging the front screen's button. The tests then check adapters, started intents, toasts,
 * dialog buttons and raw table rows. Deletes are checked as soft deletes: rows stay with
 * _isdeleted set, and adapters leave them out. Private helpers build the three kinds of card
 * record, wait for list reloads and read one key from every adapter item.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import ir.galvetor.android.activity.BoughCardActivity;
import ir.galvetor.android.activity.CardDetailActivity;
import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.activity.OtherCardActivity;
import ir.galvetor.android.activity.UseBoughtcardActivity;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.BoughtCard;
import ir.galvetor.android.model.DirectBoughtCard;
import ir.galvetor.android.model.FailedCardRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bought cards, card detail, adding another card, using a card; the card tables' rules. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	/**
	 * One fixed timestamp shared by every saved card, so date fields come out the same on every
	 * run.
	 */
	static final long DATE = 1700000000000L;

	@Test
	public void boughtCardsListsNewAndOldCardsAndActsOnThem() throws Exception {
		MainFrontActivity front = firstRun().get();
		AppDatabase db = new AppDatabase(front);
		// pin() returns the saved row id, which the use screen later receives as a string extra.
		long unused = pin(db, "1111", 1, false);
		pin(db, "2222", 1, true);
		direct(db, "D1");
		failed(db, "F1");

		BoughCardActivity cards = cardList(front);
		ListView fresh = (ListView) cards.findViewById(R.id.boughtcard_lv_newcard);
		ListView old = (ListView) cards.findViewById(R.id.boughtcard_lv_oldcard);
		// Unused pins fill the new list and used pins fill the old list; serials follow their
		// pins.
		assertEquals(asList("1111"), values(fresh.getAdapter(), "pin"));
		assertEquals(asList("2222"), values(old.getAdapter(), "pin"));
		assertEquals(asList("S1111"), values(fresh.getAdapter(), "serial"));
		assertEquals(asList("S2222"), values(old.getAdapter(), "serial"));

		// A tap on a new card opens the use screen for that card, while a long press on an old
		// card opens the detail screen.
		click(fresh, 0);
		Intent use = shadowOf(cards).getNextStartedActivity();
		assertEquals(UseBoughtcardActivity.class.getName(), use.getComponent().getClassName());
		assertEquals(String.valueOf(unused), use.getStringExtra("boughtcard_id"));
		longClick(old, 0);
		Intent detail = shadowOf(cards).getNextStartedActivity();
		assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
		// A pin card's detail is started with direct_card_detail set to 1.
		assertEquals(1, detail.getIntExtra("direct_card_detail", 0));

		// The old button shows the old list's container and hides the new one.
		cards.findViewById(R.id.boughtcard_activity_btn_old).performClick();
		assertEquals(View.VISIBLE, cards.findViewById(R.id.boughtcard_activity_main_ll_old).getVisibility());
		assertEquals(View.GONE, cards.findViewById(R.id.boughtcard_activity_main_ll_new).getVisibility());
		// the used pin back to the new cards
		click(old, 0);
		// On a used pin, the dialog's negative button moves the card back; reloadAfter returns
		// once the list adapter has been replaced.
		reloadAfter(cards, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("The card was moved back to the new cards.", ShadowToast.getTextOfLatestToast());
		// The moved card 2222 comes first, ahead of 1111, which was saved before it; the old list
		// is left empty.
		assertEquals(asList("2222", "1111"), values(fresh.getAdapter(), "pin"));
		assertEquals(0, old.getAdapter().getCount());

		// delete the direct card
		cards.findViewById(R.id.boughtcard_old_btn_direct).performClick();
		// The direct tab reuses the same old list view and lists direct cards by payment id.
		assertEquals(asList("D1"), values(old.getAdapter(), "paymentid"));
		click(old, 0);
		// On a direct card, the dialog's positive button deletes it.
		reloadAfter(cards, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
		// Pressing the tab again reloads it, now empty.
		cards.findViewById(R.id.boughtcard_old_btn_direct).performClick();
		assertEquals(0, old.getAdapter().getCount());

		// delete all of the failed tab
		cards.findViewById(R.id.boughtcard_old_btn_failed).performClick();
		assertEquals(asList("F1"), values(old.getAdapter(), "serial"));
		cards.findViewById(R.id.boughtcard_old_btn_delete_all).performClick();
		// Delete all first shows a confirm dialog; idling lets it appear before its button is
		// taken.
		idle();
		reloadAfter(cards, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		cards.findViewById(R.id.boughtcard_old_btn_failed).performClick();
		assertEquals(0, old.getAdapter().getCount());
		// The failed row is still in the table with _isdeleted 1, so the delete was soft.
		assertEquals("1|1", rows("select count(*), sum(_isdeleted) from eways_failedcards"));

		cards.findViewById(R.id.boughtcard_activity_btn_addnew).performClick();
		assertEquals(OtherCardActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
		// A leftward drag of 100 px on the back button finishes the screen.
		drag(cards.findViewById(R.id.boughtcard_btn_back), -100);
		assertTrue(cards.isFinishing());
	}

	@Test
	public void cardDetailShowsTheFieldsOfEachCardType() throws Exception {
		MainFrontActivity front = firstRun().get();
		AppDatabase db = new AppDatabase(front);
		pin(db, "1111", 1, false);
		direct(db, "D1");
		failed(db, "F1");
		BoughCardActivity cards = cardList(front);
		ListView old = (ListView) cards.findViewById(R.id.boughtcard_lv_oldcard);

		longClick((ListView) cards.findViewById(R.id.boughtcard_lv_newcard), 0);
		Activity pin = follow(cards);
		assertEquals("1111", shown(pin, R.id.card_detail_pin_value));
		assertEquals("S1111", shown(pin, R.id.card_detail_serial_value));
		assertEquals("P1111", shown(pin, R.id.card_detail_paymentid_value));
		// The charge type is shown as saved, and pin cards hide the price row.
		assertEquals("Irancell 5000 toman", shown(pin, R.id.card_detail_chargetype_value));
		assertEquals(View.GONE, pin.findViewById(R.id.card_detail_price_ll).getVisibility());
		// Only the start of the formatted date is compared; the failure message shows the actual
		// text.
		assertTrue(shown(pin, R.id.card_detail_date_value), shown(pin, R.id.card_detail_date_value).startsWith("1402/08/"));

		cards.findViewById(R.id.boughtcard_old_btn_direct).performClick();
		longClick(old, 0);
		Activity direct = follow(cards);
		// Direct cards have no pin or serial, so those rows are hidden, while price, mobile and
		// payment id are shown.
		assertEquals(View.GONE, direct.findViewById(R.id.card_detail_pin_ll).getVisibility());
		assertEquals(View.GONE, direct.findViewById(R.id.card_detail_serial_ll).getVisibility());
		assertEquals("5000 Rial", shown(direct, R.id.card_detail_price_value));
		assertEquals("09121234567", shown(direct, R.id.card_detail_mobile_value));
		assertEquals("D1", shown(direct, R.id.card_detail_paymentid_value));
		assertTrue(shown(direct, R.id.card_detail_date_value).startsWith("1402/08/"));

		cards.findViewById(R.id.boughtcard_old_btn_failed).performClick();
		longClick(old, 0);
		Activity failed = follow(cards);
		assertEquals(View.GONE, failed.findViewById(R.id.card_detail_pin_ll).getVisibility());
		assertEquals("F1", shown(failed, R.id.card_detail_paymentid_value));
		// A failed card shows its saved message and mobile number.
		assertEquals("not paid", shown(failed, R.id.card_detail_message_value));
		assertEquals("09121234567", shown(failed, R.id.card_detail_mobile_value));
	}

	@Test
	public void addNewSavesACardOfTheChosenType() throws Exception {
		MainFrontActivity front = firstRun().get();
		BoughCardActivity cards = cardList(front);
		cards.findViewById(R.id.boughtcard_activity_btn_addnew).performClick();
		OtherCardActivity other = follow(cards);

		// Add with nothing filled in shows the type error; once a type is chosen, the pin error
		// shows instead.
		other.findViewById(R.id.othercard_activity_btn_add).performClick();
		assertEquals(View.VISIBLE, other.findViewById(R.id.othercard_activity_error_type).getVisibility());
		other.findViewById(R.id.othercard_activity_btn_type).performClick();
		ListView types = (ListView) other.findViewById(R.id.cardlist_lv);
		// The position is looked up by title, so the test does not depend on the order of the
		// list.
		int rmci = values(types.getAdapter(), "title").indexOf("Hamrah-e Aval 5000 toman");
		click(types, rmci);
		assertEquals("Hamrah-e Aval 5000 toman", shown(other, R.id.othercard_activity_text_type));
		other.findViewById(R.id.othercard_activity_btn_add).performClick();
		assertEquals(View.GONE, other.findViewById(R.id.othercard_activity_error_type).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.othercard_activity_error_pin).getVisibility());
		((EditText) other.findViewById(R.id.othercard_activity_et_pin)).setText("98765");
		((EditText) other.findViewById(R.id.othercard_activity_et_serial)).setText("555");
		other.findViewById(R.id.othercard_activity_btn_add).performClick();

		assertTrue(other.isFinishing());
		// The saved row: the operator id 2 comes from the chosen type, hand-added cards get a
		// fixed message, and the card starts unused and not deleted.
		assertEquals("98765|555|Hamrah-e Aval 5000 toman|2|Added by hand|0|0",
				rows("select _pin, _serial, _shargetype, _operatorId, _message, _isused, _isdeleted from eways_boughtcards"));
	}

	@Test
	public void useCardDialsTheUssdGiftsOrMarksItUsed() throws Exception {
		MainFrontActivity front = firstRun().get();
		AppDatabase db = new AppDatabase(front);
		// The operator-2 card is saved first, but the tap on position 0 below opens pin 1111, as
		// the later row check shows.
		long mci = pin(db, "3333", 2, false);
		pin(db, "1111", 1, false);
		BoughCardActivity cards = cardList(front);
		click((ListView) cards.findViewById(R.id.boughtcard_lv_newcard), 0);
		UseBoughtcardActivity use = follow(cards);

		use.findViewById(R.id.useboughtcard_btn_chargenow).performClick();
		ListView ussds = (ListView) use.findViewById(R.id.useboughtcard_activity_lv);
		assertEquals(View.VISIBLE, ussds.getVisibility());
		// An operator-1 card offers two USSD codes, and the second is dialled.
		assertEquals(asList("*141*", "*144*"), values(ussds.getAdapter(), "code"));
		click(ussds, 1);
		Intent call = shadowOf(use).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialled URI is the code, then the pin, then # encoded as %23.
		assertEquals("tel:*144*1111%23", call.getData().toString());
		// Confirming the dialog after the call marks the card used and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(use.isFinishing());
		assertEquals("The card was marked as used.", ShadowToast.getTextOfLatestToast());
		// After the second code was chosen, _usedFor holds 2.
		assertEquals("1111|1|2", rows("select _pin, _isused, _usedFor from eways_boughtcards where _pin='1111'"));

		// a gift answered "Not yet", then a USSD item: the card is used for that item
		use = open(UseBoughtcardActivity.class, new Intent().putExtra("boughtcard_id", String.valueOf(mci)));
		use.findViewById(R.id.useboughtcard_do_gift).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(use).getNextStartedActivity(); // the gift's SMS
		ussds = (ListView) use.findViewById(R.id.useboughtcard_activity_lv);
		// An operator-2 card has one code, and the # inside it is encoded as well.
		assertEquals(asList("*140*#"), values(ussds.getAdapter(), "code"));
		click(ussds, 0);
		assertEquals("tel:*140*%233333%23", shadowOf(use).getNextStartedActivity().getData().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// That code stores _usedFor 3; the gift answered Not yet left no mark.
		assertEquals("1|3", rows("select _isused, _usedFor from eways_boughtcards where _pin='3333'"));

		use = open(UseBoughtcardActivity.class, new Intent().putExtra("boughtcard_id", String.valueOf(mci)));
		use.findViewById(R.id.useboughtcard_btn_gift).performClick();
		assertEquals(View.VISIBLE, use.findViewById(R.id.useboughtcard_ll_gift).getVisibility());
		use.findViewById(R.id.useboughtcard_do_gift).performClick();
		Intent sms = shadowOf(use).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The gift SMS has no recipient; its body carries the pin.
		assertEquals("smsto:", sms.getData().toString());
		assertEquals("You have received a phone charge card as a gift.\r\n PIN:3333", sms.getStringExtra("sms_body"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A confirmed gift stores _usedFor 100.
		assertEquals("1|100", rows("select _isused, _usedFor from eways_boughtcards where _pin='3333'"));

		long another = pin(db, "4444", 4, false);
		use = open(UseBoughtcardActivity.class, new Intent().putExtra("boughtcard_id", String.valueOf(another)));
		// Marking a card used by hand stores _usedFor 200 and finishes the screen.
		use.findViewById(R.id.useboughtcard_btn_isused).performClick();
		use.findViewById(R.id.useboughtcard_do_isused).performClick();
		assertTrue(use.isFinishing());
		assertEquals("1|200", rows("select _isused, _usedFor from eways_boughtcards where _pin='4444'"));
	}

	@Test
	public void softDeletesKeepTheRowsAndTheListsFilterUsedAndDeleted() throws Exception {
		MainFrontActivity front = firstRun().get();
		AppDatabase db = new AppDatabase(front);
		pin(db, "1", 1, false);
		long used = pin(db, "2", 1, true);
		pin(db, "3", 2, true);
		BoughtCard.markDeleted(db, String.valueOf(used));
		// An id with no matching row changes nothing and does not throw.
		BoughtCard.markDeleted(db, "999");
		assertEquals(asList("1"), values(BoughtCard.createUnusedAdapter(front), "pin"));
		assertEquals(asList("3"), values(BoughtCard.createUsedAdapter(front), "pin"));
		// markUsedDeleted hides every used card at once and leaves unused cards listed.
		BoughtCard.markUsedDeleted(db);
		assertEquals(asList("1"), values(BoughtCard.createUnusedAdapter(front), "pin"));
		assertEquals(0, BoughtCard.createUsedAdapter(front).getCount());
		// All three rows remain, and two of them carry _isdeleted.
		assertEquals("3|2", rows("select count(*), sum(_isdeleted) from eways_boughtcards"));

		direct(db, "D1");
		direct(db, "D2");
		// The ctrl value of the first listed direct card identifies it for deletion; D2, saved
		// last, is listed first and is the one removed.
		DirectBoughtCard.markDeleted(db, values(DirectBoughtCard.createAdapter(front), "ctrl").get(0));
		assertEquals(asList("D1"), values(DirectBoughtCard.createAdapter(front), "paymentid"));
		DirectBoughtCard.markAllDeleted(db);
		assertEquals(0, DirectBoughtCard.createAdapter(front).getCount());
		assertEquals("2|2", rows("select count(*), sum(_isdeleted) from eways_boughtcards_direct"));

		long f1 = failed(db, "F1");
		failed(db, "F2");
		// deleteById also only sets the flag, as the count below shows.
		FailedCardRecord.deleteById(db, String.valueOf(f1));
		assertEquals(asList("F2"), values(FailedCardRecord.createAdapter(front), "serial"));
		FailedCardRecord.markAllDeleted(db);
		assertEquals(0, FailedCardRecord.createAdapter(front).getCount());
		assertEquals("2|2", rows("select count(*), sum(_isdeleted) from eways_failedcards"));
	}

	/**
	 * Saves a pin card whose serial and payment id derive from the pin, so pin 1111 gives S1111
	 * and P1111; returns the new row id.
	 */
	private static long pin(AppDatabase db, String pin, int operator, boolean used) {
		BoughtCard card = new BoughtCard();
		card.setPin(pin);
		card.setSerial("S" + pin);
		card.setChargeType("Irancell 5000 toman");
		card.setOperatorId(operator);
		card.setPrice(5000);
		card.setPaymentId("P" + pin);
		card.setMobile("09351234567");
		card.setMessage("paid");
		card.setDate(DATE);
		card.setUsed(used);
		return card.save(db);
	}

	/**
	 * Saves a direct card with a fixed number, operator 5 and the given payment id.
	 */
	private static void direct(AppDatabase db, String paymentId) {
		DirectBoughtCard card = new DirectBoughtCard();
		card.setNumber("09121234567");
		card.setChargeType("Hamrah-e Aval direct 5000 toman");
		card.setPaymentId(paymentId);
		card.setOperatorId(5);
		card.setMessage("paid");
		card.setPrice(5000);
		card.setDate(DATE);
		card.save(db);
	}

	/**
	 * Saves a failed card with the given payment id and returns its row id.
	 */
	private static long failed(AppDatabase db, String paymentId) {
		FailedCardRecord card = new FailedCardRecord();
		card.setMobile("09121234567");
		card.setChargeType("Irancell 2000 toman");
		card.setPaymentId(paymentId);
		card.setOperatorId(1);
		card.setMessage("not paid");
		card.setPrice(2000);
		card.setDate(DATE);
		return card.save(db);
	}

	/** The front's card-list button swiped, and the lists loaded. */
	private static BoughCardActivity cardList(MainFrontActivity front) throws Exception {
		// A rightward drag of 200 px on the card-list button starts the list screen.
		drag(front.findViewById(R.id.main_front_btn_cardlist), 200);
		final BoughCardActivity cards = follow(front);
		// The lists load asynchronously, so the helper waits until the new list has an adapter.
		await(() -> ((ListView) cards.findViewById(R.id.boughtcard_lv_newcard)).getAdapter() != null);
		return cards;
	}

	/** Clicks a dialog button that reloads the lists, and waits for the reload. */
	private static void reloadAfter(BoughCardActivity cards, View button) throws Exception {
		final ListView fresh = (ListView) cards.findViewById(R.id.boughtcard_lv_newcard);
		// A reload sets a new adapter object, so a changed reference shows that the reload has
		// happened.
		final ListAdapter before = fresh.getAdapter();
		button.performClick();
		await(() -> fresh.getAdapter() != before);
	}

	private static void click(ListView list, int position) {
		// The item view is built through the adapter, because no layout pass has created one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** A long press, which the list must consume so that no item click follows it. */
	private static void longClick(ListView list, int position) {
		// The listener must return true to consume the press.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position));
		idle();
	}

	private static List<String> values(ListAdapter adapter, String key) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			values.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get(key)));
		return values;
	}

}

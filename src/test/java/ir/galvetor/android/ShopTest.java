/*
 * Tests the shop menu, the four operator shops, the confirm screen and quick charge. Each test
 * starts from a first run, then either drags the menu buttons to reach a shop or opens a shop or
 * the confirm screen directly. Purchases go through buy, which drags a shop's slider and returns
 * the seven-field array the confirm screen receives, or null when validation stops it. The helpers
 * find views by building resource id names from a shop key, so BUTTONS, KEYS and the layout id
 * names must stay in step. The latest AlertDialog is read through message and answered through
 * answer.
 */
package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.activity.ShopActivity;
import ir.galvetor.android.activity.ShopConfirmActivity;
import ir.galvetor.android.activity.ShopIrancellActivity;
import ir.galvetor.android.activity.ShopMCIActivity;
import ir.galvetor.android.activity.ShopRightelActivity;
import ir.galvetor.android.activity.ShopTaliyaActivity;
import ir.galvetor.android.activity.WebViewActivity;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.Bank;
import ir.galvetor.android.model.CidRecord;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The shop menu and its shake update, the four shops, the confirm screen, quick charge. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/**
	 * A valid email used throughout; the validation test shows that the same text without a dot
	 * after the @ is rejected.
	 */
	static final String MAIL = "user@mail.example";
	/**
	 * A ready order in the shape the shops send: type, operator, price id, count, email, number
	 * and bank. The confirm test reads operator 4 as Rightel, price id 17 as 5,000 and count 3.
	 */
	static final String[] PIN = { "1", "4", "17", "3", MAIL, "09121234567", "1" };

	/**
	 * Indexed in step with KEYS: entry i opens the shop whose views are named with KEYS[i].
	 */
	static final int[] BUTTONS = { R.id.shop_irancell_btn, R.id.shop_hamrahaval_btn, R.id.shop_talia_btn, R.id.shop_rightel_btn };
	static final String[] KEYS = { "irancell", "mci", "taliya", "rightel" };

	/**
	 * Kept in a field so the quick charge test can drag the front screen's slider after other
	 * screens have been opened.
	 */
	ActivityController<MainFrontActivity> front;

	/**
	 * Every test starts from a first run whose front window has focus and whose pending work has
	 * run.
	 */
	@Before
	public void install() throws Exception {
		front = firstRun();
		front.windowFocusChanged(true);
		idle();
		// dialogShowing is static, so it outlives a single test; it is reset to false before each
		// one so an earlier test cannot leave it set.
		setStatic(ShopActivity.class, "dialogShowing", false);
	}

	@Test
	public void shopMenuOpensTheShopsAndAShakeUpdatesPricesAndBanks() throws Exception {
		drag(front.get().findViewById(R.id.main_front_btn_shop), 60);
		ShopActivity shop = follow(front.get());
		// In BUTTONS order, so each drag must start the shop at the same index.
		Class<?>[] shops = { ShopIrancellActivity.class, ShopMCIActivity.class, ShopTaliyaActivity.class, ShopRightelActivity.class };
		for (int i = 0; i < 4; i++) {
			drag(shop.findViewById(BUTTONS[i]), 60);
			assertEquals(shops[i].getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		}

		// The shake asks to update; yes leads to the update message and a second yes starts the
		// update, whose result dialog comes later, hence await.
		shake();
		assertEquals(text(R.string.update_services_msg), answer(text(R.string.shop_activity_update_confirm)));
		answer(text(R.string.update_services_msg));
		await(() -> text(R.string.update_data_available).equals(message()));
		// The stored versions and the rows prove the import: cid version 3, bank version 1, cid 27
		// at its new price, cid 11 removed and the bank at index 2 renamed.
		SharedPreferences prefs = app().getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
		assertEquals(3, prefs.getInt("ver_xml_cid", 0));
		assertEquals(1, prefs.getInt("ver_xml_bank", 0));
		AppDatabase db = new AppDatabase(app());
		assertEquals("50000", CidRecord.findById(db, "27").getPrice());
		assertNull(CidRecord.findById(db, "11"));
		assertEquals("Bank Tejarat", Bank.loadAll(db).get(2).getName());
		answer(text(R.string.update_data_available));

		// With no active network the same confirm question is followed by the no-internet alert.
		// The clock is moved on a second before each later shake.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shake();
		assertEquals(text(R.string.alert_internet_not_available), answer(text(R.string.shop_activity_update_confirm)));
		// a dialog closed with the back key lets the next shake ask again
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shake();
		assertEquals(text(R.string.shop_activity_update_confirm), message());

		// A leftward drag of the back button finishes the shop menu.
		drag(shop.findViewById(R.id.shop_back_btn), -60);
		assertTrue(shop.isFinishing());
	}

	@Test
	public void pinPurchaseInEachShopSendsTheSevenFields() throws Exception {
		// Expected price tags for each shop in BUTTONS order; the third shop has only four.
		String[][] prices = { { "1", "2", "3", "4", "5" }, { "6", "7", "8", "9", "10" }, { "11", "12", "13", "14" }, { "15", "16", "17", "18", "19" } };
		ShopActivity menu = open(ShopActivity.class, new Intent());
		for (int op = 0; op < 4; op++) {
			drag(menu.findViewById(BUTTONS[op]), 60);
			Activity shop = follow(menu);
			String key = KEYS[op];
			// Every shop lists its price tags, 10 count choices and 12 banks, and each bank entry
			// is a layout whose first child is an image.
			assertArrayEquals(prices[op], tags(gallery(shop, key, "price")));
			assertEquals(10, gallery(shop, key, "number").getCount());
			Gallery banks = gallery(shop, key, "bank");
			assertEquals(12, banks.getCount());
			assertTrue(((LinearLayout) banks.getSelectedView()).getChildAt(0) instanceof ImageView);

			// A ten-digit number and an email without a dot after the @ both fail, so buy returns
			// null and both error views show at the same time.
			type(shop, key, "tel", "0912123456");
			type(shop, key, "email", "user@mail");
			assertNull(buy(shop, key));
			assertEquals(View.VISIBLE, view(shop, key, "edittext_tel_error").getVisibility());
			assertEquals(View.VISIBLE, view(shop, key, "edittext_email_error").getVisibility());

			// Price position 1 and count position 2 are sent as prices[op][1] and count "3", so
			// the sent count is the position plus one.
			gallery(shop, key, "price").setSelection(1);
			gallery(shop, key, "number").setSelection(2);
			idle();
			type(shop, key, "tel", "09121234567");
			type(shop, key, "email", MAIL);
			// With the bank gallery untouched, the first shop sends bank "0" and the other three
			// send "1".
			String bank = op == 0 ? "0" : "1";
			// Type "1" and operator op+1 lead the array; the email, number and bank follow the
			// price and count.
			assertArrayEquals(new String[] { "1", "" + (op + 1), prices[op][1], "3", MAIL, "09121234567", bank }, buy(shop, key));
		}
	}

	@Test
	public void shopsKeepTheFormThroughFocusChangesAndBuyNothingAfterACancelledDrag() throws Exception {
		ShopActivity menu = open(ShopActivity.class, new Intent());
		for (int op = 0; op < 4; op++) {
			drag(menu.findViewById(BUTTONS[op]), 60);
			Activity shop = follow(menu);
			String key = KEYS[op];
			type(shop, key, "tel", "09121234567");
			type(shop, key, "email", MAIL);
			gallery(shop, key, "bank").setSelection(2);
			// Losing and regaining window focus must keep the typed number and the chosen bank
			// position.
			shop.onWindowFocusChanged(false);
			shop.onWindowFocusChanged(true);
			idle();
			assertEquals(key, "09121234567", ((EditText) view(shop, key, "edittext_tel")).getText().toString());
			assertEquals(key, 2, gallery(shop, key, "bank").getSelectedItemPosition());

			// the scroll view takes over a drag past half; a tap after it buys nothing
			View knob = view(shop, key, "swipe_item");
			// Three quarters of the track is the same distance buy drags, so only the cancel that
			// follows keeps this gesture from buying.
			int far = view(shop, key, "swipe_layout").getWidth() * 3 / 4;
			long t = SystemClock.uptimeMillis();
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 10 + far, 10, 0));
			// ACTION_CANCEL is what a parent sends after taking over a gesture, and it must end
			// the drag without a purchase.
			knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_CANCEL, 10 + far, 10, 0));
			// A drag of zero length afterwards acts as a tap, and it must not start the confirm
			// screen either.
			drag(knob, 0);
			assertNull(key, shadowOf(shop).getNextStartedActivity());
		}
	}

	@Test
	public void directPurchaseFollowsEachOperatorsRules() throws Exception {
		Activity irancell = open(ShopIrancellActivity.class, new Intent());
		// Switching to direct purchase fills the number field with the operator's prefix.
		click(irancell, "irancell", "btn_buy_direct");
		assertEquals("093", ((EditText) view(irancell, "irancell", "edittext_tel")).getText().toString());
		choose(gallery(irancell, "irancell", "type"), "42");
		type(irancell, "irancell", "tel", "09351234567");
		type(irancell, "irancell", "email", MAIL);
		// The typed amount 1500 is sent as 15000, with a zero appended, in the count slot.
		type(irancell, "irancell", "price", "1500");
		// Direct orders send type "2", with the chosen type tag "42" in the price slot.
		assertArrayEquals(new String[] { "2", "1", "42", "15000", MAIL, "09351234567", "0" }, buy(irancell, "irancell"));

		Activity mci = open(ShopMCIActivity.class, new Intent());
		click(mci, "mci", "btn_buy_direct");
		// MCI direct purchase picks from fixed amounts in a gallery, and with no number or email
		// typed yet buying fails.
		assertArrayEquals(new String[] { "20", "21", "22", "23" }, tags(gallery(mci, "mci", "price")));
		assertNull(buy(mci, "mci"));
		type(mci, "mci", "tel", "09121234567");
		type(mci, "mci", "email", MAIL);
		// With a fixed amount the count slot is "1", and bank "1" is sent, unlike Irancell's "0".
		assertArrayEquals(new String[] { "2", "2", "20", "1", MAIL, "09121234567", "1" }, buy(mci, "mci"));

		Activity taliya = open(ShopTaliyaActivity.class, new Intent());
		click(taliya, "taliya", "btn_buy_direct");
		// The Taliya direct form starts with its own four-digit prefix.
		assertEquals("0932", ((EditText) view(taliya, "taliya", "edittext_tel")).getText().toString());
		assertArrayEquals(new String[] { "24", "25", "26" }, tags(gallery(taliya, "taliya", "price")));
		type(taliya, "taliya", "tel", "09321234567");
		type(taliya, "taliya", "email", MAIL);
		assertArrayEquals(new String[] { "2", "3", "24", "1", MAIL, "09321234567", "1" }, buy(taliya, "taliya"));
	}

	@Test
	public void shopsCheckNumberEmailAmountAndPrefix() throws Exception {
		Activity rightel = open(ShopRightelActivity.class, new Intent());
		type(rightel, "rightel", "email", MAIL);
		// Too short, too long, and not starting with 0: each fails the number check alone, while
		// the valid email keeps its error hidden.
		for (String bad : new String[] { "0912123456", "091212345678", "19121234567" }) {
			type(rightel, "rightel", "tel", bad);
			assertNull(bad, buy(rightel, "rightel"));
			assertEquals(View.VISIBLE, view(rightel, "rightel", "edittext_tel_error").getVisibility());
			assertEquals(View.GONE, view(rightel, "rightel", "edittext_email_error").getVisibility());
		}
		type(rightel, "rightel", "tel", "09901234567");
		// Empty, without a dot after the @, and without an @: each fails the email check alone.
		for (String bad : new String[] { "", "user@mail", "user mail.example" }) {
			type(rightel, "rightel", "email", bad);
			assertNull(bad, buy(rightel, "rightel"));
			assertEquals(View.VISIBLE, view(rightel, "rightel", "edittext_email_error").getVisibility());
			assertEquals(View.GONE, view(rightel, "rightel", "edittext_tel_error").getVisibility());
		}

		Activity irancell = open(ShopIrancellActivity.class, new Intent());
		click(irancell, "irancell", "btn_buy_direct");
		type(irancell, "irancell", "email", MAIL);
		choose(gallery(irancell, "irancell", "type"), "42");
		type(irancell, "irancell", "tel", "09351234567");
		// The amount must lie between 500 and 200000 inclusive, so 499, 200001 and an empty field
		// fail; both bounds pass and are sent with a zero appended.
		for (String amount : new String[] { "499", "200001", "" }) {
			type(irancell, "irancell", "price", amount);
			assertNull(amount, buy(irancell, "irancell"));
			assertEquals(View.VISIBLE, view(irancell, "irancell", "edittext_price_error").getVisibility());
		}
		for (String amount : new String[] { "500", "200000" }) {
			type(irancell, "irancell", "price", amount);
			assertEquals(amount + "0", buy(irancell, "irancell")[3]);
		}
		// type 43 takes a 094 number, the others a 093 number; a wrong one is reset to the prefix
		type(irancell, "irancell", "tel", "09401234567");
		// Under type 42 a 094 number is refused and the field is reset to 093.
		assertNull(buy(irancell, "irancell"));
		assertEquals("093", ((EditText) view(irancell, "irancell", "edittext_tel")).getText().toString());
		choose(gallery(irancell, "irancell", "type"), "43");
		type(irancell, "irancell", "tel", "09351234567");
		assertNull(buy(irancell, "irancell"));
		assertEquals("094", ((EditText) view(irancell, "irancell", "edittext_tel")).getText().toString());
		type(irancell, "irancell", "tel", "09401234567");
		assertEquals("43", buy(irancell, "irancell")[2]);

		Activity mci = open(ShopMCIActivity.class, new Intent());
		click(mci, "mci", "btn_buy_direct");
		type(mci, "mci", "email", MAIL);
		type(mci, "mci", "tel", "09351234567");
		// MCI and Taliya both refuse a 093 number, and Taliya also shows its number error.
		assertNull(buy(mci, "mci"));
		Activity taliya = open(ShopTaliyaActivity.class, new Intent());
		click(taliya, "taliya", "btn_buy_direct");
		type(taliya, "taliya", "email", MAIL);
		type(taliya, "taliya", "tel", "09351234567");
		assertNull(buy(taliya, "taliya"));
		assertEquals(View.VISIBLE, view(taliya, "taliya", "edittext_tel_error").getVisibility());
	}

	@Test
	public void confirmShowsTheOrderSavesQuickChargeAndProfileThenPays() throws Exception {
		ShopConfirmActivity confirm = open(ShopConfirmActivity.class, new Intent().putExtra("shop_confirm_data", PIN));
		// Decoding PIN: pin type, operator 4 as Rightel, price 5,000 and count 3. The total of
		// 150,000 is 5,000 times 3, then times ten.
		assertEquals(text(R.string.shop_confirm_type_pin), shown(confirm, R.id.shop_confirm_type_value));
		assertEquals(text(R.string.provider_name_rightel), shown(confirm, R.id.shop_confirm_provider_value));
		assertEquals("5,000", shown(confirm, R.id.shop_confirm_price));
		assertEquals("3", shown(confirm, R.id.shop_confirm_number_value));
		assertEquals("150,000", shown(confirm, R.id.shop_confirm_overprice_value));
		assertEquals(MAIL, shown(confirm, R.id.shop_confirm_email));
		assertEquals("09121234567", shown(confirm, R.id.shop_confirm_tel));

		// Ticks quick charge. Going offline before OK shows the no-internet alert and must store
		// nothing, so quickChargelenght stays 0.
		confirm.findViewById(R.id.shop_confirm_quick_checkbox).performClick();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		confirm.findViewById(R.id.shop_confirm_btn_ok).performClick();
		idle();
		assertEquals(text(R.string.alert_internet_not_available), message());
		SharedPreferences prefs = app().getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
		assertEquals(0, prefs.getInt("quickChargelenght", 0));

		// Back online, OK stores all seven fields as qcharge0 to qcharge6 with the count 7, and
		// the number and email as profile values.
		shadowOf(cm).setActiveNetworkInfo(online);
		confirm.findViewById(R.id.shop_confirm_btn_ok).performClick();
		idle();
		assertEquals(7, prefs.getInt("quickChargelenght", 0));
		for (int i = 0; i < 7; i++)
			assertEquals(PIN[i], prefs.getString("qcharge" + i, null));
		assertEquals("09121234567", prefs.getString("number_user", ""));
		assertEquals(MAIL, prefs.getString("email_user", ""));
		// Payment waits until the data_save_for_profile dialog is answered.
		assertNull(shadowOf(confirm).getNextStartedActivity());
		answer(text(R.string.data_save_for_profile));
		Intent pay = shadowOf(confirm).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), pay.getComponent().getClassName());
		// The payment screen gets five fields: count, price id, email, number and bank, taken from
		// order indices 3, 2, 4, 5 and 6.
		assertArrayEquals(new String[] { "3", "17", MAIL, "09121234567", "1" }, pay.getStringArrayExtra("payment_data"));

		// A second OK, with quick charge and profile already stored, opens payment with no dialog
		// answered first.
		confirm.findViewById(R.id.shop_confirm_btn_ok).performClick();
		idle();
		assertEquals(WebViewActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		// Support dials a fixed number, and edit only finishes the screen so the shop form can be
		// changed.
		confirm.findViewById(R.id.shop_confirm_btn_support).performClick();
		assertEquals("tel:02100000000", shadowOf(confirm).getNextStartedActivity().getDataString());
		confirm.findViewById(R.id.shop_confirm_btn_edit).performClick();
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void confirmTotalIsInRialsWithSeparators() throws Exception {
		// Each order is type, operator, price id and a count or amount; the totals are grouped by
		// commas every three digits.
		String[][] orders = { { "1", "1", "5", "10" }, { "1", "2", "6", "1" }, { "2", "1", "42", "2000000" }, { "2", "2", "22", "1" },
				{ "2", "3", "25", "1" } };
		// The direct Irancell amount 2000000 is shown unchanged as 2,000,000.
		String[] totals = { "2,000,000", "10,000", "2,000,000", "50,000", "50,000" };
		for (int i = 0; i < orders.length; i++) {
			String[] o = orders[i];
			ShopConfirmActivity confirm = open(ShopConfirmActivity.class,
					new Intent().putExtra("shop_confirm_data", new String[] { o[0], o[1], o[2], o[3], MAIL, "09121234567", "0" }));
			assertEquals(totals[i], shown(confirm, R.id.shop_confirm_overprice_value));
		}
	}

	@Test
	public void quickChargeOpensTheSavedOrder() throws Exception {
		// Before any quick charge is saved, a full-width drag of the front slider only shows the
		// quickcharge_notconfirm toast and starts nothing.
		View frontItem = front.get().findViewById(R.id.main_front_swip_shop_item);
		int width = front.get().findViewById(R.id.main_front_swip_layout).getWidth();
		drag(frontItem, width);
		assertEquals(text(R.string.quickcharge_notconfirm), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(front.get()).getNextStartedActivity());

		// Saving PIN as quick charge through the confirm screen, with the network on as installed,
		// enables the slider.
		ShopConfirmActivity confirm = open(ShopConfirmActivity.class, new Intent().putExtra("shop_confirm_data", PIN));
		confirm.findViewById(R.id.shop_confirm_quick_checkbox).performClick();
		confirm.findViewById(R.id.shop_confirm_btn_ok).performClick();
		idle();

		// A third of the width is too short to act; the full width opens confirm with the saved
		// order and the is_quich_charge flag.
		drag(frontItem, width / 3);
		assertNull(shadowOf(front.get()).getNextStartedActivity());
		drag(frontItem, width);
		Intent quick = shadowOf(front.get()).getNextStartedActivity();
		assertArrayEquals(PIN, quick.getStringArrayExtra("shop_confirm_data"));
		assertTrue(quick.getBooleanExtra("is_quich_charge", false));

		// The shop menu's slider does the same, and in quick-charge mode the confirm screen hides
		// the row with the save checkbox.
		ShopActivity shop = open(ShopActivity.class, new Intent());
		drag(shop.findViewById(R.id.shope_swipe_item), shop.findViewById(R.id.shope_swipe_layout).getWidth());
		ShopConfirmActivity again = follow(shop);
		assertTrue(again.getIntent().getBooleanExtra("is_quich_charge", false));
		assertArrayEquals(PIN, again.getIntent().getStringArrayExtra("shop_confirm_data"));
		assertEquals(View.GONE, again.findViewById(R.id.shop_confirm_checkbox_ll).getVisibility());
	}

	/**
	 * Sends one accelerometer event with 20 on each axis to every registered listener, then runs
	 * pending work so a resulting dialog is shown.
	 */
	static void shake() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 20, 20, 20 }).build());
		idle();
	}

	static String text(int id) {
		return app().getString(id);
	}

	/**
	 * Null when no dialog has been made or the latest one is no longer showing, so a dismissed
	 * dialog reads as no dialog.
	 */
	static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Answers yes to the shown dialog, which must ask the given question, and returns the next one. */
	static String answer(String question) throws Exception {
		assertEquals(question, message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Null when the yes answer leads to no further dialog.
		return message();
	}

	/**
	 * Swipe views use the prefix shope_ and all others use shop_: key irancell with name
	 * edittext_tel gives shop_irancell_edittext_tel.
	 */
	static View view(Activity shop, String key, String name) {
		String id = (name.startsWith("swipe") ? "shope_" : "shop_") + key + "_" + name;
		return shop.findViewById(app().getResources().getIdentifier(id, "id", app().getPackageName()));
	}

	/**
	 * Gallery ids add gallery_ after the key, as in shop_mci_gallery_price.
	 */
	static Gallery gallery(Activity shop, String key, String name) {
		return (Gallery) view(shop, key, "gallery_" + name);
	}

	/**
	 * Sets the text without running pending work; validation only happens when buy drags the
	 * slider.
	 */
	static void type(Activity shop, String key, String field, String text) {
		((EditText) view(shop, key, "edittext_" + field)).setText(text);
	}

	static void click(Activity shop, String key, String button) {
		view(shop, key, button).performClick();
		idle();
	}

	/**
	 * The toString of every adapter item, in order, which the tests treat as the gallery's tags.
	 */
	static String[] tags(Gallery gallery) {
		SpinnerAdapter adapter = gallery.getAdapter();
		String[] tags = new String[adapter.getCount()];
		for (int i = 0; i < tags.length; i++)
			tags[i] = adapter.getItem(i).toString();
		return tags;
	}

	/**
	 * A tag that is not listed gives indexOf -1, which is passed to setSelection as is.
	 */
	static void choose(Gallery gallery, String tag) {
		gallery.setSelection(Arrays.asList(tags(gallery)).indexOf(tag));
		idle();
	}

	/** Drags the shop's slider past half; returns the array the confirm screen was opened with, or null. */
	static String[] buy(Activity shop, String key) {
		drag(view(shop, key, "swipe_item"), view(shop, key, "swipe_layout").getWidth() * 3 / 4);
		// Taking the next started activity removes it from the queue, so each call sees only what
		// its own drag started.
		Intent next = shadowOf(shop).getNextStartedActivity();
		if (next == null)
			return null;
		// A start of any other screen fails the test instead of being returned.
		assertEquals(ShopConfirmActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringArrayExtra("shop_confirm_data");
	}
}

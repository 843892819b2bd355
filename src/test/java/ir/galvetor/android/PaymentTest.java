package ir.galvetor.android;

import static ir.galvetor.android.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ir.galvetor.android.activity.BankResultActivity;
import ir.galvetor.android.activity.MainFrontActivity;
import ir.galvetor.android.activity.UseBoughtcardActivity;
import ir.galvetor.android.activity.WebViewActivity;
import ir.galvetor.android.model.DeviceInfo;
import ir.galvetor.android.network.WebServices;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The payment page and the payment result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaymentTest.PostingWebView.class)
public class PaymentTest {

	/** Robolectric's WebView keeps no posted form; this one keeps the last. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		static String url, form;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostingWebView.url = url;
			form = new String(postData);
		}
	}

	@Test
	public void paymentPagePostsTheOrderAndHandsOnTheResult() throws Exception {
		phone(IRANCELL_IMSI, "8998435550000000001");
		// what MyService reads at its first poll, and the uid its register call stored
		new DeviceInfo(app());
		app().getSharedPreferences("eways_pref", Context.MODE_PRIVATE).edit().putString("uid", "u1234").commit();
		Intent order = new Intent(app(), WebViewActivity.class).putExtra("payment_data",
				new String[] { "2", "12", "me+1@mail.example", "09351234567", "3" });

		WebViewActivity page = open(WebViewActivity.class, order);
		assertEquals("https://payment-core.example/GetInfoPosted.aspx", PostingWebView.url);
		assertTrue(PostingWebView.form, PostingWebView.form.matches("UID=u1234&count=2&CID=12&email=me%2B1%40mail.example"
				+ "&Phone=09351234567&Bank=3&TransactionID=-?\\d+&ICCID=8998435550000000001&IMSI=" + IRANCELL_IMSI
				+ "&IMEI=356938035643809"));
		// no result yet: cancel and back ask first
		page.findViewById(R.id.webview_btn_cancel).performClick();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.webview_dialog_exit_text), shadowOf(exit).getMessage());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(page.isFinishing());
		page.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());

		page = open(WebViewActivity.class, order);
		WebView web = page.findViewById(R.id.webview);
		EditText address = page.findViewById(R.id.url_text);
		address.setText("www.bank.example/pay");
		page.findViewById(R.id.go_image).performClick();
		assertEquals("http://www.bank.example/pay", shadowOf(web).getLastLoadedUrl());
		// the page goes on to the result address
		String result = "http://app-result.example/result.html?UUID=77&UID=123&status=OK";
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, result));
		assertEquals(result, shadowOf(web).getLastLoadedUrl());
		client.onPageStarted(web, result, null);
		client.onPageFinished(web, result);
		idle();
		assertEquals(result, address.getText().toString());
		// the page's android.log() leaves for the result screen, so does back
		Object android = shadowOf(web).getJavascriptInterface("android");
		Method log = android.getClass().getMethod("log");
		log.setAccessible(true);
		log.invoke(android);
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(BankResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(result, next.getStringExtra("bank_result"));
		page.onBackPressed();
		assertEquals(result, shadowOf(page).getNextStartedActivity().getStringExtra("bank_result"));
	}

	@Test
	public void paidPinIsListedSavedAndReadyToUse() throws Exception {
		firstRun();
		pay("TransactionID=5001&RequestID=9001&ChargeType=Irancell 2000&Price=20000&Operator=MTN&MobileNo=09351234567"
				+ "&pin=1234567890123&serial=SN1");

		BankResultActivity screen = result("http://app-result.example/result.html?UUID=9001&UID=5001&status=OK");
		ListView pins = screen.findViewById(R.id.bank_result_lv);
		assertEquals(1, pins.getAdapter().getCount());
		View item = pins.getAdapter().getView(0, null, pins);
		assertEquals("1234567890123", ((TextView) item.findViewById(R.id.listitem_bankresult_pin)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bank_result_pincharge_ll).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.bank_result_manycharge).getVisibility());
		assertEquals("1234567890123 SN1 Irancell 2000 1 20000 09351234567",
				rows("select _pin||' '||_serial||' '||_shargetype||' '||_operatorId||' '||_price||' '||_mobile from eways_boughtcards"));
		screen.findViewById(R.id.bank_result_pincharge_btn_use).performClick();
		Intent use = shadowOf(screen).getNextStartedActivity();
		assertEquals(UseBoughtcardActivity.class.getName(), use.getComponent().getClassName());
		assertEquals(rows("select _id from eways_boughtcards"), use.getStringExtra("boughtcard_id"));
		// marked used there, the card keeps its id, so "Use now" opens it again
		open(UseBoughtcardActivity.class, use).findViewById(R.id.useboughtcard_do_isused).performClick();
		screen.findViewById(R.id.bank_result_pincharge_btn_use).performClick();
		open(UseBoughtcardActivity.class, shadowOf(screen).getNextStartedActivity());
		assertEquals(use.getStringExtra("boughtcard_id") + "|1", rows("select _id, _isused from eways_boughtcards"));
		screen.findViewById(R.id.bank_result_pincharge_btn_save).performClick();
		assertHome(screen);
	}

	@Test
	public void resultScreenFollowsTheAnsweredStatus() throws Exception {
		firstRun();
		// not paid: a failed record, the error buttons
		BankResultActivity screen = result("http://app-result.example/result.html?UUID=9002&UID=5002&status=NOK");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bank_result_error_ll).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.bank_result_serial_ll).getVisibility());
		assertEquals("Transaction not paid", rows("select _message from eways_failedcards"));
		screen.findViewById(R.id.bank_result_error_cancel).performClick();
		assertHome(screen);
		screen.findViewById(R.id.bank_result_error_retrie).performClick();
		assertTrue(screen.isFinishing());

		// paid for another request than the page's
		pay("TransactionID=5003&RequestID=9003&ChargeType=Irancell 2000&Price=20000&Operator=MTN&MobileNo=0935&pin=1&serial=1");
		result("http://app-result.example/result.html?UUID=9999&UID=5003&status=OK");
		assertEquals("2", rows("select count(*) from eways_failedcards"));

		// paid direct charge: no pins
		pay("TransactionID=5004&RequestID=9004&ChargeType=Direct 5000&Price=5000&Operator=TMTN&MobileNo=09351112222");
		screen = result("http://app-result.example/result.html?x=1&UUID=9004&UID=5004&status=OK&y=2");
		assertEquals("09351112222 6 5000 Direct charge done", rows("select _mobileNo||' '||_operatorId||' '||_price||' '||_message"
				+ " from eways_boughtcards_direct"));
		assertEquals(View.GONE, screen.findViewById(R.id.bank_result_serial_ll).getVisibility());
		screen.findViewById(R.id.bank_result_directcharge_btn).performClick();
		assertTrue(screen.isFinishing());

		// several pins: all saved, the many-card button goes home
		pay("TransactionID=5005&ChargeType=MCI 1000&Price=10000&Operator=MCI&MobileNo=0912&pin=111&serial=S1&pin=222&serial=S2");
		screen = result("http://app-result.example/result.html?UUID=&UID=5005&status=OK");
		assertEquals(2, ((ListView) screen.findViewById(R.id.bank_result_lv)).getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bank_result_manycharge).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.bank_result_pincharge_ll).getVisibility());
		assertEquals("111 2,222 2", rows("select _pin||' '||_operatorId from eways_boughtcards order by _pin"));
		screen.findViewById(R.id.bank_result_manycharge_btn).performClick();
		assertHome(screen);

		// no answer after those: ids that can't travel in XML get the service's fault; nothing is kept or saved
		screen = result("http://app-result.example/result.html?UUID=1&UID=\u0001&status=OK");
		assertEquals(screen.getString(R.string.bank_result_get_error), shown(screen, R.id.bank_result_message));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bank_result_error_ll).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.bank_result_authority_ll).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.bank_result_lv).getVisibility());
		assertEquals("2|1|2", rows("select (select count(*) from eways_boughtcards), (select count(*) from eways_boughtcards_direct),"
				+ " (select count(*) from eways_failedcards)"));
	}

	@Test
	public void statusServiceTakesItsMethodAfterTheBareConstructorAndHandsOnItsFault() {
		WebServices service = new WebServices();
		service.setURL("https://newcore.eways.ir/webservice/request.asmx?wsdl");
		service.setNAMESPACE("http://NewCore.Eways.ir/Webservice/Request.asmx");
		service.setMETHOD_NAME("GetStatus");
		service.addParamToParamList("TransactionID", "5100");
		SoapObject status = (SoapObject) service.result().getProperty(0);
		assertEquals("Transaction not paid", status.getPropertySafelyAsString("Message"));
		service.setMETHOD_NAME("GetState");
		assertEquals("soap:Client", service.resultSoapFault().faultcode);
	}

	private static BankResultActivity result(String url) throws Exception {
		BankResultActivity screen = open(BankResultActivity.class,
				new Intent(app(), BankResultActivity.class).putExtra("bank_result", url));
		await(() -> screen.findViewById(R.id.bank_result_message) != null);
		return screen;
	}

	private static void assertHome(BankResultActivity screen) {
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainFrontActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

}

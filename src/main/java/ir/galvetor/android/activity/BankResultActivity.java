/*
 * Takes the bank_result string from the launching intent and pulls a request id and a transaction
 * id out of it with regular expressions. It then asks a SOAP web service for that transaction's
 * status on a background thread. The fetched values are kept in static fields. Once the fetch
 * returns, a message to the static refreshHandler runs showResult. showResult inflates the layout,
 * wires buttons that go home, finish, or open UseBoughtcardActivity, and stores the outcome in
 * AppDatabase as pin cards, one direct charge or one failed record. The order is fixed: onCreate
 * parses the ids, loadResult runs fetchStatus, and only after it returns is the handler message
 * sent.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import ir.galvetor.android.R;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.BankResultAdapter;
import ir.galvetor.android.model.BoughtCard;
import ir.galvetor.android.model.CidRecord;
import ir.galvetor.android.model.DirectBoughtCard;
import ir.galvetor.android.model.FailedCardRecord;
import ir.galvetor.android.network.WebServices;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.SoapObject;

public class BankResultActivity extends Activity {
	
	
	/**
	 * Static so that the static showResult and goHome can reach the activity; both fields are
	 * assigned in onCreate before any load starts.
	 */
	static Context appContext;
	static Activity activity;
	
	/** DATABASE **/
	static AppDatabase dbHelper;
	
	/** VIEWS **/
	
	static ListView resultList;
	static TextView messageView;
	static TextView serialView;
	static View	serialLayout;
	static TextView chargeTypeView;
	static TextView authorityView;
	static View	authorityLayout;
	static View errorLayout;
	static View errorCancelButton;
	static View errorRetryButton;
	static View directChargeButton;
	static View	pinChargeLayout;
	static View	manyChargeLayout;
	static View	pinChargeSaveButton;
	static View	manyChargeButton;
	static View	pinChargeUseButton;
	
	/** INTENT PARAMS **/
	String requestId = "";
	String transactionId = "";
	
	/** RESULT **/
	
	static String status = "";
	static String message = "";
	static String pin = "";
	static String paymentId = "";
	static String chargeType = "";
	static String price = "";
	static String operator = "";
	static String authority = "";
	static String mobileNo = "";
	
	/**
	 * Holds the id returned by the last save in the pin-card loop, or -1 if no pin card was saved;
	 * the use button passes it to UseBoughtcardActivity as a string.
	 */
	static int lastInsertedId = -1;
	
	/**
	 * Set true only when the web service returned a non-null object; it decides between the status
	 * branches and the generic error text in showResult.
	 */
	static boolean hasResult = false;
	
	/** CLIENT **/
	WebServices webServices;
	
	/** SOAPOBJECT **/
	static SoapObject resultObject = null;
	
	
	/** DATA **/
	static String resultString				= "";
	/**
	 * Holds one row per returned item with a non-empty Pin; it is null until a result arrives.
	 */
	static Vector<BankResultAdapter> resultVector		= null;
	
	/** Thread **/
	static Thread loadT = null;
	
	




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appContext = this;
		activity = this;
		
		/** DATABSAE **/
		dbHelper = new AppDatabase(appContext);
		
		Bundle extra = getIntent().getExtras();
		// Assumes the intent carries extras with a bank_result string; the regex matching below
		// needs a non-null value.
		String bankResult = extra.getString("bank_result");
		
		// Non-greedy groups stop at the first following marker: for
		// "...UUID=ab12&UID=987&status=..." requestId becomes "ab12" and transactionId "987". With
		// no match, either field stays "".
		Pattern requestIdPattern = Pattern.compile("UUID=(.*?)&UID");
		Matcher requestIdMatcher = requestIdPattern.matcher(bankResult);
		if(requestIdMatcher.find()){
			requestId = requestIdMatcher.group(1);
		}
		Pattern transactionIdPattern = Pattern.compile("&UID=(.*?)&status");
		Matcher transactionIdMatcher = transactionIdPattern.matcher(bankResult);
		if(transactionIdMatcher.find()){
			transactionId = transactionIdMatcher.group(1);
		}
		
		loadResult();
	}
	
	/**
	 * Starts a fresh loader thread. Interrupting the previous one only signals it, and the new
	 * thread starts regardless.
	 */
	private void loadResult(){
		Thread oldLoad = loadT;
		
		loadT = new Thread(new Runnable() {
			
			@Override
			public void run() {
				fetchStatus();
				// Sent only after fetchStatus has filled the static fields, so showResult always
				// reads the values from this fetch.
				refreshHandler.sendEmptyMessage(0);
			}
		});
		if(oldLoad!=null)
			oldLoad.interrupt();
		loadT.start();
	}
	
	/**
	 * Clears every result field first, so a null reply leaves empty strings, a null resultVector
	 * and hasResult false. Each SoapObject child overwrites the scalar fields, so the last child
	 * wins. Pin rows accumulate instead: three children with pins give three rows, while status
	 * and price come from the third.
	 */
	private void fetchStatus(){
		hasResult = false;
		status = message = pin = paymentId = chargeType = price = operator = authority = mobileNo = "";
		resultVector = null;
		webServices = new WebServices("https://newcore.eways.ir/webservice/request.asmx?wsdl","http://NewCore.Eways.ir/Webservice/Request.asmx","GetStatus");
		webServices.addParamToParamList("TransactionID", transactionId);
		webServices.addParamToParamList("RequestID", requestId);
		
		resultObject = webServices.result();
		
		if(resultObject!=null){
			hasResult = true;
			resultVector = new Vector<BankResultAdapter>();
			int count = resultObject.getPropertyCount();
			for(int i=0;i<count;i++){
				Object obj = resultObject.getProperty(i);
				if(obj instanceof SoapObject){
					SoapObject item = (SoapObject) obj;
					pin = item.getPropertySafelyAsString("Pin");
					// pin keeps the last child's value after the loop, and showResult uses it to
					// choose the pin path over the direct-charge path. A child with an empty Pin
					// adds no row.
					if(!pin.equals("")){
						BankResultAdapter row = new BankResultAdapter();
						row.setPin(item.getPropertySafelyAsString("Pin"));
						row.setSerial(item.getPropertySafelyAsString("Serial"));
						resultVector.add(row);
					}
					status = item.getPropertySafelyAsString("Status");
					message = item.getPropertySafelyAsString("Message");
					paymentId = item.getPropertySafelyAsString("PaymentID");
					chargeType = item.getPropertySafelyAsString("ChargeType");
					price = item.getPropertySafelyAsString("Price");
					operator = item.getPropertySafelyAsString("Operator");
					authority = item.getPropertySafelyAsString("Authority");
					mobileNo = item.getPropertySafelyAsString("MobileNo");
				}
			}
		}
		
		
	}
	
	static Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showResult();
		}
		
	};
	
	/**
	 * Rebuilds the whole content view on every call and re-finds every view. It then shows one of
	 * four outcomes (pin cards, direct charge, failed status, no reply) and writes the matching
	 * record to the database.
	 */
	private static void showResult(){
		activity.setContentView(R.layout.bank_result);
		
		messageView = (TextView) activity.findViewById(R.id.bank_result_message);
		serialView = (TextView) activity.findViewById(R.id.bank_result_serial);
		serialLayout = activity.findViewById(R.id.bank_result_serial_ll);
		chargeTypeView = (TextView) activity.findViewById(R.id.bank_result_chargetype);
		authorityView = (TextView) activity.findViewById(R.id.bank_result_authority);
		authorityLayout = activity.findViewById(R.id.bank_result_authority_ll);
		errorLayout = activity.findViewById(R.id.bank_result_error_ll);
		errorCancelButton = activity.findViewById(R.id.bank_result_error_cancel);
		errorRetryButton = activity.findViewById(R.id.bank_result_error_retrie);
		directChargeButton = activity.findViewById(R.id.bank_result_directcharge_btn);
		pinChargeLayout	 = activity.findViewById(R.id.bank_result_pincharge_ll);
		manyChargeLayout	 = activity.findViewById(R.id.bank_result_manycharge);
		pinChargeSaveButton	 = activity.findViewById(R.id.bank_result_pincharge_btn_save);
		manyChargeButton	 = activity.findViewById(R.id.bank_result_manycharge_btn);
		pinChargeUseButton	 = activity.findViewById(R.id.bank_result_pincharge_btn_use);
		
		resultList = (ListView) activity.findViewById(R.id.bank_result_lv);		
		
		
		errorCancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
		
		// Retry only finishes this activity, returning to the screen beneath it.
		errorRetryButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		directChargeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		pinChargeSaveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
		
		
		manyChargeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
		
		
		pinChargeUseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent useCardIntent = new Intent(appContext, UseBoughtcardActivity.class);
				// lastInsertedId is appended to "" so it travels as a string extra.
				useCardIntent.putExtra("boughtcard_id", lastInsertedId+"");
				activity.startActivity(useCardIntent);
			}
		});
		
		
		
		if(hasResult){
			// Only status "40" takes the success paths; any other status value, including "", goes
			// to the failed-record branch.
			if(status.equals("40")){
				if(!pin.equals("")){
					resultList.setVisibility(View.VISIBLE);
					resultList.setAdapter(BankResultAdapter.createAdapter(appContext, resultVector));
					serialView.setText(paymentId);
					// Two or more pin rows show the many-charge layout with a single button home;
					// one row shows the save and use buttons.
					if(resultVector.size()>1){
						manyChargeLayout.setVisibility(View.VISIBLE);
					}else{
						pinChargeLayout.setVisibility(View.VISIBLE);
					}
					
					// All pin cards are saved in one transaction. Each save overwrites
					// lastInsertedId, so after saving ids 14 and 15 it holds 15. A price of "5000"
					// parses to 5000, and "" or any non-numeric text stores 0.
					dbHelper.beginTransaction();
					for(int i=0;i<resultVector.size();i++){
						BoughtCard card = new BoughtCard();
						card.setPin(resultVector.get(i).getPin());
						card.setSerial(resultVector.get(i).getSerial());
						card.setChargeType(chargeType);
						card.setOperatorId(CidRecord.operatorIdOf(operator));
						try{
							card.setPrice(Integer.parseInt(price));
						}catch(Exception e){
							card.setPrice(0);
						}
						card.setMessage(message);
						card.setPaymentId(paymentId);
						card.setMobile(mobileNo);
						card.setAuthority(authority);
						card.setDate(System.currentTimeMillis());
						lastInsertedId = (int) card.save(dbHelper);
					}
					dbHelper.commitTransaction();
				}else{
					// Status "40" with no pin is stored as a single direct charge to mobileNo, and
					// no list rows are shown.
					serialLayout.setVisibility(View.GONE);
					directChargeButton.setVisibility(View.VISIBLE);

					dbHelper.beginTransaction();
					DirectBoughtCard card = new DirectBoughtCard();
					card.setNumber(mobileNo);
					card.setChargeType(chargeType);
					card.setPaymentId(paymentId);
					card.setOperatorId(CidRecord.operatorIdOf(operator));
					card.setMessage(message);
					card.setAuthority(authority);
					card.setDate(System.currentTimeMillis());
					try{
						card.setPrice(Integer.parseInt(price));
					}catch(Exception e){
						card.setPrice(0);
					}
					card.save(dbHelper);
					dbHelper.commitTransaction();
				}
			}else{
				// Any status other than "40" shows the error layout and stores a failed record
				// with the same fields.
				serialLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
				
				dbHelper.beginTransaction();
				FailedCardRecord card = new FailedCardRecord();
				card.setMobile(mobileNo);
				card.setChargeType(chargeType);
				card.setPaymentId(paymentId);
				card.setOperatorId(CidRecord.operatorIdOf(operator));
				card.setMessage(message);
				card.setAuthority(authority);
				card.setDate(System.currentTimeMillis());
				try{
					card.setPrice(Integer.parseInt(price));
				}catch(Exception e){
					card.setPrice(0);
				}
				card.save(dbHelper);
				dbHelper.commitTransaction();
			}
			messageView.setText(message);
			chargeTypeView.setText(chargeType);
			authorityView.setText(authority);
		}else{
			// No reply at all shows a fixed error string and hides the serial and authority rows;
			// nothing is written to the database.
			messageView.setText(appContext.getResources().getString(R.string.bank_result_get_error));
			serialLayout.setVisibility(View.GONE);
			authorityLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	

	
	/**
	 * Back always goes to the home screen instead of the previous activity.
	 */
	@Override
	public void onBackPressed() {
		goHome();
	}
	
	/**
	 * CLEAR_TOP brings an existing MainFrontActivity forward and closes the activities above it in
	 * its task; NEW_TASK lets the start work from the static context.
	 */
	private static void goHome(){
		Intent homeIntent = new Intent(appContext, MainFrontActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(homeIntent);
	}

}

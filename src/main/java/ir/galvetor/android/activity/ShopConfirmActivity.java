/*
 * Shows a confirmation screen for a purchase described by the string array extra
 * `shop_confirm_data`. It fills the labels from that array, looking up a price record by id and
 * multiplying prices for display. When the OK button is pressed with a connection available, it
 * can save the whole array as a quick charge, fill an empty profile email or number from the
 * order, and then open `WebViewActivity` with a reordered subset. When a profile field was filled,
 * that last step waits for a notice dialog. The edit button just closes the screen, and the
 * support button dials through `PhoneDialer`.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import ir.galvetor.android.R;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.CidRecord;
import ir.galvetor.android.model.PhoneDialer;
import ir.galvetor.android.model.SimOperatorDetector;
import ir.galvetor.android.model.UserPreferences;
import ir.galvetor.android.network.AppConnection;

public class ShopConfirmActivity extends Activity {

	Context context;
	Activity activity;

	View okButton;
	View editButton;
	View supportButton;

	TextView typeValue;
	TextView providerValue;
	TextView priceValue;
	TextView numberValue;
	TextView overpriceValue;
	TextView emailValue;
	TextView telValue;

	CheckBox quickCheckBox;
	View quickCheckLayout;

	View typeTitle;
	View numberTitle;
	View emailTitle;
	View telTitle;
	View overpriceTitle;
	View overpriceLabel;
	View priceLabel;
	View priceContainer;
	View numberContainer;

	/**
	 * Indexes used: [0] type (1 pin, 2 with special handling, otherwise direct), [1] operator id,
	 * [2] record id, [3] count or amount, [4] email, [5] phone, [6] passed on unchanged. At least
	 * seven entries are needed.
	 */
	String[] paymentData;
	/**
	 * Holds the values handed to `WebViewActivity`, reordered from `paymentData` below.
	 */
	String[] paymentFields = new String[5];

	int animTime;

	Animation slideInAnimation;
	Animation slideOutAnimation;

	AppDatabase dataHelper;

	boolean isQuickCharge = false;

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_confirm);
		this.overridePendingTransition(R.anim.translate_top_to_middle,
				R.anim.stay);

		// initializing
		context = this;
		activity = this;
		dataHelper = new AppDatabase(context);
		preferences = context.getSharedPreferences("eways_pref",
				Context.MODE_PRIVATE);
		paymentData = this.getIntent().getExtras()
				.getStringArray("shop_confirm_data");
		// The extra key is read exactly as the sender spells it. A missing key yields false.
		isQuickCharge = this.getIntent().getExtras().getBoolean("is_quich_charge");

		// initializing constants
		animTime = getResources()
				.getInteger(R.integer.anim_time_fast);

		// initializing animations
		slideInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.translate_right_second);
		// Titles slide out and values slide in, both delayed by `animTime`. Each `Animation`
		// object is shared by all the views it is set on.
		slideInAnimation.setStartOffset(animTime);

		slideOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.translate_left_second);
		slideOutAnimation.setStartOffset(animTime);

		// initializing view object
		okButton = findViewById(R.id.shop_confirm_btn_ok);
		editButton = findViewById(R.id.shop_confirm_btn_edit);
		supportButton = findViewById(R.id.shop_confirm_btn_support);
		typeValue = (TextView) findViewById(R.id.shop_confirm_type_value);
		providerValue = (TextView) findViewById(R.id.shop_confirm_provider_value);
		priceValue = (TextView) findViewById(R.id.shop_confirm_price);
		numberValue = (TextView) findViewById(R.id.shop_confirm_number_value);
		overpriceValue = (TextView) findViewById(R.id.shop_confirm_overprice_value);
		emailValue = (TextView) findViewById(R.id.shop_confirm_email);
		telValue = (TextView) findViewById(R.id.shop_confirm_tel);
		quickCheckBox = (CheckBox) findViewById(R.id.shop_confirm_quick_checkbox);
		quickCheckLayout = findViewById(R.id.shop_confirm_checkbox_ll);
		priceContainer = findViewById(R.id.shop_confirm_price_container);
		numberContainer = findViewById(R.id.shop_confirm_number_container);

		typeTitle = findViewById(R.id.shop_confirm_type_title);
		numberTitle = findViewById(R.id.shop_confirm_number_title);
		emailTitle = findViewById(R.id.shop_confirm_email_title);
		telTitle = findViewById(R.id.shop_confirm_tel_title);
		overpriceTitle = findViewById(R.id.shop_confirm_overprice_title);
		priceLabel = findViewById(R.id.shop_confirm_price_label);
		overpriceLabel = findViewById(R.id.shop_confirm_overprice_label);

		// setting animations to view object
		typeTitle.setAnimation(slideOutAnimation);
		numberTitle.setAnimation(slideOutAnimation);
		emailTitle.setAnimation(slideOutAnimation);
		telTitle.setAnimation(slideOutAnimation);
		overpriceTitle.setAnimation(slideOutAnimation);
		typeValue.setAnimation(slideInAnimation);
		numberValue.setAnimation(slideInAnimation);
		emailValue.setAnimation(slideInAnimation);
		telValue.setAnimation(slideInAnimation);
		overpriceValue.setAnimation(slideInAnimation);
		priceValue.setAnimation(slideInAnimation);
		priceLabel.setAnimation(slideInAnimation);
		overpriceLabel.setAnimation(slideInAnimation);

		// A quick charge hides the option to save it as one, and shows a back graphic on the edit
		// button.
		if (isQuickCharge) {

			quickCheckLayout.setVisibility(View.GONE);
			editButton.setBackgroundResource(R.drawable.services_item_btn_back_xml);

		}

		if (Integer.parseInt(paymentData[0]) == 1) {

			typeValue.setText(getResources().getString(
					R.string.shop_confirm_type_pin));

		} else {

			typeValue.setText(getResources().getString(
					R.string.shop_confirm_type_direct));

		}

		int operatorId = Integer.parseInt(paymentData[1]);

		// get operator names from Simdetector
		final SimOperatorDetector tempSimOperatorDetector = new SimOperatorDetector(context);

		// Only ids 1 to 4 set a provider name; any other id leaves the field empty.
		switch (operatorId) {

		case 1:
			providerValue.setText(tempSimOperatorDetector.irancellName);
			break;
		case 2:
			providerValue
					.setText(tempSimOperatorDetector.hamrahavalName);
			break;
		case 3:
			providerValue.setText(tempSimOperatorDetector.taliaName);
			break;
		case 4:
			providerValue.setText(tempSimOperatorDetector.rightelName);
			break;

		}

		// For type 2, operator "1" shows [3] as the amount. Operators "2" and "3" show the record
		// price with a "0" appended, so "5000" is shown as "50,000". Other operators leave the
		// total blank.
		if (Integer.parseInt(paymentData[0]) == 2) {

			// For type 2 only the total row is shown.
			priceContainer.setVisibility(View.GONE);
			numberContainer.setVisibility(View.GONE);

			if (paymentData[1].equals("1")) {
				try {
					overpriceValue.setText(String.format("%,d", Integer.parseInt(paymentData[3])));
				} catch (Exception e) {
					overpriceValue.setText(paymentData[3]);
				}

			} else if (paymentData[1].equals("2") || paymentData[1].equals("3")) {

				CidRecord tempCidRecord = CidRecord.findById(
						dataHelper, paymentData[2]);
				try {
					// With a record price of "5000", parsing "50000" displays "50,000". If parsing
					// fails, the raw text with "0" appended is shown.
					overpriceValue.setText(String.format("%,d", Integer.parseInt(tempCidRecord.getPrice() + "0")));
				} catch (Exception e) {
					overpriceValue.setText(tempCidRecord.getPrice() + "0");
				}

			}

		} else {

			// For other types, the unit price and the count are shown, and the total is their
			// product with a "0" appended.
			CidRecord tempCidRecord = CidRecord.findById(dataHelper,
					paymentData[2]);
			try {
				priceValue.setText(String.format("%,d", Integer.parseInt(tempCidRecord.getPrice())));
			} catch (Exception e) {
				priceValue.setText(tempCidRecord.getPrice());
			}

			numberValue.setText(paymentData[3]);

			// A price of "500" and a count of "3" give 1500; "15000" then displays as "15,000".
			int total = Integer.parseInt(tempCidRecord.getPrice())
					* Integer.parseInt(paymentData[3]);
			try {
				overpriceValue.setText(String.format("%,d", Integer.parseInt(total + "0")));
			} catch (Exception e) {
				overpriceValue.setText(total + "0");
			}
		}

		emailValue.setText(paymentData[4]);
		telValue.setText(paymentData[5]);

		// Builds the order `WebViewActivity` receives: amount or count, record id, email, phone,
		// then the seventh entry.
		paymentFields[0] = paymentData[3];
		paymentFields[1] = paymentData[2];
		paymentFields[2] = paymentData[4];
		paymentFields[3] = paymentData[5];
		paymentFields[4] = paymentData[6];

		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				boolean savedToProfile = true;
				boolean emailSaved = false;

				AppConnection connection = new AppConnection(context);

				// Without a connection, nothing is saved and a dialog pointing to the settings is
				// shown instead.
				if (connection.isConnected()) {

					if (quickCheckBox.isChecked()) {

						preferencesEditor = preferences.edit();
						// The array length goes under its own key and each entry goes under
						// `qcharge` plus its index; seven entries give `qcharge0` to `qcharge6`.
						preferencesEditor.putInt("quickChargelenght",
								paymentData.length);

						for (int i = 0; i < paymentData.length; i++) {

							preferencesEditor.putString("qcharge" + i,
									paymentData[i]);

						}

						preferencesEditor.commit();

					}

					// A profile field is filled only when it is empty.
					UserPreferences userPreferences = new UserPreferences(context);

					if (userPreferences.getEmail().equals("")) {

						userPreferences.setEmail(paymentFields[2]);
						emailSaved = true;

					}

					// If the number is empty, it is filled and `savedToProfile` stays true. If the
					// number is already set, the outcome depends on whether the email was just
					// filled. With an empty email and a set number, the result is true; with both
					// set, it is false.
					if (userPreferences.getNumber().equals("")) {

						userPreferences.setNumber(paymentFields[3]);

					} else {

						savedToProfile = emailSaved;

					}

					// When anything was written to the profile, the notice dialog opens the web
					// view from its OK button; otherwise the web view opens straight away.
					if (savedToProfile) {
						showSaveDialog();
					} else {

						Intent createIntent = new Intent(context,
								WebViewActivity.class);

						createIntent.putExtra(WebViewActivity.EXTRA_NAME, paymentFields);

						startActivity(createIntent);

					}

				} else {

					connection.getDialogSettingRedirect().show();

				}

			}
		});

		editButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();

			}
		});

		supportButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				PhoneDialer.callNumber(
						activity, "02100000000");
			}

		});

	}

	@Override
	protected void onStop() {

		// A 0 enter animation with a slide-to-top exit; `onPause` sets the same pair.
		this.overridePendingTransition(0, R.anim.translate_middle_to_top);

		super.onStop();

	}

	@Override
	protected void onPause() {

		this.overridePendingTransition(0, R.anim.translate_middle_to_top);

		super.onPause();

	}

	public void showSaveDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.data_save_for_profile).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						Intent createIntent = new Intent(context,
								WebViewActivity.class);

						createIntent.putExtra(WebViewActivity.EXTRA_NAME, paymentFields);

						startActivity(createIntent);
					}
				});
		builder.create().show();

	}

}

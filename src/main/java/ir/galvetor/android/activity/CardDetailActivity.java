/*
 * Shows the stored details of one card purchase record on a read-only screen. onCreate reads two
 * intent extras, a type code and a record id, and looks the record up in the matching table
 * through AppDatabase. It then copies the record's fields into the text views and hides the rows
 * that this kind of record does not carry. The screen slides in from the top when it starts, and
 * plays the reverse slide whenever it pauses or stops.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ir.galvetor.android.R;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.BoughtCard;
import ir.galvetor.android.model.DirectBoughtCard;
import ir.galvetor.android.model.FailedCardRecord;
import ir.tgbs.android.persian.a;

public class CardDetailActivity extends Activity {
	
	Context context;
	AppDatabase dbHelper;
	
	View pinLayout, serialLayout,	priceLayout;
	TextView pinText, serialText, paymentIdText, authorityText, priceText, mobileText, messageText, dateText, chargeTypeText;
	String boughtCardId;
	/**
	 * Type code read from the intent: 1 selects a BoughtCard, 2 a DirectBoughtCard and 3 a
	 * FailedCardRecord. Any other value leaves every view as the layout defines it.
	 */
	int cardType = 0;
	/**
	 * Suffix appended to the price in cases 2 and 3. It is read once from resources in onCreate.
	 */
	String currencyUnit = "";
	a dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_detail);
        overridePendingTransition(R.anim.translate_top_to_middle, R.anim.stay);
        
    	context = this;
    	dbHelper = new AppDatabase(context);
    	currencyUnit = getResources().getString(R.string.shop_confirm_rial);
    	
    	// getExtras() must be non-null, so the launching intent has to carry extras. A missing
    	// "direct_card_detail" key reads as 0 and falls to the default branch, which leaves an
    	// unfilled form.
    	cardType = getIntent().getExtras().getInt("direct_card_detail");
    	boughtCardId = getIntent().getExtras().getString("boughtcard_id");
    	
    	pinLayout = findViewById(R.id.card_detail_pin_ll);
    	serialLayout = findViewById(R.id.card_detail_serial_ll);
    	priceLayout = findViewById(R.id.card_detail_price_ll);
    	
    	pinText = (TextView) findViewById(R.id.card_detail_pin_value);
    	serialText = (TextView) findViewById(R.id.card_detail_serial_value);
    	paymentIdText = (TextView) findViewById(R.id.card_detail_paymentid_value);
    	authorityText = (TextView) findViewById(R.id.card_detail_authority_value);
    	priceText = (TextView) findViewById(R.id.card_detail_price_value);
    	mobileText = (TextView) findViewById(R.id.card_detail_mobile_value);
    	messageText = (TextView) findViewById(R.id.card_detail_message_value);
    	dateText = (TextView) findViewById(R.id.card_detail_date_value);
    	chargeTypeText = (TextView) findViewById(R.id.card_detail_chargetype_value);
    	
    	switch (cardType) {
		case 1:
			// BoughtCard rows carry a pin and a serial but no price that is shown, so the price
			// row is hidden instead of the pin and serial rows.
			BoughtCard card = BoughtCard.findById(dbHelper, boughtCardId);
			
			chargeTypeText.setText(card.getChargeType());
			pinText.setText(card.getPin());
			serialText.setText(card.getSerial());
			paymentIdText.setText(card.getPaymentId());
			authorityText.setText(card.getAuthority());
			priceLayout.setVisibility(View.GONE);
			mobileText.setText(card.getMobile());
			messageText.setText(card.getMessage());
			dateFormatter = new a(context, card.getDate());
			dateText.setText(dateFormatter.a());
			break;

		case 2:
			// Direct purchases have no pin or serial, so those two rows are hidden. The phone
			// number shown comes from getNumber rather than getMobile.
			DirectBoughtCard directCard = DirectBoughtCard.findById(dbHelper, boughtCardId);
			
			chargeTypeText.setText(directCard.getChargeType());
			pinLayout.setVisibility(View.GONE);
			serialLayout.setVisibility(View.GONE);
			paymentIdText.setText(directCard.getPaymentId());
			authorityText.setText(directCard.getAuthority());
			// The price is built by plain concatenation: a price of 5000 shows as "5000" directly
			// followed by the unit string, with no separator added here.
			priceText.setText(directCard.getPrice() + currencyUnit);
			mobileText.setText(directCard.getNumber());
			messageText.setText(directCard.getMessage());
			dateFormatter = new a(context, directCard.getDate());
			dateText.setText(dateFormatter.a());			
			break;
			
		case 3:
			// Failed records are shown like direct purchases, with the pin and serial rows hidden
			// and the price carrying the unit suffix. The phone number is read from getMobile.
			FailedCardRecord failedCard = FailedCardRecord.findById(dbHelper, boughtCardId);
			
			chargeTypeText.setText(failedCard.getChargeType());
			pinLayout.setVisibility(View.GONE);
			serialLayout.setVisibility(View.GONE);
			paymentIdText.setText(failedCard.getPaymentId());
			authorityText.setText(failedCard.getAuthority());
			priceText.setText(failedCard.getPrice() + currencyUnit);
			mobileText.setText(failedCard.getMobile());
			messageText.setText(failedCard.getMessage());
			dateFormatter = new a(context, failedCard.getDate());
			dateText.setText(dateFormatter.a());
			break;
			
		default:
			break;
		}
    	
    }
    
    @Override
    protected void onStop() {
        // Setting the exit animation both here and in onPause makes the screen slide back up when
        // it leaves.
        overridePendingTransition(0, R.anim.translate_middle_to_top);
    	super.onStop();
    }

	@Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.translate_middle_to_top);
    	super.onPause();
    }
}

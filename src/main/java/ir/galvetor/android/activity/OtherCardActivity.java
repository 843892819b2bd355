/*
 * Form for adding a card by hand. showCardForm inflates the form. Tapping the type button saves
 * the typed pin and serial into fields and replaces the content with a list of CidRecord entries.
 * Picking an entry stores that record, rebuilds the form through showCardForm and shows the chosen
 * name. The add button checks that a type is picked and the pin is not empty, then saves a
 * BoughtCard inside a transaction and finishes the screen.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ir.galvetor.android.R;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.BoughtCard;
import ir.galvetor.android.model.CidRecord;

public class OtherCardActivity extends Activity {
	AppDatabase dbHelper;
	
	View typeButton, addButton, cancelButton, pinError, typeError;
	View pinLayout, cidLayout;
	TextView typeText;
	EditText pinInput, serialInput;
	
	ListView cardList;
	
	Context context;
	Activity activity;
	
	/**
	 * Kept as a field so the choice survives the switch between form and list. It stays null until
	 * an entry is picked.
	 */
	CidRecord selectedCard = null;
	/**
	 * These hold the typed values while the list replaces the form, because setContentView
	 * discards the old views.
	 */
	String serialText = "";
	String pinText = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showCardForm();
		
	}
	
	//------------------------------------------------------------------------------------------

	private void showCardForm() {
		
		// showCardForm runs again after each list pick, so every view reference and listener below
		// is looked up and attached anew on the fresh layout. A new AppDatabase is also created
		// each time.
		setContentView(R.layout.othercard_activity);
		overridePendingTransition(R.anim.translate_top_to_middle, R.anim.stay);
		
		context = this;
		activity = (Activity) context;
		dbHelper = new AppDatabase(context);
		
		typeButton = findViewById(R.id.othercard_activity_btn_type);
		addButton = findViewById(R.id.othercard_activity_btn_add);
		cancelButton = findViewById(R.id.othercard_activity_btn_cancel);
		
		typeText = (TextView) findViewById(R.id.othercard_activity_text_type);
		pinInput = (EditText) findViewById(R.id.othercard_activity_et_pin);
		serialInput = (EditText) findViewById(R.id.othercard_activity_et_serial);
		
		pinLayout = findViewById(R.id.othercard_pin_ll);
		cidLayout = findViewById(R.id.othercard_cid_ll);
		
		pinError = findViewById(R.id.othercard_activity_error_pin);
		typeError = findViewById(R.id.othercard_activity_error_type);
		
		// restore form values
		pinInput.setText(pinText);
		serialInput.setText(serialText);
		
		//----------------------------------------------

		typeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// load card list
				pinText = pinInput.getText().toString();
				serialText = serialInput.getText().toString();
				
				setContentView(R.layout.cardlist);
				cardList = (ListView) findViewById(R.id.cardlist_lv);
				cardList.setAdapter(CidRecord.createAdapter(context));
				
				cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent,
							View child, int position, long id) {
						// get clicked card and show the OtherCard form
						selectedCard = CidRecord.findById(dbHelper, child.getTag().toString());
						showCardForm();
						// refresh type in form
						refreshTypeLabel();
					}				
				});				
			}			
		});
		
		//--------------------------------------------------------
		addButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// hide all warnings
				pinError.setVisibility(View.GONE);
				typeError.setVisibility(View.GONE);
				
				pinLayout.setBackgroundResource(R.drawable.edit_text_main_bg);
				cidLayout.setBackgroundResource(R.drawable.edit_text_main_bg);
				
				// check validation
				if (selectedCard == null) {
					cidLayout.setBackgroundResource(R.drawable.edit_text_main_red_bg);
					typeError.setVisibility(View.VISIBLE);
						
				} else {
					pinText = pinInput.getText().toString();
					
					// Only an empty pin is rejected; the serial may be left empty.
					if (pinText.equals("")) {
						pinLayout.setBackgroundResource(R.drawable.edit_text_main_red_bg);
						pinError.setVisibility(View.VISIBLE);
					} else {
						
						serialText = serialInput.getText().toString();
						// save card to BoughtCards
						BoughtCard card = new BoughtCard();
						
						// The charge type comes from the picked record's name, the operator id
						// from its provider, and the date is the current time in epoch
						// milliseconds. No payment id, authority or mobile number is set here.
						dbHelper.beginTransaction();
						card.setPin(pinText);
						card.setSerial(serialText);
						card.setChargeType(selectedCard.getName());
						card.setOperatorId(selectedCard.getProvider());
						card.setDate(System.currentTimeMillis());
						card.setMessage(getResources().getString(R.string.othercard_message));
						card.save(dbHelper);
						dbHelper.commitTransaction();
						
						// close activity
						activity.finish();
					}
				}				
			}
		});
		
		//-----------------------------------------------------------------
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				activity.finish();				
			}
		});
		
	}
	
	@Override
	protected void onStop() {
        overridePendingTransition(0, R.anim.translate_middle_to_top);
    	super.onStop();
    }

	@Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.translate_middle_to_top);
    	super.onPause();
    }
	
	//----------------------------------------------------------------------------------------
	private void refreshTypeLabel() {
		// selectedCard must be non-null. This is called only right after a list pick.
		typeText.setText(selectedCard.getName());
		
	}
	
}

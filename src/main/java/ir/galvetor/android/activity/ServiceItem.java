/*
 * Detail screen for one service record, looked up by the "service_item_id" extra through the model
 * class of the same name. It fills in title, code, description, price and timeout, hides an empty
 * description, and adds a currency suffix to a non-empty price. After a delay, the value labels
 * and their title labels slide in from opposite sides. The run button asks for confirmation and,
 * on yes, passes the service code to PhoneDialer.dialNumber; the back button closes the screen.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import ir.galvetor.android.R;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.PhoneDialer;

public class ServiceItem extends Activity {
	
	/**
	 * Written fully qualified because this activity has the same simple name as the model class.
	 */
	ir.galvetor.android.model.ServiceItem service;
	AppDatabase dbHelper;
	
	Context context;
	Activity activity;
	
	TextView titleText, codeText, descriptionText, priceText, timeoutText;
	TextView codeTitle, priceTitle, timeoutTitle;
	View runButton, backButton;
	String serviceId;
	
	Animation slideInAnim;
	Animation slideOutAnim;
	
	int animDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_item);
        overridePendingTransition(R.anim.translate_top_to_middle, R.anim.stay);
        
        context = this;
        activity = this;
        dbHelper = new AppDatabase(context);
        
        // The same delay from resources is set as the start offset of both animations, so all six
        // labels start moving together after it.
        animDelay = getResources().getInteger(R.integer.anim_time_fast);
        slideInAnim = AnimationUtils.loadAnimation(this, R.anim.translate_right_second);
        slideInAnim.setStartOffset(animDelay);
        slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.translate_left_second);
        slideOutAnim.setStartOffset(animDelay);
        
        serviceId = getIntent().getExtras().getString("service_item_id");
        // The intent must carry extras. The fields set below are read from the record returned
        // here.
        service = ir.galvetor.android.model.ServiceItem.findById(dbHelper, serviceId);
        
        titleText = (TextView) findViewById(R.id.service_item_title);
        codeText = (TextView) findViewById(R.id.service_item_code);
        descriptionText = (TextView) findViewById(R.id.service_item_description);
        priceText = (TextView) findViewById(R.id.service_item_price);
        timeoutText = (TextView) findViewById(R.id.service_item_timeout);
        
        runButton = findViewById(R.id.service_item_btn_run);
        backButton = findViewById(R.id.service_item_btn_back);
        
        codeTitle = (TextView) findViewById(R.id.service_item_code_title);
        priceTitle = (TextView) findViewById(R.id.service_item_price_title);
        timeoutTitle = (TextView) findViewById(R.id.service_item_timeout_title);
        
        // set content
        titleText.setText(service.getName());
        codeText.setText(service.getCode());
        
        String description = service.getDescription();
        // Calling equals on the description needs it to be non-null. An empty string hides the
        // view instead of showing blank text.
        if (description.equals("")) {
			descriptionText.setVisibility(View.GONE);
		} else {
			descriptionText.setText(description);
		}
        
        String price = service.getPrice();
        // An empty price stays empty, so the unit is never shown on its own. For example, "2000"
        // becomes "2000" followed by the unit string.
        if (!price.equals("")) {
			price += getResources().getString(R.string.shop_confirm_toman);
		}       
        priceText.setText(price);
        timeoutText.setText(service.getTimeout());
        
        // Each Animation object is shared by three views, so those three move in step.
        codeText.setAnimation(slideInAnim);
        priceText.setAnimation(slideInAnim);
        timeoutText.setAnimation(slideInAnim);
        
        codeTitle.setAnimation(slideOutAnim);
        priceTitle.setAnimation(slideOutAnim);
        timeoutTitle.setAnimation(slideOutAnim);
        
        // run button listener
        runButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// confirm purchase
				confirmPurchase();
			}
		});
        // back button listener
        backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// close activity
				activity.finish();
			}
		});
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
	
	//-----------------------------------------------------------------------------------
		private void confirmPurchase() {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			// Only the positive answer dials, and it passes the service code itself as the number,
			// reading service at the moment of the click.
			builder.setMessage(R.string.service_dialog_confirm_text).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {
							// confirmed
							PhoneDialer.dialNumber(activity, service.getCode());
						}
					}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {
							// canceled
							dialog.cancel();
						}
					});
			builder.create().show();
		}
}

/*
 * Contact screen with three buttons. One closes the screen, one hands a fixed phone number to
 * PhoneDialer.callNumber, and one hands a fixed mail address to Mailer.composeMail. A single
 * onClick on the activity handles all three and tells them apart by view id.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import ir.galvetor.android.R;
import ir.galvetor.android.model.Mailer;
import ir.galvetor.android.model.PhoneDialer;

public class Cotactus extends Activity implements View.OnClickListener {

	Activity activity;
	Context context;
	View exitButton, telButton, mailButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactus);
        overridePendingTransition(R.anim.translate_left_second, R.anim.translate_left_first);

        context = this;
        activity = this;
        
        exitButton = findViewById(R.id.contactus_btn_exit);
        telButton = findViewById(R.id.contactus_btn_tel);
        mailButton = findViewById(R.id.contactus_btn_mail);
        
        exitButton.setOnClickListener(this);
        telButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// Clicks from any view other than the three registered buttons reach the default branch
		// and do nothing.
		switch (v.getId()) {
		case R.id.contactus_btn_exit:
			finish();
			break;
			
		case R.id.contactus_btn_tel:
			PhoneDialer.callNumber(activity, "02155550100");
			break;

		case R.id.contactus_btn_mail:
			Mailer.composeMail(activity, "info@shop.example");
			break;

		default:
			break;
		}		
	}
}

/*
 * Dials a fixed USSD code for the operator chosen in a radio group, then closes. onCreate
 * preselects the radio button that matches SimOperatorDetector's id. The run button maps the
 * checked button to its code and passes it to PhoneDialer. The back button only closes the screen.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ir.galvetor.android.R;
import ir.galvetor.android.model.PhoneDialer;
import ir.galvetor.android.model.SimOperatorDetector;

public class ValidationActivity extends Activity {
	
	Context context ;
	Activity activity ;
	
	RadioGroup operatorGroup ;
	RadioButton mtnButton ;
	RadioButton mciButton ;
	RadioButton taliyaButton ;
	RadioButton rightelButton ;
	
	View runButton ;
	View backButton ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.validation);
        overridePendingTransition(R.anim.translate_top_to_middle, R.anim.stay);
        
        //Initializing layout objects
 		context = this ;
 		activity = this ;
 		
 		operatorGroup = (RadioGroup) findViewById(R.id.validation_radiogroup);
 		mtnButton = (RadioButton) findViewById(R.id.validation_radiobutton_mtn);
 		mciButton = (RadioButton) findViewById(R.id.validation_radiobutton_mci);
 		taliyaButton = (RadioButton) findViewById(R.id.validation_radiobutton_taliya);
 		rightelButton = (RadioButton) findViewById(R.id.validation_radiobutton_rightel);
 		
 		runButton = findViewById(R.id.validation_btn_run);
 		backButton = findViewById(R.id.validation_btn_back);
 		
 		
 		//set listeners for layout objects
 		runButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCheckedRadioButtonId returns -1 when nothing is checked; no case matches
				// then, so PhoneDialer receives the empty string.
				int checkedButtonId = operatorGroup.getCheckedRadioButtonId();
				String ussd = "";
				switch(checkedButtonId) {
				case R.id.validation_radiobutton_mtn:
					ussd = "*141*1#" ;
					break ;
				case R.id.validation_radiobutton_mci:
					ussd = "*140*11#" ;
					break ;
				// The taliya and rightel buttons map to the same code.
				case R.id.validation_radiobutton_taliya:
					ussd = "*140#" ;
					break ;
				case R.id.validation_radiobutton_rightel:
					ussd = "*140#" ;
					break ;
				}
				PhoneDialer.callNumber(activity, ussd);
				// The activity closes right after the dial request, whatever its result.
				activity.finish();
			}
		});
 		
 		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
 		
 		
 		
 		//set the value for radio buttons groups
 		SimOperatorDetector detector = new SimOperatorDetector(context);
 		// An id of 2 checks mciButton, for example. Any value outside 1 to 4 leaves every button
 		// unchecked, so run dials an empty code unless the user picks one.
 		switch(detector.getOperatorId()) {
 		case 1 :
 			mtnButton.setChecked(true);
 			break ;
 		case 2 : 
 			mciButton.setChecked(true);
 			break ;
 		case 3 :
 			taliyaButton.setChecked(true);
 			break ;
 		case 4 : 
 			rightelButton.setChecked(true);
 			break ;
 		}
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.translate_middle_to_top);
		super.onPause();
	}


	@Override
	protected void onStop() {
		overridePendingTransition(0, R.anim.translate_middle_to_top);
	    super.onStop();
	}
}

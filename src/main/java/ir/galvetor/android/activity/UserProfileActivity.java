/*
 * Edits the phone number and email kept in UserPreferences. onCreate fills both fields from the
 * stored values. The save button validates each field with UserPreferences' static checks, marks
 * any failing field red and shows its error view, and writes the values back only when both pass.
 * A toast pinned to the top reports either that nothing changed or that the values were saved. The
 * back button has no click listener and reacts only through SwipeNavigator's touch listener.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import ir.galvetor.android.R;
import ir.galvetor.android.model.SwipeNavigator;
import ir.galvetor.android.model.UserPreferences;

public class UserProfileActivity extends Activity {
	Context context;
	SwipeNavigator touchHelper;
	UserPreferences userProfile;
	int animTime;
	
	EditText telEdit ;
	View telErrorView ;
	View telContainer ;
	EditText emailEdit ;
	View emailErrorView ;
	View emailContainer ;
	View saveButton ;
	View backButton ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
        overridePendingTransition(R.anim.translate_right_second, R.anim.stay);
        context = this ;
      	userProfile = new UserPreferences(context);
      	
      	backButton = findViewById(R.id.profile_back_btn);
      	telEdit = (EditText) findViewById(R.id.profile_edittext_tel);
      	telErrorView = findViewById(R.id.profile_edittext_tel_error); 
      	telContainer = findViewById(R.id.profile_edittext_tel_container); 
      	emailEdit = (EditText) findViewById(R.id.profile_edittext_email);
      	emailErrorView = findViewById(R.id.profile_edittext_email_error); 
      	emailContainer = findViewById(R.id.profile_edittext_email_container); 
      	saveButton = findViewById(R.id.profile_btn_save); 
      	
		// The back button fades in after a delay of anim_time_btn milliseconds.
		animTime = getResources().getInteger(R.integer.anim_time_btn);
      	Animation backAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
	  	backAnim.setStartOffset(animTime);
      	backButton.setAnimation(backAnim);
      	telEdit.setText(userProfile.getNumber());
      	emailEdit.setText(userProfile.getEmail());
      	
      	saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Error state is cleared first, so a field fixed since the last attempt loses its
				// red background and error view.
				emailErrorView.setVisibility(View.GONE);
				telErrorView.setVisibility(View.GONE);
				emailContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
				telContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
			    String email = emailEdit.getText().toString();
			    String number = telEdit.getText().toString();
			    boolean hasError = false ;
				// Both checks run with no early return, so both fields can be flagged in one
				// attempt.
				if (!UserPreferences.isValidEmail(email)) {
					emailContainer.setBackgroundResource(R.drawable.edit_text_main_red_bg);
					emailErrorView.setVisibility(View.VISIBLE);
					hasError = true;
				}
				if (!UserPreferences.isValidNumber(number)) {
					telContainer.setBackgroundResource(R.drawable.edit_text_main_red_bg);
					telErrorView.setVisibility(View.VISIBLE);
					hasError = true;
				}
				if(!hasError){
					// The toast is created with empty text and given its message below, once the
					// code knows which case applies.
					Toast t = Toast.makeText(context, "", Toast.LENGTH_LONG);
					t.setGravity(Gravity.TOP, 0, 20);
					// A save happens when either value differs, and then both setters are called.
					// For example, changing only the email still rewrites the number with its
					// unchanged value.
					if(email.equals(userProfile.getEmail()) && number.equals(userProfile.getNumber())){
						t.setText(R.string.profile_save_befor);
					}else{
						userProfile.setEmail(email);
						userProfile.setNumber(number);
						t.setText(R.string.profile_do_save);
					}
					t.show();
				}
			}
		});
		
		// Navigation away from this screen comes only from this touch listener on the back button.
		touchHelper = new SwipeNavigator(context, null, true);
      	backButton.setOnTouchListener(touchHelper.touchListener);
	}

	@Override
	protected void onPause() {
		// Both onPause and onStop request the leftward slide, so it is set whichever callback runs
		// while leaving.
		overridePendingTransition(R.anim.translate_left_second, R.anim.translate_left_first);
		super.onPause();
	}

	@Override
	protected void onStop() {
		overridePendingTransition(R.anim.translate_left_second, R.anim.translate_left_first);
	    super.onStop();
	}
}

/*
 * Shows a shop form with two purchase modes, pin and direct. Two buttons switch between them by
 * swapping the price gallery's adapter, showing or hiding the number gallery and setting
 * directMode. Setup waits for window focus: the track and item widths are measured, then initViews
 * runs once. SwipeHelper copies the widths when it is built and drags the slider item by its left
 * margin. On a release past half the track, it fills shopData according to directMode and
 * validates the phone and email. Valid input starts ShopConfirmActivity; otherwise the failing
 * fields stay red until hideErrors clears them.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ir.galvetor.android.R;
import ir.galvetor.android.model.PhoneDialer;
import ir.galvetor.android.model.SwipeNavigator;
import ir.galvetor.android.model.UserPreferences;
import ir.galvetor.android.startup.SelectorAdapter;

public class ShopTaliyaActivity extends Activity {

	/* dependencies */
	Context context;
	Activity activity;
	UserPreferences userInfo;
	/* data */
	final Handler handler = new Handler();
	/* UI Elementes and data holders */
	View backButton, supportButton, buyDirectButton, buyPinButton;
	Gallery priceGallery, numberGallery, bankGallery;
	/**
	 * Both price adapters are built once, so switching modes reuses the same adapter objects
	 * instead of creating new ones.
	 */
	SelectorAdapter pinAdapter, directAdapter;
	EditText emailEditText, telEditText;
	View emailContainer, telContainer, emailError, telError, priceContainer,
			numberContainer;
	ScrollView scrollView;
	View helpView, swipeItem;
	/* swipe helper */
	SwipeNavigator swipeNavigator;
	/**
	 * Stays null until initViews runs, which limits initViews to a single run.
	 */
	SwipeHelper swipeHelper;
	/* pre computed values */
	int layoutWidth, itemWidth, animTime, backgroundColor;
	/* temp vars */
	String[] shopData = new String[7];
	/**
	 * False means pin mode, the starting state. Only the two mode buttons set it, and a submit
	 * reads it to choose the phone rule and the shopData entries.
	 */
	boolean directMode=false;

	/**
	 * MAIN ELEMENT LAYOUT .
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_taliya);
		overridePendingTransition(R.anim.translate_right_second, R.anim.stay);
	}

	/**
	 * INIT VIEWS
	 */
	private void initViews() {
		context = this;
		activity = this;
		userInfo = new UserPreferences(context);

		backButton = findViewById(R.id.shop_taliya_back_btn);
		priceGallery = (Gallery) findViewById(R.id.shop_taliya_gallery_price);
		numberGallery = (Gallery) findViewById(R.id.shop_taliya_gallery_number);
		bankGallery = (Gallery) findViewById(R.id.shop_taliya_gallery_bank);
		telEditText = (EditText) findViewById(R.id.shop_taliya_edittext_tel);
		telContainer = findViewById(R.id.shop_taliya_edittext_tel_container);
		telError = findViewById(R.id.shop_taliya_edittext_tel_error);
		emailEditText = (EditText) findViewById(R.id.shop_taliya_edittext_email);
		emailContainer = findViewById(R.id.shop_taliya_edittext_email_container);
		emailError = findViewById(R.id.shop_taliya_edittext_email_error);
		priceContainer = findViewById(R.id.shop_taliya_div_price_container);
		numberContainer = findViewById(R.id.shop_taliya_div_number_container);
		supportButton = findViewById(R.id.shop_taliya_support);
		buyDirectButton=findViewById(R.id.shop_taliya_btn_buy_direct);
		buyPinButton=findViewById(R.id.shop_taliya_btn_buy_pin);
		scrollView = (ScrollView) findViewById(R.id.shop_taliya_main_scrolview);
		helpView = activity.findViewById(R.id.main_front_help);
		final SharedPreferences settings = context.getSharedPreferences(
				"eways_pref", Context.MODE_PRIVATE);
		// The same key as ShopRightelActivity, so the help overlay shows once across both screens.
		if (settings.getBoolean("first_shopOperatorActivity", true)) {
			helpView.setVisibility(View.VISIBLE);
			helpView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					helpView.setVisibility(View.GONE);
				}
			});
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first_shopOperatorActivity", false);
			editor.commit();
		}

		/* pre compute */
		animTime = getResources().getInteger(R.integer.anim_time);
		backgroundColor = getResources().getColor(
				R.color.main_background_color);

		Animation fadeAnimation = AnimationUtils.loadAnimation(this,
				R.anim.fade);
		fadeAnimation.setStartOffset(animTime);
		backButton.setAnimation(fadeAnimation);
		// gallery price
		pinAdapter=new SelectorAdapter(context, 1, 3);
		directAdapter=new SelectorAdapter(context, 1, 7);
		// Installs the pin adapter only when the gallery has none yet.
		if(priceGallery.getAdapter()==null)
		priceGallery.setAdapter(pinAdapter);
		// gallery number
		numberGallery.setAdapter(new SelectorAdapter(context, 2, 0));
		// gallery bank
		bankGallery.setAdapter(new SelectorAdapter(context, 3, 0));
		// Starts the bank gallery on its second item.
		bankGallery.setSelection(1);
		// bottom texts
		telEditText.setText(userInfo.getNumber());
		emailEditText.setText(userInfo.getEmail());
		// touch listener and helper
		swipeNavigator = new SwipeNavigator(context, null, true);
		backButton.setOnTouchListener(swipeNavigator.touchListener);
		// touch listener and helper
		swipeItem = findViewById(R.id.shope_taliya_swipe_item);
		// Must be built after layoutWidth and itemWidth are set, because its initializers copy
		// them into halfWidth and maxOffset only once.
		swipeHelper = new SwipeHelper();
		swipeItem.setOnTouchListener(swipeHelper.touchListener);
		// direct purchase mode
		buyDirectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A number that already starts with the prefix is kept. Anything else is replaced
				// by the bare prefix for the user to complete.
				if(!(telEditText.getText().toString().startsWith("0932")))
				telEditText.setText("0932");
				buyDirectButton.setBackgroundResource(R.drawable.shop_btn_buy_direct_active_taliya);
				buyPinButton.setBackgroundResource(R.drawable.shop_btn_buy_pin_deactive_taliya);
				// Direct mode has no number choice, so the number gallery is hidden and a submit
				// fixes shopData[3] to "1" instead.
				numberContainer.setVisibility(View.GONE);
				priceGallery.setAdapter(directAdapter);
				// Clears any error marks left by a failed submit in the other mode.
				hideErrors();
				directMode=true;
			}
		});
		// pin purchase mode
		buyPinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buyDirectButton.setBackgroundResource(R.drawable.shop_btn_buy_direct_deactive_taliya);
				buyPinButton.setBackgroundResource(R.drawable.shop_btn_buy_pin_active_taliya);
				numberContainer.setVisibility(View.VISIBLE);
				priceGallery.setAdapter(pinAdapter);
				// Switching back restores the saved number and discards anything typed while in
				// direct mode.
				telEditText.setText(userInfo.getNumber());
				hideErrors();
				directMode=false;
			}
		});
		// help tel
		supportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PhoneDialer.callNumber(activity, "02100000000");
			}
		});
	}

	/**
	 * POST VIEW INIT
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// getWidth is 0 until layout, so the widths are taken once the window has focus. initViews
		// follows the first time the window gets focus.
		layoutWidth = findViewById(R.id.shope_taliya_swipe_layout).getWidth();
		itemWidth = findViewById(R.id.shope_taliya_swipe_item).getWidth();
		if (swipeHelper == null) initViews();
	}

	@Override
	protected void onStop() {
		// Both onStop and onPause set the same leftward slide for the transition away from this
		// screen.
		overridePendingTransition(R.anim.translate_left_second,
				R.anim.translate_left_first);
		super.onStop();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.translate_left_second,
				R.anim.translate_left_first);
		super.onPause();
	}

	private class SwipeHelper {
		/* local variables */
		Intent intent;
		LinearLayout.LayoutParams layoutParams;
		int rawX = 0, lastX = 0, delta = 0, offset = 0;
		/**
		 * Example: layoutWidth 600 and itemWidth 100 give halfWidth 300 and maxOffset 500.
		 */
		int halfWidth = layoutWidth / 2, maxOffset = layoutWidth - itemWidth;
		/* listener */
		public View.OnTouchListener touchListener;

		public SwipeHelper() {
			// initViews sets context to this activity before building SwipeHelper, so the cast
			// yields the same activity.
			activity=(Activity)context;
			touchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					layoutParams = (LinearLayout.LayoutParams) v
							.getLayoutParams();
					int action = MotionEventCompat.getActionMasked(event);
					boolean consumed = true;
					// Raw screen coordinates keep the finger position steady while the view itself
					// moves.
					rawX = (int) event.getRawX();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						hideErrors();
						lastX = rawX;
						break;
					case MotionEvent.ACTION_UP:
						// Only a drag past half the track is treated as a submit, for example more
						// than 300 px on a 600 px track.
						if (offset > halfWidth) {
							// validand data
							String email = emailEditText.getText().toString();
							String tel = telEditText.getText().toString();
							boolean invalidEmail = !UserPreferences
									.isValidEmail(email);
							// shopData is filled before validation in both modes, so a rejected
							// submit still leaves the latest values in the shared array.
							boolean invalidTel=false;
							shopData[1] = "3";
							if(directMode){
								// Direct mode accepts only an 11-character number that starts with
								// the prefix the direct button fills in, which means the prefix
								// plus seven more characters. Pin mode uses the general
								// UserPreferences rule.
								invalidTel=(tel.length()!=11)||(!tel.startsWith("0932"));
								shopData[0] = "2";
								shopData[3]="1";
							}else{
								invalidTel= !UserPreferences.isValidNumber(tel);
								shopData[0] = "1";
								shopData[3] = numberGallery.getSelectedView()
										.getTag().toString();
							}
							// priceGallery holds whichever adapter the current mode installed, so
							// this tag comes from the pin or the direct list.
							shopData[2] = priceGallery.getSelectedView()
									.getTag().toString();
							shopData[4] = emailEditText.getText().toString();
							shopData[5] = telEditText.getText().toString();
							shopData[6] = bankGallery.getSelectedView()
									.getTag().toString();
							if (!invalidTel && !invalidEmail) {
								// all data is validated! it`s success
								// run intent action
								intent = new Intent(context,
										ShopConfirmActivity.class);
								intent.putExtra("shop_confirm_data", shopData);
								startActivity(intent);
							} else {
								// not all data availbale! so we make it noticable
								scrollView.fullScroll(View.FOCUS_DOWN);
								if (invalidTel) {
									ShopTaliyaActivity.this.telContainer
											.setBackgroundResource(R.drawable.edit_text_main_red_bg);
									ShopTaliyaActivity.this.telError
											.setVisibility(View.VISIBLE);
								}
								if (invalidEmail) {
									ShopTaliyaActivity.this.emailContainer
											.setBackgroundResource(R.drawable.edit_text_main_red_bg);
									ShopTaliyaActivity.this.emailError
											.setVisibility(View.VISIBLE);
								}
							}
						}
						// reset back to original layout size/move back to
						// origin
						layoutParams.setMargins(0, 0, 0, 0);
						v.setLayoutParams(layoutParams);
						offset = 0;
						break;
					case MotionEvent.ACTION_CANCEL:
						// a drag that the scroll view takes over snaps back as a release does
						layoutParams.setMargins(0, 0, 0, 0);
						v.setLayoutParams(layoutParams);
						offset = 0;
						break;
					case MotionEvent.ACTION_MOVE:
						// offset keeps adding the finger movement even while the margin is held.
						// Example: with maxOffset 500, moves of +200 then +350 give offset 550
						// while the margin stays at 200.
						delta = rawX - lastX;
						lastX = rawX;
						offset += delta;
						if (offset < maxOffset && offset > 0) {
							layoutParams.setMargins(offset, 0, 0, 0);
							v.setLayoutParams(layoutParams);
						}
						break;
					default:
						// Other actions, such as extra pointers, are not consumed.
						consumed = false;
						break;
					}
					return consumed;
				}
			};
		}
	}

	/**
	 * Resets both fields' backgrounds and hides their messages. It is called at the start of every
	 * drag and on each mode switch.
	 */
	private void hideErrors() {
		emailError.setVisibility(View.GONE);
		telError.setVisibility(View.GONE);
		emailContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
		telContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
	}
}

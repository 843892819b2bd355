/*
 * Shows a shop form with three selection galleries plus phone and email fields, and submits it
 * when the user drags a slider item past half of its track. Setup waits for window focus:
 * onWindowFocusChanged measures the track and item widths, then runs initViews once to wire the
 * galleries, prefilled fields, help overlay and touch listeners. SwipeHelper copies those widths
 * when it is built and moves the item by changing its left margin while dragging. On release it
 * validates the two fields, then either fills shopData and starts ShopConfirmActivity or marks the
 * bad fields red. hideErrors clears those marks at the start of each drag.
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

public class ShopRightelActivity extends Activity {

	/* dependencies */
	Context context;
	Activity activity;
	UserPreferences userInfo;
	/* data */
	final Handler handler = new Handler();
	/* UI Elementes and data holders */
	View backButton, supportButton;
	/**
	 * On submit, the tag on each gallery's selected view becomes one entry of shopData.
	 */
	Gallery priceGallery, numberGallery, bankGallery;
	EditText emailEditText, telEditText;
	View emailContainer, telContainer, emailError, telError, priceContainer,
			numberContainer;
	ScrollView scrollView;
	View helpView, swipeItem;
	/* swipe helper */
	SwipeNavigator swipeNavigator;
	/**
	 * Stays null until initViews runs, so it also serves as the flag that limits initViews to a
	 * single run.
	 */
	SwipeHelper swipeHelper;
	/* pre computed values */
	int layoutWidth, itemWidth, animTime, backgroundColor;
	/* temp vars */
	String[] shopData = new String[7];

	/**
	 * MAIN ELEMENT LAYOUT .
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_rightel);
		overridePendingTransition(R.anim.translate_right_second, R.anim.stay);
	}

	/**
	 * INIT VIEWS
	 */
	private void initViews() {
		// initViews is only reached from onWindowFocusChanged, after setContentView, so every
		// findViewById below resolves against the shop layout.
		context = this;
		activity = this;
		userInfo = new UserPreferences(context);

		backButton = findViewById(R.id.shop_rightel_back_btn);
		priceGallery = (Gallery) findViewById(R.id.shop_rightel_gallery_price);
		numberGallery = (Gallery) findViewById(R.id.shop_rightel_gallery_number);
		bankGallery = (Gallery) findViewById(R.id.shop_rightel_gallery_bank);
		telEditText = (EditText) findViewById(R.id.shop_rightel_edittext_tel);
		telContainer = findViewById(R.id.shop_rightel_edittext_tel_container);
		telError = findViewById(R.id.shop_rightel_edittext_tel_error);
		emailEditText = (EditText) findViewById(R.id.shop_rightel_edittext_email);
		emailContainer = findViewById(R.id.shop_rightel_edittext_email_container);
		emailError = findViewById(R.id.shop_rightel_edittext_email_error);
		priceContainer = findViewById(R.id.shop_rightel_div_price_container);
		numberContainer = findViewById(R.id.shop_rightel_div_number_container);
		supportButton = findViewById(R.id.shop_rightel_support);
		scrollView = (ScrollView) findViewById(R.id.shop_rightel_main_scrolview);
		helpView = activity.findViewById(R.id.main_front_help);
		final SharedPreferences settings = context.getSharedPreferences(
				"eways_pref", Context.MODE_PRIVATE);
		// The flag defaults to true when absent, so the help overlay appears on the first run
		// only; it is written false at once, and commit writes it synchronously.
		// ShopTaliyaActivity uses the same key, so seeing the help on either screen hides it on
		// both.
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
		// The back button's fade-in is delayed by one animTime period.
		fadeAnimation.setStartOffset(animTime);
		backButton.setAnimation(fadeAnimation);
		// gallery price
		priceGallery.setAdapter(new SelectorAdapter(context, 1, 4));
		// gallery number
		numberGallery.setAdapter(new SelectorAdapter(context, 2, 0));
		// gallery bank
		bankGallery.setAdapter(new SelectorAdapter(context, 3, 0));
		// Starts the bank gallery on its second item rather than the first.
		bankGallery.setSelection(1);
		// bottom texts
		telEditText.setText(userInfo.getNumber());
		emailEditText.setText(userInfo.getEmail());
		// touch listener and helper
		swipeNavigator = new SwipeNavigator(context, null, true);
		// The back button reacts to a swipe gesture through SwipeNavigator rather than to a click.
		backButton.setOnTouchListener(swipeNavigator.touchListener);
		// touch listener and helper
		swipeItem = findViewById(R.id.shope_rightel_swipe_item);
		// Must be built after layoutWidth and itemWidth are set, because its field initializers
		// copy them into halfWidth and maxOffset only once.
		swipeHelper = new SwipeHelper();
		swipeItem.setOnTouchListener(swipeHelper.touchListener);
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
		// Widths are read here rather than in onCreate because getWidth returns 0 until the views
		// are laid out. initViews runs after these reads, the first time the window gets focus.
		layoutWidth = findViewById(R.id.shope_rightel_swipe_layout).getWidth();
		itemWidth = findViewById(R.id.shope_rightel_swipe_item).getWidth();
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

	/**
	 * Tracks one horizontal drag of the slider item; offset is the total distance dragged to the
	 * right since the last release or cancel.
	 */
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
		public View.OnTouchListener touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The item's parent is expected to be a LinearLayout, and the drag is drawn by
				// changing the item's left margin.
				layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
				int action = MotionEventCompat.getActionMasked(event);
				boolean consumed = true;
				// Raw screen coordinates are used so that moving the view does not shift the
				// measured finger position.
				rawX = (int) event.getRawX();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					hideErrors();
					lastX = rawX;
					break;
				case MotionEvent.ACTION_UP:
					// A release counts as a submit only if the drag went past half the track, for
					// example more than 300 px on a 600 px track. A shorter drag just snaps back.
					if (offset > halfWidth) {
						// validand data
						String email = emailEditText.getText().toString();
						String tel = telEditText.getText().toString();
						// Both checks run before branching, so both fields can be flagged in one
						// release.
						boolean invalidEmail = !UserPreferences
								.isValidEmail(email);
						boolean invalidTel = !UserPreferences.isValidNumber(tel);
						if (!invalidTel && !invalidEmail) {
							// all data is validated! it`s success
							// save data
							shopData[0] = "1";
							shopData[1] = "4";
							shopData[2] = priceGallery.getSelectedView()
									.getTag().toString();
							shopData[3] = numberGallery.getSelectedView()
									.getTag().toString();
							shopData[4] = emailEditText.getText().toString();
							shopData[5] = telEditText.getText().toString();
							shopData[6] = bankGallery.getSelectedView()
									.getTag().toString();
							// run intent action
							intent = new Intent(context,
									ShopConfirmActivity.class);
							intent.putExtra("shop_confirm_data", shopData);
							startActivity(intent);
						} else {
							// not all data availbale! so we make it noticable
							scrollView.fullScroll(View.FOCUS_DOWN);
							if (invalidTel) {
								ShopRightelActivity.this.telContainer
										.setBackgroundResource(R.drawable.edit_text_main_red_bg);
								ShopRightelActivity.this.telError
										.setVisibility(View.VISIBLE);
							}
							if (invalidEmail) {
								ShopRightelActivity.this.emailContainer
										.setBackgroundResource(R.drawable.edit_text_main_red_bg);
								ShopRightelActivity.this.emailError
										.setVisibility(View.VISIBLE);
							}
						}
					}
					// reset back to original layout size/move back to origin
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
					// offset keeps adding the finger movement even while the margin is held, so
					// the item moves only while the total lies strictly between 0 and maxOffset.
					// Example: with maxOffset 500, moves of +200 then +350 bring offset to 550.
					// The margin stays at 200, and a release then counts as a submit.
					delta = rawX - lastX;
					lastX = rawX;
					offset += delta;
					if (offset < maxOffset && offset > 0) {
						layoutParams.setMargins(offset, 0, 0, 0);
						v.setLayoutParams(layoutParams);
					}
					break;
				default:
					// Other actions, such as extra pointers going down, are not consumed.
					consumed = false;
					break;
				}
				return consumed;
			}
		};
	}

	/**
	 * Restores both fields to their normal background and hides their messages. It is called at
	 * the start of every drag.
	 */
	private void hideErrors() {
		emailError.setVisibility(View.GONE);
		telError.setVisibility(View.GONE);
		emailContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
		telContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
	}
}

/*
 * Builds the purchase form for a second operator in direct or PIN mode and opens
 * ShopConfirmActivity once a slider is dragged past half its track and the number and email pass
 * their checks. onWindowFocusChanged measures the slider, then runs initViews once, which finds
 * the views, fills the galleries and stored details, and wires the mode buttons and SwipeHandler.
 * Here both modes pick their amount from the same price gallery: the mode buttons swap it between
 * two prepared adapters and set directSelected, and a release of the slider reads them to build
 * confirmData.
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
import ir.galvetor.android.startup.SelectorAdapter;
import ir.galvetor.android.model.PhoneDialer;
import ir.galvetor.android.model.SwipeNavigator;
import ir.galvetor.android.model.UserPreferences;

public class ShopMCIActivity extends Activity {
	
	Context context;
	Activity activity;
	
	View backButton;
	Gallery priceGallery;
	
	Gallery numberGallery;
	Gallery bankGallery;
	
	ScrollView mainScrollView;
	

	
	EditText telEditText;
	View telContainer;
	View telError;
	
	EditText emailEditText;
	View emailContainer;
	View emailError;
	
	View directBuyButton;
	View pinBuyButton;
	
	View numberContainer;
	
	View helpView;
	
	View supportButton;
	
	int animTime;
	int backgroundColor;
	
	UserPreferences userInfo;
	
	SwipeHandler swipeHandler;
	SwipeNavigator swipeNavigator;
	
	View swipeItem;
	
	/**
	 * Pixel widths of the slider track and knob, read on every focus change but used by
	 * SwipeHandler only at construction.
	 */
	int swipeLayoutWidth;
	int swipeItemWidth;
	
	final Handler handler = new Handler();
	
	boolean directSelected = false;
	
	/**
	 * Same slot layout as the other operator screen, except that [1] is "2" here and [3] is a
	 * fixed "1" in direct mode.
	 */
	String confirmData[] = new String[7];
	
	/**
	 * The mode buttons swap priceGallery between these two lists, so the price tag read on release
	 * comes from the current mode's list.
	 */
	SelectorAdapter pinAdapter;
	SelectorAdapter directAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_mci);	
		overridePendingTransition(R.anim.translate_right_second,R.anim.stay);
	}
	
	/**
	 * Called from onWindowFocusChanged the first time the window gets focus; later focus changes
	 * keep what the user typed and chose.
	 */
	private void initViews()
	{
		context = this;	
		activity = this;
		
		userInfo = new UserPreferences(context);
				
	
		backButton = findViewById(R.id.shop_mci_back_btn);
		priceGallery = (Gallery) findViewById(R.id.shop_mci_gallery_price);
		
		numberGallery = (Gallery) findViewById(R.id.shop_mci_gallery_number);
		bankGallery = (Gallery) findViewById(R.id.shop_mci_gallery_bank);
		
		
		telEditText = (EditText) findViewById(R.id.shop_mci_edittext_tel);
		
		
		
		emailEditText = (EditText) findViewById(R.id.shop_mci_edittext_email);
		emailContainer = findViewById(R.id.shop_mci_edittext_email_container);
		emailError = findViewById(R.id.shop_mci_edittext_email_error);
		
		telContainer = findViewById(R.id.shop_mci_edittext_tel_container);
		telError = findViewById(R.id.shop_mci_edittext_tel_error);
		
		
		
		directBuyButton = findViewById(R.id.shop_mci_btn_buy_direct);
		pinBuyButton = findViewById(R.id.shop_mci_btn_buy_pin);
		
		
		numberContainer =  findViewById(R.id.shop_mci_div_number_container);
		
		supportButton = findViewById(R.id.shop_mci_support);
		
		mainScrollView = (ScrollView) findViewById(R.id.shop_mci_main_scrolview);
		
		//init
		helpView = activity.findViewById(R.id.main_front_help);
		
		// The first-run key is also used by the other operator shop screen, so the help overlay
		// shows on whichever opens first, and the flag is cleared once it is shown rather than
		// when it is dismissed.
		SharedPreferences sharedPreferences = context.getSharedPreferences("eways_pref",Context.MODE_PRIVATE);
		if(sharedPreferences.getBoolean("first_shopOperatorActivity", true))
		{
			helpView.setVisibility(View.VISIBLE);
			
			helpView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					helpView.setVisibility(View.GONE);
				}
			});
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("first_shopOperatorActivity", false);
			editor.commit();
		}
		
		
		animTime = getResources().getInteger(R.integer.anim_time);
		backgroundColor = getResources().getColor(R.color.main_background_color);
		
		Animation initAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
		initAnim.setStartOffset(animTime);
		backButton.setAnimation(initAnim);
		
		
		//set adapters
		pinAdapter = new SelectorAdapter(context,1,2);
		directAdapter = new SelectorAdapter(context,1,5);
		
		// PIN prices are the starting list; direct mode swaps in the other list later.
		if(priceGallery.getAdapter() == null)
			priceGallery.setAdapter(pinAdapter);
		
		
		numberGallery.setAdapter(new SelectorAdapter(context,2,0));
		bankGallery.setAdapter(new SelectorAdapter(context,3,0));
		// The bank gallery starts on its second item.
		bankGallery.setSelection(1);
		
		
		
		//userinfo
		telEditText.setText(userInfo.getNumber());
		emailEditText.setText(userInfo.getEmail());
		
		swipeNavigator = new SwipeNavigator(context,null,true);
		backButton.setOnTouchListener(swipeNavigator.touchListener);
		
		
		swipeItem = findViewById(R.id.shope_mci_swipe_item);
		//swipe Handler
		swipeHandler = new SwipeHandler();
		swipeItem.setOnTouchListener(swipeHandler.touchListener);
		
		
		//Listeners
		
		directBuyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Any text not already starting with "091", including an empty field, is replaced
				// by the prefix alone.
				if(!telEditText.getText().toString().startsWith("091")){
				telEditText.setText("091");
				}
				
				directBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_direct_active_hamrah);
				pinBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_pin_deactive_hamrah);
				numberContainer.setVisibility(View.GONE);
				// Direct mode keeps the price gallery but shows the direct price list and hides
				// the number gallery.
				priceGallery.setAdapter(directAdapter);
				
				resetErrors();
				directSelected = true;
				
			}
		});
		
		
		pinBuyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				directBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_direct_deactive_hamrah);
				pinBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_pin_active_hamrah);
				numberContainer.setVisibility(View.VISIBLE);
				priceGallery.setAdapter(pinAdapter);
				
				// Returning to PIN mode restores the stored number in place of anything typed for
				// direct mode.
				telEditText.setText(userInfo.getNumber());
				
				
				resetErrors();
				
				directSelected = false;
				
			}
		});
		
		
		supportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				PhoneDialer.callNumber(activity, "02100000");
			}
		});
		
			
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		// Stored before initViews, since the SwipeHandler built there reads these widths in its
		// field initialisers.
		swipeLayoutWidth = findViewById(R.id.shope_mci_swipe_layout).getWidth();
		swipeItemWidth = findViewById(R.id.shope_mci_swipe_item).getWidth();
				
		
		// The SwipeHandler check makes initViews run only on the first focus change.
		if (swipeHandler == null) initViews();	
		
	}
	@Override
	protected void onStop() 
	{
		overridePendingTransition(R.anim.translate_left_second, R.anim.translate_left_first);
		super.onStop();
	}
	@Override
	protected void onPause() 
	{
		overridePendingTransition(R.anim.translate_left_second, R.anim.translate_left_first);
		super.onPause();
	}
	
	/**
	 * Only the email and number fields carry errors here, since the amount comes from a gallery.
	 */
	private void resetErrors()
	{
		emailError.setVisibility(View.GONE);
		telError.setVisibility(View.GONE);
		
		emailContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
		telContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
	}
	
	private class SwipeHandler
	{
		Intent intent;
		LinearLayout.LayoutParams layoutParams;
		
		int rawX = 0;
		int lastX = 0;
		int delta = 0;
		int offset =0;
		
		/**
		 * With a 400 px track and a 100 px knob these become 200 and 300, fixed for the handler's
		 * lifetime.
		 */
		int halfWidth = swipeLayoutWidth/2;
		int maxOffset = swipeLayoutWidth - swipeItemWidth;
		
		
		public SwipeHandler() {
			// context and activity are both this activity when initViews creates the handler, so
			// the cast leaves activity unchanged.
			activity = (Activity) context;
		}
		
		public View.OnTouchListener touchListener = new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
				
				int action = MotionEventCompat.getActionMasked(event);
				
				rawX = (int) event.getRawX();
				
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					resetErrors();
					lastX = rawX;
					return true;
				case MotionEvent.ACTION_UP:
					
					
					// A release at or below halfWidth only snaps the knob back.
					if(offset > halfWidth)
					{
						//validation
						String email = emailEditText.getText().toString();
						String mobileNumber = telEditText.getText().toString();
						
						boolean invalidMobile = false;
						boolean invalidEmail = false;
												
						if(!UserPreferences.isValidEmail(email))
						{
							invalidEmail = true;
						}
						
						confirmData[1] = "2";
						if(directSelected)
						{
							// Direct mode needs 11 characters starting with "091": "09121234567"
							// passes, "0912123456" fails on length.
							if(mobileNumber.length() != 11)
							{
								invalidMobile = true;
							}
							else
							{
								if(!mobileNumber.startsWith("091"))
								{
									invalidMobile = true;
								}
							}
							
							
							confirmData[0] = "2";
							confirmData[2] = priceGallery.getSelectedView().getTag().toString();
							// Direct orders send a fixed "1" in the slot that PIN orders use for
							// the number tag.
							confirmData[3] = "1";
							
						}
						else
						{
							// PIN mode leaves the number check to UserPreferences.isValidNumber,
							// with no prefix rule applied here.
							if(!UserPreferences.isValidNumber(mobileNumber)) 
							{
								invalidMobile = true;
							}
							
							confirmData[0] = "1";
							confirmData[2] = priceGallery.getSelectedView().getTag().toString();
							confirmData[3] = numberGallery.getSelectedView().getTag().toString();
						}
						
						
						
						
						confirmData[4] = emailEditText.getText().toString();
						confirmData[5] = telEditText.getText().toString();
						confirmData[6] = bankGallery.getSelectedView().getTag().toString();
						
						
						// On failure the form scrolls to the bottom and marks the bad fields,
						// leaving the typed number unchanged.
						if(invalidMobile || invalidEmail)
						{
							//show errors
							mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
							if(invalidMobile)
							{
								telContainer.setBackgroundResource(R.drawable.edit_text_main_red_bg);
								telError.setVisibility(View.VISIBLE);
							}
							if(invalidEmail)
							{
								emailContainer.setBackgroundResource(R.drawable.edit_text_main_red_bg);
								emailError.setVisibility(View.VISIBLE);
							}
							
							
						}
						else
						{
							
							// Opens the confirm screen with the order as a String array extra
							// under "shop_confirm_data", keeping this screen open.
							intent = new Intent(context,ShopConfirmActivity.class);
							intent.putExtra("shop_confirm_data", confirmData);
							startActivity(intent);
							
						}
						
						
					}
					
					
					// Every release resets the knob margin and offset, so the next drag begins
					// from 0.
					layoutParams.setMargins(0, 0, 0, 0);
					v.setLayoutParams(layoutParams);
					offset = 0;
					
					return true;
					
				case MotionEvent.ACTION_CANCEL:
					// a drag that the scroll view takes over snaps back as a release does
					layoutParams.setMargins(0, 0, 0, 0);
					v.setLayoutParams(layoutParams);
					offset = 0;
					return true;
					
				case MotionEvent.ACTION_MOVE:
					
					delta = rawX - lastX;
					
					lastX = rawX;
					
					offset +=delta;
					
					// offset keeps adding up beyond the range, but the knob moves only while
					// offset is strictly between 0 and maxOffset.
					if(offset < maxOffset && offset > 0)
					{
						layoutParams.setMargins(offset, 0, 0, 0);
						v.setLayoutParams(layoutParams);
					}
				
					return true;

				default:
					break;
				}
				
				// Actions not handled above are not consumed.
				return false;
			}
		};
	}
}

/*
 * Builds the purchase form for one operator in two modes, direct top-up and PIN, and opens
 * ShopConfirmActivity once a slider is dragged past half its track and the inputs pass their
 * checks. Setup waits for the first window focus: onWindowFocusChanged measures the slider track
 * and knob, then initViews finds the views, fills the galleries and the stored number and email,
 * and wires the mode buttons and the SwipeHandler. The mode buttons set directSelected, which
 * decides which fields are shown and which checks and confirmData layout a release of the slider
 * uses. resetErrors clears the red error state on each mode change and on each touch-down on the
 * slider.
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
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.PhoneDialer;
import ir.galvetor.android.model.SwipeNavigator;
import ir.galvetor.android.model.UserPreferences;

public class ShopIrancellActivity extends Activity {

	
	/**
	 * Both are this activity, assigned in initViews, so they stay null until the window first
	 * gains focus.
	 */
	Context context;
	Activity activity;
	AppDatabase dataHelper;
	
	View backButton;
	Gallery priceGallery;
	Gallery numberGallery;
	Gallery bankGallery;
	Gallery typeGallery;
	ScrollView mainScrollView;
	
	View typeContainer;
	
	EditText telEditText;
	View telContainer;
	View telError;
	
	
	EditText emailEditText;
	View emailContainer;
	View emailError;
	
	EditText priceEditText;
	View priceContainer;
	View priceError;
	
	View priceGalleryContainer;
	View numberContainer;
	
	View directBuyButton;
	View pinBuyButton;
	
	View helpView;
	
	View supportButton;
	
	int animTime;
	int backgroundColor;
	
	UserPreferences userInfo;
	
	
	/**
	 * Besides handling the slider, a null value here tells onWindowFocusChanged that initViews has
	 * not run yet.
	 */
	SwipeHandler swipeHandler;
	SwipeNavigator swipeNavigator;
	
	
	View swipeItem;
	/**
	 * Pixel widths of the slider track and its knob, read again on every focus change but used by
	 * SwipeHandler only when it is constructed.
	 */
	int layoutWidth;
	int itemWidth;
	
	final Handler handler = new Handler();
	
	/**
	 * False until the direct button is pressed; the release handler picks its checks and
	 * confirmData layout from it.
	 */
	boolean directSelected = false;
	
	/**
	 * Order handed to the confirm screen: [0] "2" direct or "1" PIN, [1] "1" for this screen, [2]
	 * type tag or price tag, [3] amount or number tag, [4] email, [5] number, [6] bank tag. The
	 * same array is refilled on every long enough release, even when the checks then fail.
	 */
	String confirmData[] = new String[7];
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_irancell);	
		// Entry transition; onPause and onStop set the leaving one.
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
		
		
		dataHelper = new AppDatabase(context);
		userInfo = new UserPreferences(context);
				
	
		backButton = findViewById(R.id.shop_irancell_back_btn);
		priceGallery = (Gallery) findViewById(R.id.shop_irancell_gallery_price);
		numberGallery = (Gallery) findViewById(R.id.shop_irancell_gallery_number);
		bankGallery = (Gallery) findViewById(R.id.shop_irancell_gallery_bank);
		typeGallery = (Gallery) findViewById(R.id.shop_irancell_gallery_type);
		
		
		typeContainer = findViewById(R.id.shop_irancell_div_type_container);
		
		telEditText = (EditText) findViewById(R.id.shop_irancell_edittext_tel);
		telContainer = findViewById(R.id.shop_irancell_edittext_tel_container);
		telError = findViewById(R.id.shop_irancell_edittext_tel_error);
		
		emailEditText = (EditText) findViewById(R.id.shop_irancell_edittext_email);
		emailContainer = findViewById(R.id.shop_irancell_edittext_email_container);
		emailError = findViewById(R.id.shop_irancell_edittext_email_error);
		
		
		directBuyButton = findViewById(R.id.shop_irancell_btn_buy_direct);
		pinBuyButton = findViewById(R.id.shop_irancell_btn_buy_pin);
		
		priceEditText =  (EditText) findViewById(R.id.shop_irancell_edittext_price);
		priceContainer =  findViewById(R.id.shop_irancell_edittext_price_container);
		priceError = findViewById(R.id.shop_irancell_edittext_price_error);
		priceGalleryContainer =  findViewById(R.id.shop_irancell_div_price_container);
		numberContainer =  findViewById(R.id.shop_irancell_div_number_container);
		
		supportButton = findViewById(R.id.shop_irancell_support);
		
		mainScrollView = (ScrollView) findViewById(R.id.shop_irancell_main_scrolview);
		
		//init
		helpView = activity.findViewById(R.id.main_front_help);
		
		// The first-run key is also used by the other operator shop screen, so the help overlay
		// appears on whichever of them opens first and then never again.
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
			
			// The flag is cleared as soon as the overlay is shown, not when it is tapped away, so
			// leaving without tapping still counts as seen.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("first_shopOperatorActivity", false);
			editor.commit();
		}
		
		
		animTime = getResources().getInteger(R.integer.anim_time);
		backgroundColor = getResources().getColor(R.color.main_background_color);
		
		Animation initAnim = AnimationUtils.loadAnimation(this, R.anim.fade);
		// The back button fades in only after a delay of one anim_time.
		initAnim.setStartOffset(animTime);
		backButton.setAnimation(initAnim);
		
		
		//set adapters
		priceGallery.setAdapter(new SelectorAdapter(context,1,1));
		numberGallery.setAdapter(new SelectorAdapter(context,2,0));
		bankGallery.setAdapter(new SelectorAdapter(context,3,0));
		// The bank and type galleries start on their first item.
		bankGallery.setSelection(0);
		
		typeGallery.setAdapter(new SelectorAdapter(context,6,0));
		typeGallery.setSelection(0);
		
		
		//userinfo
		telEditText.setText(userInfo.getNumber());
		emailEditText.setText(userInfo.getEmail());
		
		// The back button's drag goes to SwipeNavigator, while the slider below gets its own
		// SwipeHandler.
		swipeNavigator = new SwipeNavigator(context,null,true);
		backButton.setOnTouchListener(swipeNavigator.touchListener);
		
		
		// SwipeHandler's field initialisers read layoutWidth and itemWidth, so it must be built
		// after onWindowFocusChanged has stored them.
		swipeItem = findViewById(R.id.shope_irancell_swipe_item);
		//swipe Handler
		swipeHandler = new SwipeHandler();
		swipeItem.setOnTouchListener(swipeHandler.touchListener);
		
		
		//Listeners
		
		directBuyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				// Direct purchase needs a number from this operator. The prefix is filled in only
				// when the field doesn't already start with one of its prefixes, so a matching
				// number is kept.
				if(!telEditText.getText().toString().startsWith("093")
						&& !telEditText.getText().toString().startsWith("094")){
				// Any text without one of the two prefixes, including an empty field, is replaced
				// by "093" alone.
				telEditText.setText("093");
				}
				
				directBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_direct_active_irancell);
				pinBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_pin_deactive_irancell);
				// Direct mode shows the typed amount and the type gallery and hides the price and
				// number galleries.
				priceContainer.setVisibility(View.VISIBLE);
				priceGalleryContainer.setVisibility(View.GONE);
				numberContainer.setVisibility(View.GONE);
				resetErrors();
				directSelected = true;
				typeContainer.setVisibility(View.VISIBLE);
				
			}
		});
		
		
		pinBuyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				
				directBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_direct_deactive_irancell);
				pinBuyButton.setBackgroundResource(R.drawable.shop_btn_buy_pin_active_irancell);
				priceContainer.setVisibility(View.GONE);
				priceGalleryContainer.setVisibility(View.VISIBLE);
				numberContainer.setVisibility(View.VISIBLE);
				typeContainer.setVisibility(View.GONE);
				resetErrors();
				
				// Returning to PIN mode drops any prefix typed in direct mode and restores the
				// stored number.
				telEditText.setText(userInfo.getNumber());
				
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
		
		// The widths are read before the initViews call so that the SwipeHandler created there
		// computes its thresholds from them.
		layoutWidth = findViewById(R.id.shope_irancell_swipe_layout).getWidth();
		itemWidth = findViewById(R.id.shope_irancell_swipe_item).getWidth();
				
		
		// Runs initViews only on the first focus change, so later ones keep the user's input and
		// selections.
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
	 * Hides all three error labels and resets their field backgrounds, whether or not they were
	 * shown.
	 */
	private void resetErrors()
	{
		emailError.setVisibility(View.GONE);
		priceError.setVisibility(View.GONE);
		telError.setVisibility(View.GONE);
		
		emailContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
		telContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
		priceContainer.setBackgroundResource(R.drawable.edit_text_main_bg);
	}
	
	
	/**
	 * Drag-to-confirm slider: the knob's left margin follows a running offset, and a release past
	 * half the track validates and submits the form.
	 */
	private class SwipeHandler
	{
		Intent intent;
		LinearLayout.LayoutParams layoutParams; 
		int rawX = 0;
		int lastX = 0;
		int delta = 0;
		int offset =0;
		
		/**
		 * Computed once at construction; e.g. a 400 px track and a 100 px knob give halfWidth 200
		 * and maxOffset 300.
		 */
		int halfWidth = layoutWidth/2;
		int maxOffset = layoutWidth - itemWidth;
		
		
		public View.OnTouchListener touchListener = new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// The cast requires the knob's parent to be a LinearLayout.
				layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
				
				int action = MotionEventCompat.getActionMasked(event);
				
				rawX = (int) event.getRawX();
				
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// A new touch hides the errors left from the previous attempt.
					resetErrors();
					lastX = rawX;
					return true;
				case MotionEvent.ACTION_UP:
					
					
					// Drags that end at or below halfWidth only snap back and submit nothing.
					if(offset > halfWidth)
					{
						//validation
						String email = emailEditText.getText().toString();
						
						String mobileNumber = telEditText.getText().toString();
						
						boolean invalidMobile = false;
						boolean invalidEmail = false;
						boolean invalidPriceNo = false;
						boolean isSim = false;
						
						
						if(!UserPreferences.isValidEmail(email))
						{
							invalidEmail = true;
						}
						
						confirmData[1] = "1";
						if(directSelected)
						{
							String bundleId = typeGallery.getSelectedView().getTag().toString();
							
							// type "43" needs a 094 number, the others a 093 number
							isSim = bundleId.equals("43");
							
							int price = 1;
							try
							{
								// Empty text, non-digits or a number beyond int range throw, so
								// price becomes 0 and fails the range check below.
								price = Integer.parseInt(priceEditText.getText().toString());
							}
							catch(Exception e)
							{
								price = 0;
							}
							
							
							// Accepted amounts are 500 to 200000 inclusive, so 499 fails and 500
							// passes.
							if(price < 500 || price > 200000)
							{
								invalidPriceNo = true;
							}
							
							
							
							// The number needs 11 characters and a prefix matching the chosen
							// type; "09351234567" passes for any type except "43", which needs a
							// "094" start.
							if(mobileNumber.length() != 11)
							{
								invalidMobile = true;
							}
							else
							{
								if(mobileNumber.startsWith("094"))
								{
									if(!isSim)
									{
										invalidMobile = true;
									}
								}
								else if(mobileNumber.startsWith("093"))
								{
									if(isSim)
									{
										invalidMobile = true;
									}
								}
								else
								{
									invalidMobile = true;
								}
							}
							
							
							
							confirmData[0] = "2";
							confirmData[2] = bundleId;
							// Sends the typed text, not the parsed value, with a "0" appended, so
							// "5000" is passed on as "50000".
							confirmData[3] = priceEditText.getText().toString() + "0";
							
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
						
						
						// On any failure the form scrolls to the bottom, the bad fields turn red,
						// and the confirm screen is not opened.
						if(invalidMobile || invalidEmail || invalidPriceNo)
						{
							//show errors
							mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
							if(invalidMobile)
							{
								telContainer.setBackgroundResource(R.drawable.edit_text_main_red_bg);
								telError.setVisibility(View.VISIBLE);
								
								// After a number error, direct mode resets the field to the prefix
								// the chosen type needs, while PIN mode leaves the typed text as
								// it is.
								if(isSim)
									telEditText.setText("094");
								else if(directSelected)
									telEditText.setText("093");
							}
							if(invalidEmail)
							{
								emailContainer.setBackgroundResource(R.drawable.edit_text_main_red_bg);
								emailError.setVisibility(View.VISIBLE);
							}
							
							if(invalidPriceNo)
							{
								priceContainer.setBackgroundResource(R.drawable.edit_text_main_red_bg);
								priceError.setVisibility(View.VISIBLE);
							}
							
							
						}
						else
						{
							
							// Opens the confirm screen without finishing this one; the order
							// travels as a String array extra under "shop_confirm_data".
							intent = new Intent(context,ShopConfirmActivity.class);
							intent.putExtra("shop_confirm_data", confirmData);
							startActivity(intent);
							
						}
						
						
					}
					
					
					// Every release, valid or not, puts the knob back at the start and zeroes
					// offset so the next drag begins from 0.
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
					
					// offset keeps adding up even outside the track and can go negative, so a drag
					// that starts leftwards has to make up that distance first.
					offset +=delta;
					
					// The knob moves only while offset is strictly between 0 and maxOffset;
					// dragging 350 px on a 300 px range leaves it at its last position inside the
					// range, yet the release still sees offset 350.
					if(offset < maxOffset && offset > 0)
					{
						layoutParams.setMargins(offset, 0, 0, 0);
						v.setLayoutParams(layoutParams);
					}
				
					return true;

				default:
					break;
				}
				
				// Actions not handled above, such as extra pointers, are not consumed.
				return false;
			}
		};
	}
}

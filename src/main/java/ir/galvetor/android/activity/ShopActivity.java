/*
 * Shows the shop's landing screen. It lays out two justified text blocks, shows a help overlay on
 * the first visit only, gives each of four operator buttons a `SwipeNavigator` bound to that
 * operator's shop screen, and attaches a quick-charge swipe once the layout has been measured.
 * Shaking the device opens a confirm dialog, and confirming starts a `ShopDataUpdater`. The
 * updater reports back through the static `messageHandler`, whose result code picks the message
 * for `showMessage`. The static `context` and `dialogShowing` are shared by every static member,
 * so one flag guards against stacked dialogs across shakes, confirms and results.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ir.galvetor.android.R;
import ir.galvetor.android.startup.ShakeDetector;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.QuickChargeSwipe;
import ir.galvetor.android.model.SwipeNavigator;
import ir.galvetor.android.model.ShopDataUpdater;
import ir.galvetor.android.network.AppConnection;
import ir.tgbs.android.persian.JustifiedTextView;

public class ShopActivity extends Activity {

	View backButton;
	View leftMenuLine;
	View irancellButton;
	View hamrahAvalButton;
	View taliaButton;
	View rightelButton;
	View helpView;

	SwipeNavigator swipeNavigator;

	int animTime;
	int swipeLayoutWidth;
	int swipeItemWidth;
	int backgroundColor;

	/**
	 * Static so the static dialog and update methods can reach it. It is reassigned in each
	 * `setupViews`, so those methods always use the most recently created screen.
	 */
	static Context context;
	AppDatabase dataHelper;

	/**
	 * The text view
	 */
	private JustifiedTextView textView;
	private ShakeDetector shakeDetector;

	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);

		setupViews();

	}

	private void setupViews() {
		// initializing
		context = this;
		dataHelper = new AppDatabase(this);
		this.overridePendingTransition(R.anim.translate_right_second,
				R.anim.stay);

		// initializing view object
		this.backButton = findViewById(R.id.shop_back_btn);
		this.leftMenuLine = findViewById(R.id.shop_left_menu_line);
		this.irancellButton = findViewById(R.id.shop_irancell_btn);
		this.hamrahAvalButton = findViewById(R.id.shop_hamrahaval_btn);
		this.taliaButton = findViewById(R.id.shop_talia_btn);
		this.rightelButton = findViewById(R.id.shop_rightel_btn);

		// views for help
		helpView = findViewById(R.id.main_front_help);

		// views for text
		textView = (JustifiedTextView) findViewById(R.id.shop_1);
		// The same `textView` field is reused for both blocks, so afterwards it refers to the
		// second one.
		textView.setText(getResources().getString(R.string.shop_front_text1));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		textView.setLineSpace(6);
		textView.setBackgroundColor(Color.WHITE);
		textView.setAlignment(Paint.Align.RIGHT);

		textView = (JustifiedTextView) findViewById(R.id.shop_2);
		textView.setText(getResources().getString(R.string.shop_front_text2));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		textView.setLineSpace(6);
		textView.setBackgroundColor(Color.WHITE);
		textView.setAlignment(Paint.Align.RIGHT);

		final SharedPreferences prefs = ShopActivity.context
				.getSharedPreferences("eways_pref", Context.MODE_PRIVATE);

		// The preference defaults to true, so the overlay shows when the key has never been
		// written.
		if (prefs.getBoolean("first_ShopActivity", true)) {

			helpView.setVisibility(View.VISIBLE);

			helpView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					helpView.setVisibility(View.GONE);

				}
			});

			// The flag is written straight away, not when the overlay is tapped, so the overlay
			// appears on the first visit only, even if it is never dismissed.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("first_ShopActivity", false);
			editor.commit();

		}

		// initializing constants
		animTime = getResources().getInteger(R.integer.anim_time_btn);
		backgroundColor = getResources()
				.getColor(R.color.main_background_color);

		// initializing animations
		Animation fadeAnimation1 = AnimationUtils.loadAnimation(this,
				R.anim.fade);
		// The offsets are staggered so the buttons fade in one after another; with an `animTime`
		// of 100 they would start at 100, 200, 300 and 400 ms.
		fadeAnimation1.setStartOffset(animTime);
		Animation fadeAnimation2 = AnimationUtils.loadAnimation(this,
				R.anim.fade);
		fadeAnimation2.setStartOffset(animTime * 2);
		Animation fadeAnimation3 = AnimationUtils.loadAnimation(this,
				R.anim.fade);
		fadeAnimation3.setStartOffset(animTime * 3);
		Animation fadeAnimation4 = AnimationUtils.loadAnimation(this,
				R.anim.fade);
		fadeAnimation4.setStartOffset(animTime * 4);

		// setting animations to view object
		leftMenuLine.setAnimation(fadeAnimation1);
		// The menu line, the first operator button and the back button share `fadeAnimation1`, so
		// all three appear together.
		irancellButton.setAnimation(fadeAnimation1);
		hamrahAvalButton.setAnimation(fadeAnimation2);
		taliaButton.setAnimation(fadeAnimation3);
		rightelButton.setAnimation(fadeAnimation4);
		backButton.setAnimation(fadeAnimation1);

		// set Navigation listener to buttons
		swipeNavigator = new SwipeNavigator(context, null, true);
		// The field is overwritten for each button; every earlier navigator stays alive through
		// the touch listener its view holds.
		backButton.setOnTouchListener(swipeNavigator.touchListener);
		swipeNavigator = new SwipeNavigator(context, ShopIrancellActivity.class,
				false);
		irancellButton.setOnTouchListener(swipeNavigator.touchListener);
		swipeNavigator = new SwipeNavigator(context, ShopMCIActivity.class,
				false);
		hamrahAvalButton.setOnTouchListener(swipeNavigator.touchListener);
		swipeNavigator = new SwipeNavigator(context, ShopTaliyaActivity.class,
				false);
		taliaButton.setOnTouchListener(swipeNavigator.touchListener);
		swipeNavigator = new SwipeNavigator(context, ShopRightelActivity.class,
				false);
		rightelButton.setOnTouchListener(swipeNavigator.touchListener);

		final Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

		// ShakeDetector initialization
		shakeDetector = new ShakeDetector(this);
		shakeDetector.setOnShakeListener(new ShakeDetector.ShakeListener() {
			@Override
			public void onShake() {

				// Stops repeated shakes from stacking dialogs. The flag is set after a dialog is
				// shown and cleared by that dialog's buttons or when it is cancelled.
				if (!dialogShowing) {
					vibrator.vibrate(100);
					showUpdateConfirm();

				}
			}
		});

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Widths are read here, not in `onCreate`, because views are measured by the time the
		// window gains focus; before that, `getWidth` returns 0.
		swipeLayoutWidth = findViewById(R.id.shope_swipe_layout).getWidth();
		swipeItemWidth = findViewById(R.id.shope_swipe_item).getWidth();

		// A fresh `QuickChargeSwipe` replaces the old listener on every focus change, so it always
		// uses the current widths.
		findViewById(R.id.shope_swipe_item).setOnTouchListener(
				new QuickChargeSwipe(context, swipeLayoutWidth, swipeItemWidth).touchListener);
	}

	@Override
	protected void onStop() {
		this.overridePendingTransition(R.anim.translate_left_second,
				R.anim.translate_left_first);

		super.onStop();

	}

	@Override
	protected void onPause() {
		this.overridePendingTransition(R.anim.translate_left_second,
				R.anim.translate_left_first);

		// Shake detection stops while the screen is paused and is restarted in `onResume`.
		shakeDetector.pause();

		super.onPause();
	}

	public void onResume() {

		shakeDetector.resume();
		super.onResume();
	}

	private static ShopDataUpdater shopDataUpdater;
	/**
	 * True while a shop dialog is up or an update is running. It blocks new confirm dialogs from
	 * shakes.
	 */
	public static boolean dialogShowing = false;
	// A dialog closed with the back key or a touch outside lets the next shake through too.
	public static DialogInterface.OnCancelListener clearDialogShowing = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			dialogShowing = false;
		}
	};

	static Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Update results: 0 means no update, 1 means an update is available, 2 means an error.
			// Other codes show nothing and let the next shake through.
			switch (msg.what) {
			case 0:
				showMessage(R.string.update_data_not_available);
				break;
			case 1:
				showMessage(R.string.update_data_available);
				break;
			case 2:
				showMessage(R.string.update_data_error);
				break;
			default:
				dialogShowing = false;
			}

		}

	};



	/**
	 * A new updater is created for each confirmed request. Its result arrives later as a `Message`
	 * on `messageHandler`.
	 */
	private static void startUpdate() {

		shopDataUpdater = new ShopDataUpdater(context);
		shopDataUpdater.checkUpdates(ShopActivity.messageHandler);

	}

	private static void showMessage(int messageResId) {

		// A result that comes after the screen has closed has no window to show in.
		if (((Activity) ShopActivity.context).isFinishing()) {
			dialogShowing = false;
			return;
		}

		// Without a connection, the no-internet alert replaces whatever result message was chosen.
		if (!new AppConnection(
				ShopActivity.context).isConnected()) {
			messageResId = R.string.alert_internet_not_available;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.context);
		builder.setMessage(messageResId)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								dialogShowing = false;
							}
						});
		
		builder.setOnCancelListener(clearDialogShowing);
		builder.create().show();
		// The flag is set only once the dialog is actually showing. The OK button and the cancel
		// listener both clear it.
		dialogShowing = true;
	}

	/**
	 * The yes button does not clear `dialogShowing`, so shakes stay blocked while the update runs.
	 * The flag is cleared only when the result dialog closes, or when the handler receives a code
	 * it does not know.
	 */
	private static void showUpdateConfirm() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ShopActivity.context);
		builder.setMessage(R.string.shop_activity_update_confirm)
				.setPositiveButton(R.string.webview_dialog_exit_btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startUpdate();
							}
						})
				.setNegativeButton(R.string.webview_dialog_exit_btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								dialogShowing = false;
							}
						});
		
		builder.setOnCancelListener(clearDialogShowing);
		builder.create().show();
		dialogShowing = true;
	}

}

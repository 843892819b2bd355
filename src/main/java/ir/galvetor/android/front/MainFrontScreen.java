/*
 * Builds the main front screen inside the Activity it is given and wires every control on it. The
 * constructor stores the context in a static field, opens the local database and calls initViews.
 * initViews sets the layout, fills five text blocks, shows a help overlay the first time, and
 * attaches the click and touch listeners. The update entries start checks whose results arrive at
 * two static Handlers, which turn message codes into a dialog or toast. Those static members read
 * appContext, so a screen must be constructed before any result message reaches them.
 */
package ir.galvetor.android.front;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.agimind.widget.SlideHolder;

import ir.galvetor.android.R;
import ir.galvetor.android.activity.Aboutus;
import ir.galvetor.android.activity.AppHelp;
import ir.galvetor.android.activity.BoughCardActivity;
import ir.galvetor.android.activity.Cotactus;
import ir.galvetor.android.activity.ServicesActivity;
import ir.galvetor.android.activity.ShopActivity;
import ir.galvetor.android.activity.UserProfileActivity;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.ServiceUpdater;
import ir.galvetor.android.model.SwipeNavigator;
import ir.galvetor.android.model.UpdateChecker;
import ir.galvetor.android.network.AppConnection;
import ir.tgbs.android.persian.JustifiedTextView;

public class MainFrontScreen {

	Activity activity;
	/**
	 * Static so the static Handlers and showMessage can reach it; each new MainFrontScreen
	 * overwrites it, so dialogs use the context of the most recently built screen.
	 */
	static Context appContext;
	AppDatabase dataStore;
	SwipeNavigator tabTouchListener;
	TextView shopButton;
	TextView cardListButton;
	View updateDataButton;
	ServiceUpdater dataUpdater;
	UpdateChecker appUpdater;
	TextView patternButton;
	TextView profileButton;
	TextView leftMenuLine;
	TextView othersButton;
	View updateAppButton;
	View swipeLayout;
	View swipeItem;
	View aboutButton;
	View contactUsButton;
	View helpButton;
	View helpOverlay;
	SlideHolder slideHolder;
	private JustifiedTextView introText;

	public MainFrontScreen(Context c) {
		appContext = c;
		// The context must really be an Activity: any other Context makes this cast throw
		// ClassCastException.
		activity = (Activity) c;
		/* Set up the local data store */
		dataStore = new AppDatabase(c);

		initViews();

	}

	private void initViews() {
		// This must come before every findViewById below, because those lookups search the view
		// hierarchy that this call inflates.
		activity.setContentView(R.layout.main_front);
		// introText is reused in turn for main_1 to main_5 and ends up pointing at main_5; each
		// block gets the same style of 15sp text, line spacing 6, a white background and right
		// alignment.
		introText = (JustifiedTextView) activity.findViewById(R.id.main_1);
		introText.setText(activity.getResources().getString(
				R.string.main_front_text_title1));

		introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		introText.setLineSpace(6);

		introText.setBackgroundColor(Color.WHITE);

		// setting text alignment
		introText.setAlignment(Paint.Align.RIGHT);
		
		introText = (JustifiedTextView) activity.findViewById(R.id.main_2);

		introText.setText(activity.getResources().getString(
				R.string.main_front_text_des1));

		introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		introText.setLineSpace(6);

		introText.setBackgroundColor(Color.WHITE);

		// setting text alignment
		introText.setAlignment(Paint.Align.RIGHT);
		
		introText = (JustifiedTextView) activity.findViewById(R.id.main_3);

		introText.setText(activity.getResources().getString(
				R.string.main_front_text_title2));

		introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		introText.setLineSpace(6);

		introText.setBackgroundColor(Color.WHITE);

		// setting text alignment
		introText.setAlignment(Paint.Align.RIGHT);
		
		introText = (JustifiedTextView) activity.findViewById(R.id.main_4);
		
		introText.setText(activity.getResources().getString(
				R.string.main_front_text_des2));

		introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		introText.setLineSpace(6);

		introText.setBackgroundColor(Color.WHITE);

		// setting text alignment
		introText.setAlignment(Paint.Align.RIGHT);
		
		introText = (JustifiedTextView) activity.findViewById(R.id.main_5);
		
		// The fifth block holds two strings, title3 and des3, joined by a newline.
		introText.setText(activity.getResources().getString(
				R.string.main_front_text_title3)+"\n"+activity.getResources().getString(
						R.string.main_front_text_des3));

		introText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		introText.setLineSpace(6);

		introText.setBackgroundColor(Color.WHITE);

		// setting text alignment
		introText.setAlignment(Paint.Align.RIGHT);
		
		shopButton = (TextView) activity.findViewById(R.id.main_front_btn_shop);
		leftMenuLine = (TextView) activity
				.findViewById(R.id.main_front_left_menu_line);
		patternButton = (TextView) activity
				.findViewById(R.id.main_front_btn_pattern);
		cardListButton = (TextView) activity
				.findViewById(R.id.main_front_btn_cardlist);
		profileButton = (TextView) activity
				.findViewById(R.id.main_front_btn_profile);
		othersButton = (TextView) activity
				.findViewById(R.id.main_front_btn_others);
		aboutButton = activity.findViewById(R.id.main_front_menu_btn_about);
		contactUsButton = activity
				.findViewById(R.id.main_front_menu_btn_contactus);
		helpButton = activity.findViewById(R.id.main_front_menu_btn_help);
		helpOverlay = activity.findViewById(R.id.main_front_help);

		SharedPreferences prefs = appContext.getSharedPreferences("eways_pref",
				Context.MODE_PRIVATE);
		// The flag defaults to true, so the overlay shows when nothing has been stored yet. It is
		// set to false straight away, so the overlay appears only once even if the user never taps
		// it.
		if (prefs.getBoolean("first_MainFrontActivity", true)) {
			helpOverlay.setVisibility(View.VISIBLE);
			helpOverlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					helpOverlay.setVisibility(View.GONE);

				}
			});
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("first_MainFrontActivity", false);
			// commit writes synchronously, so the flag is stored before initViews goes on.
			edit.commit();
		}

		// Each side-menu entry calls slideHolder.d() and then starts its activity 150 ms later.
		// slideHolder is only assigned further down, but the listener reads it at click time,
		// after initViews has finished.
		aboutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				slideHolder.d();

				// A Handler created here posts to the UI thread's looper, so the delayed
				// startActivity also runs on the UI thread.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(appContext, Aboutus.class);
						activity.startActivity(intent);

					}
				}, 150);

			}
		});

		contactUsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				slideHolder.d();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(appContext, Cotactus.class);
						activity.startActivity(intent);

					}
				}, 150);

			}
		});

		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				slideHolder.d();

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(appContext, AppHelp.class);
						activity.startActivity(intent);

					}
				}, 150);

			}
		});

		updateDataButton = activity
				.findViewById(R.id.main_front_menu_btn_updatedata);
		updateDataButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				checkDataUpdate();
			}
		});

		updateAppButton = activity
				.findViewById(R.id.main_front_menu_btn_updateapp);
		updateAppButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				checkAppUpdate();
			}
		});

		swipeLayout = activity.findViewById(R.id.main_front_swip_layout);
		swipeItem = activity.findViewById(R.id.main_front_swip_item);

		// Staggers the tab buttons' fade-in. With a resource value of t ms, the offsets are 0, t,
		// 2t and 3t; for example, t = 200 gives 0, 200, 400 and 600 ms.
		int time = (activity.getResources()
				.getInteger(R.integer.anim_time_btn));
		// Set the Animation
		Animation anim1 = AnimationUtils.loadAnimation(appContext,
				R.anim.fade);
		Animation anim2 = AnimationUtils.loadAnimation(appContext,
				R.anim.fade);
		anim2.setStartOffset(time);
		Animation anim3 = AnimationUtils.loadAnimation(appContext,
				R.anim.fade);
		anim3.setStartOffset(time * 2);
		Animation anim4 = AnimationUtils.loadAnimation(appContext,
				R.anim.fade);
		anim4.setStartOffset(time * 3);

		// The buttons are made visible here, and each is given its animation just below.
		shopButton.setVisibility(View.VISIBLE);
		leftMenuLine.setVisibility(View.VISIBLE);
		patternButton.setVisibility(View.VISIBLE);
		cardListButton.setVisibility(View.VISIBLE);
		profileButton.setVisibility(View.VISIBLE);

		shopButton.setAnimation(anim1);
		// leftMenuLine shares anim1 with shopButton, so the two fade in together.
		leftMenuLine.setAnimation(anim1);
		patternButton.setAnimation(anim2);
		cardListButton.setAnimation(anim3);
		profileButton.setAnimation(anim4);

		slideHolder = (SlideHolder) activity
				.findViewById(R.id.main_front_slideHolder);

		othersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				slideHolder.b();
			}
		});

		// One SwipeNavigator is built per tab, each bound to its own target activity class. The
		// field is reassigned each time and ends up holding the profile tab's instance.
		tabTouchListener = new SwipeNavigator(appContext,
				ShopActivity.class, false);
		shopButton.setOnTouchListener(tabTouchListener.touchListener);
		tabTouchListener = new SwipeNavigator(appContext,
				BoughCardActivity.class, false);
		cardListButton.setOnTouchListener(tabTouchListener.touchListener);
		tabTouchListener = new SwipeNavigator(appContext,
				ServicesActivity.class, false);
		patternButton.setOnTouchListener(tabTouchListener.touchListener);
		tabTouchListener = new SwipeNavigator(appContext,
				UserProfileActivity.class, false);
		profileButton.setOnTouchListener(tabTouchListener.touchListener);

	}

	/**
	 * Maps a result code from ServiceUpdater to a dialog text: 0 is not available, 1 is available
	 * and 2 is an error. Any other code is ignored.
	 */
	static Handler dataUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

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
				break;
			}
		}
	};

	/**
	 * A new ServiceUpdater is built on every tap, and its result is sent to the shared static
	 * handler.
	 */
	private void checkDataUpdate() {
		dataUpdater = new ServiceUpdater(appContext);
		dataUpdater.checkForUpdates(dataUpdateHandler);
	}

	/**
	 * For app updates, code 1 shows only a short toast, while codes 0 and 2 go through
	 * showMessage.
	 */
	static Handler appUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				showMessage(R.string.update_app_not_available);
				break;
			case 1:
				Toast.makeText(appContext, R.string.beginUpdate,
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				showMessage(R.string.update_app_error);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * As with data updates, each tap creates a fresh UpdateChecker and reports to the static
	 * appUpdateHandler.
	 */
	private void checkAppUpdate() {
		appUpdater = new UpdateChecker(appContext);
		appUpdater.checkForUpdate(appUpdateHandler);
	}

	/**
	 * Shows the given message only when AppConnection reports a connection. When offline, the
	 * connection's settings dialog is shown in its place and the message is dropped, whatever its
	 * code.
	 */
	private static void showMessage(int messageId) {

		/* Check for connection */
		final AppConnection connection = new AppConnection(appContext);
		if (connection.isConnected()) {
			// appContext is the Activity stored by the constructor, which an AlertDialog needs in
			// order to show.
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setMessage(messageId)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// User clicked OK button
									dialog.cancel();
								}

							});
			builder.create().show();
		} else {
			connection.getDialogSettingRedirect().show();
		}

	}

}

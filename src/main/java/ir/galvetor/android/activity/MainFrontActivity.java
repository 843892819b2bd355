/*
 * Main entry screen of the app. onCreate starts MyService. On the first launch it writes default
 * values into the "eways_pref" preferences and starts a background thread that creates the
 * purchase tables and imports the bundled XML assets into the database. It then preloads the front
 * screen through a static handler. When the stored month differs from the current one, it saves
 * the new month and asks UpdateChecker to check, which reports back through messageHandler. After
 * the window gets focus, two touch listeners are attached: an inner SwipeHandler that opens
 * ValidationActivity when its item is dragged past half the track, and a QuickChargeSwipe for the
 * shop item.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import ir.galvetor.android.R;
import ir.galvetor.android.front.MainFrontScreen;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.BoughtCard;
import ir.galvetor.android.model.Bank;
import ir.galvetor.android.model.CidRecord;
import ir.galvetor.android.model.DirectBoughtCard;
import ir.galvetor.android.model.FailedCardRecord;
import ir.galvetor.android.model.QuickChargeSwipe;
import ir.galvetor.android.model.ServiceItem;
import ir.galvetor.android.model.ServiceUpdater;
import ir.galvetor.android.model.UssdCharge;
import ir.galvetor.android.model.UpdateChecker;
import ir.galvetor.android.service.MyService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class MainFrontActivity extends Activity {
	
	View swipeItem, shopItem;
	
	int swipeWidth;
	int itemWidth;
	
	/**
	 * Static references to the most recently created instance, used by the static handlers and the
	 * swipe listener. Each onCreate overwrites them.
	 */
	static Context appContext;
	static Activity appActivity;
	
	/**
	 * Both are shared by all instances. startUpdate interrupts any earlier thread before starting
	 * a new one, and once updateDone is true, later threads in the same process skip the import.
	 */
	static Thread updateThread = null;
	private static boolean updateDone = false;
	
	UpdateChecker appUpdater;
	
	/**
	 * A message with what equal to 1 shows the update toast; any other code is ignored.
	 */
	static Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				Toast.makeText(appContext, R.string.beginUpdate, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}    	
    };
    
	/**
	 * Any message builds a MainFrontScreen with the stored context; the content of the message is
	 * not read.
	 */
	static Handler preloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			new MainFrontScreen(appContext);
		}
	 };
    
	AppDatabase dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_front);
        
        appContext = this;
        appActivity = this;
        
        dbHelper = new AppDatabase(appContext);
        
        SharedPreferences pref = getSharedPreferences("eways_pref", MODE_PRIVATE);
        // Defaults to true when the key has never been written, so only the first launch after
        // install takes the branch below.
        boolean firstRun = pref.getBoolean("first_run", true);
        // launch service
        Intent serviceIntent = new Intent(this, MyService.class);
        startService(serviceIntent);
        
    	// Calendar.MONTH is zero-based, from 0 for January to 11 for December. It is used here
    	// only to detect a change of month.
    	Calendar cal = Calendar.getInstance();
    	int month = cal.get(Calendar.MONTH);
        
        if (firstRun) {
        	// init Update thread
        	startUpdate();
        	// init SharedPreferences
        	SharedPreferences.Editor editor = pref.edit();
        	editor.putBoolean("first_run", false);
        	// Because the current month is stored here, the month check below finds no change on
        	// the first launch, so no update check runs then.
        	editor.putInt("month", month);
        	// All four version counters start at 0 under the key names that ServiceUpdater
        	// defines.
        	editor.putInt(ServiceUpdater.keyServicesVersion, 0);
        	editor.putInt(ServiceUpdater.keyCidVersion, 0);
        	editor.putInt(ServiceUpdater.keyUssdVersion, 0);
        	editor.putInt(ServiceUpdater.keyBankVersion, 0);
        	editor.commit();        	
        }
        
        // Sending a message hands the building of MainFrontScreen to the handler instead of doing
        // it inline here.
        preloadHandler.sendEmptyMessage(0);
        
    	// Example: a stored 4 with a current month of 5 saves 5 and runs one update check, and
    	// later launches in the same month skip it. A missing key reads as 0.
    	int lastMonth = pref.getInt("month", 0);
    	
    	if (lastMonth != month) {
    		// new month: check for updates
    		SharedPreferences.Editor editor = pref.edit();
    		editor.putInt("month", month);
    		editor.commit();
    		
    		checkForUpdate();
    		
    	}
    	
    	// When the screen is opened from a notification, the intent carries that notification's
    	// id, and cancelling it removes the notification. Extras without the key read as 0, so in
    	// that case id 0 is cancelled.
    	if (this.getIntent().getExtras() != null) {
    		int notificationID = this.getIntent().getExtras().getInt("notificationID");
        	NotificationManager notifyManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        	notifyManager.cancel(notificationID);
		}
    }
    
    private void checkForUpdate() {
    	appUpdater = new UpdateChecker(appContext);
    	appUpdater.checkForUpdate(messageHandler);
	}
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    	// View widths are known only after layout, so they are read here rather than in onCreate.
    	// Every focus change measures again and attaches new listeners.
    	swipeWidth = (findViewById(R.id.main_front_swip_layout)).getWidth();
    	itemWidth = (findViewById(R.id.main_front_swip_item)).getWidth();
    	
    	swipeItem = (findViewById(R.id.main_front_swip_item));
    	// swipe to recharge
    	SwipeHandler swipeHandler = new SwipeHandler();
    	swipeItem.setOnTouchListener(swipeHandler.touchListener);
    	
    	// swipe to quick charge
    	shopItem = (findViewById(R.id.main_front_swip_shop_item));
    	QuickChargeSwipe swipe = new QuickChargeSwipe(appContext, swipeWidth, itemWidth);
    	shopItem.setOnTouchListener(swipe.touchListener);    	
    }
    
    //------------------------------------------------------------------------------------------------------
    
    private void startUpdate() {
    	
    	Thread oldThread = updateThread;
    	
    	updateThread = new Thread(new Runnable() {
			public void run() {
				if (!updateDone) {
					loadAllData();
					
					updateDone = true;
				}
			}
		});
    	
    	if (oldThread != null) {
    		oldThread.interrupt();
    	}
    	
    	updateThread.start();

    }

	/**
	 * Creates the three purchase tables before the reference data is imported.
	 */
	private void loadAllData() {
		
		// get databases ready
		BoughtCard.createTable(dbHelper);
		DirectBoughtCard.createTable(dbHelper);
		FailedCardRecord.createTable(dbHelper);
		
		// load data when first install happens
		
		loadXmlFiles();
	}
	
	/**
	 * A second AppDatabase is passed to the import methods, while table creation, clearing and the
	 * transaction go through dbHelper. Each table is cleared before its import, so an import
	 * replaces rows rather than adding to them. An IOException from opening or closing an asset is
	 * printed, and the files after it in this block are not imported.
	 */
	private void loadXmlFiles() {
		AppDatabase importHelper = new AppDatabase(appContext);
		
		try {
			// import Cid file
			InputStream cidFile = getAssets().open("cid.xml");
			dbHelper.beginTransaction();
			CidRecord.createTable(dbHelper);
			CidRecord.clearTable(dbHelper);
			CidRecord.importFromStream(importHelper, cidFile);
			cidFile.close();
			// import UssdCharge file
			InputStream ussdFile = getAssets().open("ussdcharge.xml");
			UssdCharge.createTable(dbHelper);
			UssdCharge.clearTable(dbHelper);
			UssdCharge.importUssds(importHelper, ussdFile);
			ussdFile.close();
			//importServicesFile
			InputStream servicesFile = getAssets().open("services.xml");
			ServiceItem.createTable(dbHelper);
			ServiceItem.clearTable(dbHelper);
			ServiceItem.importServices(importHelper, servicesFile);
			servicesFile.close();
			//importBankFile
			InputStream bankFile = getAssets().open("bank.xml");
			Bank.createTable(dbHelper);
			Bank.clearTable(dbHelper);
			Bank.importFromXml(importHelper, bankFile);
			
			dbHelper.commitTransaction();
			bankFile.close();
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}

	}
	
	//------------------------------------------------------------------------------------------------------
	
	private class SwipeHandler {
		/**
		 * lastX holds the previous raw x position; offset is the total horizontal drag since the
		 * last release.
		 */
		int currentX = 0;
		int lastX = 0;
		int deltaX = 0;
		int offset = 0;
		
		/**
		 * These are computed when the handler is constructed, so they use the widths measured in
		 * onWindowFocusChanged. For example, a 400-pixel track with an 80-pixel item gives a
		 * threshold of 200 and a maxOffset of 320.
		 */
		int threshold = swipeWidth / 2;
		int maxOffset = swipeWidth - itemWidth;
		
		LinearLayout.LayoutParams params;
		
		public View.OnTouchListener touchListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent ev) {
				boolean handled = false;
			    params = (LinearLayout.LayoutParams) v.getLayoutParams();
			    
				final int action = MotionEventCompat.getActionMasked(ev);
				// getRawX is relative to the screen, so moving the view by changing its margin
				// does not change the measured finger position.
				currentX = (int) ev.getRawX();
				
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					// get touch down x
					lastX = currentX;
					handled = true;
					break;
				}
					
				case MotionEvent.ACTION_MOVE: {
					// calc delta x, get current x
					deltaX = currentX - lastX;
					lastX = currentX;
					// calc new left offset
					offset += deltaX;
					
					// The margin moves only while offset is strictly between 0 and maxOffset, but
					// offset keeps accumulating outside that range. With a maxOffset of 320, a
					// drag to 350 leaves the view at its last in-range margin while offset reads
					// 350.
					if (offset < maxOffset && offset > 0) {
						// manage view position
						params.setMargins(offset, 0, 0, 0);
						v.setLayoutParams(params);
					}
					handled = true;
					break;
				}

				case MotionEvent.ACTION_UP: {
					// check for threshold
					if (offset > threshold) {
						// run charge
						Intent reCharge = new Intent(appContext, ValidationActivity.class);
						appActivity.startActivity(reCharge);
					}
					// reset to origin
					params.setMargins(0, 0, 0, 0);
					v.setLayoutParams(params);
					offset = 0;
					handled = true;
					break;
				}
				}
				return handled;
			}
		    
		};
	}
}

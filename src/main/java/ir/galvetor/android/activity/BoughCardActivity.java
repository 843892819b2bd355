/*
 * Shows purchased cards in two tabs. One tab lists unused pin cards; the other lists old records,
 * switchable among used pin cards, direct charges and failed records. loadAdapters builds all four
 * list adapters on a background thread, and the static uiHandler applies them on the UI. The
 * handler also resets the old tab to the pin list and dismisses the progress dialog. oldTab tracks
 * which old list is on screen and decides which item dialog, detail extra and delete-all action
 * apply. Every change made through a dialog calls loadAdapters again, so the lists are rebuilt
 * from the database.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import ir.galvetor.android.R;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.BoughtCard;
import ir.galvetor.android.model.DirectBoughtCard;
import ir.galvetor.android.model.FailedCardRecord;
import ir.galvetor.android.model.SwipeNavigator;

/*
 * two tabs
 * 1.boughtcard_new => cards that can be used
 * 
 * 2.boughtcard_old => used cards, split into pin, direct and failed lists (delete one or delete all)
 * */
public class BoughCardActivity extends Activity {

	/** view detail **/
	View backButton; // ACTIONBAR
	/**
	 * Static because the static uiHandler assigns its adapter.
	 */
	static ListView newCardList; // FIRST TAB HAS ONE LISTVIEW
	
	/*
	 * ONE LISTVIEW AND THREE BUTTONS FOR SWITCH : 1.PIN ,2.DIRECT ,3.FAILED
	 * */
	static ListView oldCardList;
	View newTabButton;
	View oldTabButton;
	View newTabLayout;
	View oldTabLayout;
	static ImageView oldPinButton;
	static ImageView oldDirectButton;
	static ImageView oldFailedButton;
	
	static View addNewButton;
	
	View deleteAllButton;
	
	static ProgressDialog progress;
	
	/** context **/
	Context context;
	
	/** DATABASE **/
	AppDatabase dbHelper;
	
	

	
	/** TABS **/
	static int oldTab = 1;		//1=>PIN(DEFAULT),2=>DIRECT,3=>FAILED
	
	
	/**
	 * setupViews already loads the adapters in onCreate, so the first onResume skips a second
	 * load. Later resumes, such as returning from UseBoughtcardActivity, reload the lists.
	 */
	boolean skipResume = false;
	

	
	/** LISTVIEW ADAPTERS **/
	static SimpleAdapter 	newPinAdapter		= null;
	static SimpleAdapter 	oldPinAdapter		= null;
	static SimpleAdapter 	oldDirectAdapter	= null;
	static SimpleAdapter 	oldFailedAdapter	= null;
	
	/** THREAD **/
	static Thread loadT = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		context = this;
		
		dbHelper = new AppDatabase(context);
		

        // Entry transition; onPause and onStop set the matching exit transition.
        this.overridePendingTransition(R.anim.translate_right_second, R.anim.stay);
		
		
		setupViews();
		skipResume = true;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if	(skipResume){
			skipResume = false;
		}
		else{
			loadAdapters();
		}
	}

	private void setupViews(){
		setContentView(R.layout.boughtcard_activity);
		
		/** find views **/
		backButton				= findViewById(R.id.boughtcard_btn_back);
		newCardList				= (ListView) findViewById(R.id.boughtcard_lv_newcard);
		oldCardList				= (ListView) findViewById(R.id.boughtcard_lv_oldcard);
		addNewButton	= findViewById(R.id.boughtcard_activity_btn_addnew);
		newTabButton			= findViewById(R.id.boughtcard_activity_btn_new);
		oldTabButton			= findViewById(R.id.boughtcard_activity_btn_old);
		newTabLayout			= findViewById(R.id.boughtcard_activity_main_ll_new);
		oldTabLayout			= findViewById(R.id.boughtcard_activity_main_ll_old);
		oldPinButton			= (ImageView) findViewById(R.id.boughtcard_old_btn_pin);  
		oldDirectButton			= (ImageView) findViewById(R.id.boughtcard_old_btn_direct);
		oldFailedButton			= (ImageView) findViewById(R.id.boughtcard_old_btn_failed);
		deleteAllButton			= findViewById(R.id.boughtcard_old_btn_delete_all);
		/** listeners **/
		
		/* click listener on deleteAllButton shows the confirm dialog */
		deleteAllButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmDeleteAll();
			}
		});	
		

		
		// Tab buttons only swap visibility and backgrounds; neither list is reloaded.
		newTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newTabLayout.setVisibility(View.VISIBLE);
				oldTabLayout.setVisibility(View.GONE);
				newTabButton.setBackgroundResource(R.drawable.boughtcard_btn_new_active);
				oldTabButton.setBackgroundResource(R.drawable.boughtcard_btn_old_deactive);
			}
		});
		
		
		oldTabButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				oldTabLayout.setVisibility(View.VISIBLE);
				newTabLayout.setVisibility(View.GONE);
				newTabButton.setBackgroundResource(R.drawable.boughtcard_btn_new_deactive);
				oldTabButton.setBackgroundResource(R.drawable.boughtcard_btn_old_active);
			}
		});
		
		addNewButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent addNewIntent = new Intent(context,OtherCardActivity.class);
				startActivity(addNewIntent);
			}
		});
		
		
		/** back animation **/
		int anim_time = getResources().getInteger(R.integer.anim_time_btn);
		
		Animation back_anime	= AnimationUtils.loadAnimation(this, R.anim.fade);
		back_anime.setStartOffset(anim_time);
		
		backButton.setAnimation(back_anime);
		
		// Touches on the back button go to SwipeNavigator's touch listener instead of a click
		// listener.
		SwipeNavigator navigator = new SwipeNavigator(context, null, true);
		backButton.setOnTouchListener(navigator.touchListener);
		

		
		/** old pin button **/
		oldPinButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// oldTab must change together with the adapter, so that item clicks, long clicks
				// and delete-all act on the list currently shown.
				oldCardList.setAdapter(oldPinAdapter);
				oldTab = 1;
				oldPinButton.setImageResource(R.drawable.old_bc_pin_hover);
				oldDirectButton.setImageResource(R.drawable.old_bc_direct_xml);
				oldFailedButton.setImageResource(R.drawable.old_bc_failed_xml);
				
			}
		});
		
		/** old direct button **/
		oldDirectButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				oldCardList.setAdapter(oldDirectAdapter);
				oldTab = 2;
				oldPinButton.setImageResource(R.drawable.old_bc_pin_xml);
				oldDirectButton.setImageResource(R.drawable.old_bc_direct_hover);
				oldFailedButton.setImageResource(R.drawable.old_bc_failed_xml);
			}
		});
		
		/** old failed button **/
		oldFailedButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				oldCardList.setAdapter(oldFailedAdapter);
				oldTab = 3;
				oldPinButton.setImageResource(R.drawable.old_bc_pin_xml);
				oldDirectButton.setImageResource(R.drawable.old_bc_direct_xml);
				oldFailedButton.setImageResource(R.drawable.old_bc_failed_hover);
			}
		});
		
		/** listener **/
		newCardList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent useIntent = new Intent(context,UseBoughtcardActivity.class);
				// Each row view's tag is read as the record id and passed on as a string extra.
				useIntent.putExtra("boughtcard_id", arg1.getTag().toString());
				startActivity(useIntent);
			}
		});
		
		newCardList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Intent detailIntent = new Intent(context,CardDetailActivity.class);
				detailIntent.putExtra("boughtcard_id", arg1.getTag().toString());
				// New-tab rows always pass 1 as direct_card_detail; the old list passes oldTab (1,
				// 2 or 3) so the detail screen knows the record kind.
				detailIntent.putExtra("direct_card_detail", 1);
				startActivity(detailIntent);
				return true;
			}
		});
		
		

		oldCardList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Dialog dialog = null;
				// Chooses the dialog by the list currently on screen: pin cards can be deleted or
				// moved back to new, while direct and failed records can only be deleted.
				switch (oldTab) {
				case 1:
					dialog = buildOldPinDialog(arg1.getTag().toString());
					break;
				case 2:
					dialog = buildOldDirectDialog(arg1.getTag().toString());
					break;
				case 3:
					dialog = buildOldFailedDialog(arg1.getTag().toString());
					break;
				default:
					break;
				}
				dialog.show();
			}
		});
		

		oldCardList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				Intent detailIntent = new Intent(context,CardDetailActivity.class);
				detailIntent.putExtra("boughtcard_id", arg1.getTag().toString());
				detailIntent.putExtra("direct_card_detail", oldTab);
				startActivity(detailIntent);
				return true;
			}
		});
		
		/** fill list views **/
		loadAdapters();
	}

	
	/**
	 * Creates and shows a new ProgressDialog on every call, storing it in the static field that
	 * uiHandler dismisses. It then starts a new loader thread; interrupting the previous one only
	 * signals it.
	 */
	private void loadAdapters(){
		/** thread **/
		progress = new ProgressDialog(context);
		
		if(!progress.isShowing())
			progress.show();
		
		Thread oldLoad = loadT;
		
		loadT = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// All four queries run off the UI thread and are stored in static fields before
				// the message is sent, so the handler reads complete adapters.
				newPinAdapter = BoughtCard.createUnusedAdapter(context);
				oldPinAdapter = BoughtCard.createUsedAdapter(context);
				oldDirectAdapter = DirectBoughtCard.createAdapter(context);
				oldFailedAdapter = FailedCardRecord.createAdapter(context);
				uiHandler.sendEmptyMessage(0);
			}
		});
		
		if(oldLoad!=null)
			oldLoad.interrupt();
		loadT.start();
	}
	
	static Handler uiHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Apart from setting both adapters, each reload resets the old tab to pin. For
				// example, deleting a failed record returns the old list to the pin cards.
				newCardList.setAdapter(newPinAdapter);
				oldCardList.setAdapter(oldPinAdapter);
				oldTab = 1;
				oldPinButton.setImageResource(R.drawable.old_bc_pin_hover);
				oldDirectButton.setImageResource(R.drawable.old_bc_direct_xml);
				oldFailedButton.setImageResource(R.drawable.old_bc_failed_xml);
				progress.dismiss();
				break;

			default:
				break;
			}
		}
		
	};
	
	
	@Override
	protected void onStop() {
		this.overridePendingTransition(R.anim.translate_left_second,R.anim.translate_left_first);
		super.onStop();
	}

	@Override
	protected void onPause() {
        this.overridePendingTransition(R.anim.translate_left_second, R.anim.translate_left_first);
		super.onPause();
	}

	/**
	 * Delete marks the pin card deleted. The other button reloads the card, clears its used flag,
	 * sets usedFor to 0 and saves it, which moves it back to the new tab. If no card is found,
	 * nothing is saved, but the toast and reload still happen.
	 */
	private Dialog buildOldPinDialog(final String id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.alert_boughtcard_oldcard_delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id_con) {
						BoughtCard.markDeleted(dbHelper,id);
						String toastMessage = context.getResources()
								.getString(R.string.boughtcard_olddelete_confirm_text);
						loadAdapters();
						showToast(toastMessage);
						dialog.cancel();
					}
				});

		builder.setNegativeButton(R.string.alert_boughtcard_oldcard_changenew,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id_con) {
						
						BoughtCard card = BoughtCard.findById(dbHelper, id);
						if	(card!=null){
							card.setUsed(false);
							card.setUsedFor(0);
							card.save(dbHelper);
						}
						
						String toastMessage = context.getResources()
								.getString(R.string.boughtcard_oldtonew_confirm_text);
						loadAdapters();
						showToast(toastMessage);
						dialog.cancel();
					}
				});
		return builder.create();
	}
	
	/**
	 * Direct charges offer only a delete action, which marks the record deleted.
	 */
	private Dialog buildOldDirectDialog(final String id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.alert_boughtcard_oldcard_delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id_con) {
						DirectBoughtCard.markDeleted(dbHelper, id);
						String toastMessage = context.getResources()
								.getString(R.string.boughtcard_olddelete_confirm_text);
						loadAdapters();
						showToast(toastMessage);
						dialog.cancel();
					}
				});

		return builder.create();
	}
	
	/**
	 * Failed records are removed through deleteById rather than being marked.
	 */
	private Dialog buildOldFailedDialog(final String id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.alert_boughtcard_oldcard_delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id_con) {
		
						FailedCardRecord.deleteById(dbHelper, id);
						String toastMessage = context.getResources()
								.getString(R.string.boughtcard_olddelete_confirm_text);
						loadAdapters();
						showToast(toastMessage);
						dialog.cancel();
					}
				});

		return builder.create();
	}

	

	private void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Both the title and the action are chosen from oldTab; the action reads it again when Yes is
	 * clicked. Tab 1 calls BoughtCard.markUsedDeleted, tab 2 marks all direct charges deleted, and
	 * tab 3 marks all failed records deleted. Any other value sets no title and deletes nothing.
	 */
	private void confirmDeleteAll(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		switch (oldTab) {
		case 1:
			builder.setTitle(R.string.boughtcard_delete_title_old_pin);
			break;
		case 2:
			builder.setTitle(R.string.boughtcard_delete_title_old_direct);
			break;
		case 3:
			builder.setTitle(R.string.boughtcard_delete_title_old_failed);
			break;
		default:
			break;
		}
		
		builder.setPositiveButton(R.string.dialog_yes,new Dialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {

					switch (oldTab) {
					case 1:
						BoughtCard.markUsedDeleted(dbHelper);
						break;
					case 2:
						DirectBoughtCard.markAllDeleted(dbHelper);
						break;
					case 3:
						FailedCardRecord.markAllDeleted(dbHelper);
						break;
					default:
						break;
					}

				String toastMessage = context.getResources().getString(
						R.string.boughtcard_olddelete_confirm_text);
				loadAdapters();
				showToast(toastMessage);
				dialog.cancel();
			}
		});
		
		// No only closes the dialog; no reload runs.
		builder.setNegativeButton(R.string.dialog_no, new Dialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		builder.create().show();
	}

}

/*
 * Lets the user spend one stored card, loaded through the "boughtcard_id" extra. It toggles three
 * panels that never show together: the charge-code list, the gift panel and the is-used panel.
 * Picking a list row dials a code built from that row's USSD and the card PIN, then asks for
 * confirmation. The gift action texts the PIN and asks through the same dialog, while the is-used
 * action marks the card without asking. The shared flag gifted tells the dialog's confirm handler
 * which usedFor value to save, so it must be set before the dialog is shown.
 */
package ir.galvetor.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ir.galvetor.android.R;
import ir.galvetor.android.model.BoughtCard;
import ir.galvetor.android.model.AppDatabase;
import ir.galvetor.android.model.PhoneDialer;
import ir.galvetor.android.model.SmsSender;
import ir.galvetor.android.model.UssdCharge;

public class UseBoughtcardActivity extends Activity {
	Activity activity ;
	Context context ;
	
	String boughtCardId ;
	BoughtCard boughtCard ;
	/**
	 * Set on every list tap; the confirm dialog reads it only when gifted is false, so it is
	 * always assigned before that path shows the dialog.
	 */
	UssdCharge selectedItem ;
	AppDatabase dbHelper ;

	ListView cardList ;
	View chargeNowButton ;
	View giftButton ;
	View giftLayout ;
	View isUsedButton ;
	View isUsedLayout ;
	View doGiftButton ;
	View doIsUsedButton ;

	
	/**
	 * Reset to false by a list tap and set to true by the gift action, just before each shows the
	 * confirm dialog.
	 */
	boolean gifted = false ;
	/**
	 * Each flag is true while its panel is GONE; every toggle handler hides the other two panels
	 * and clears their flags, so at most one panel is visible.
	 */
	boolean listHidden = true  ;
	boolean giftHidden = true  ;
	boolean isUsedHidden = true  ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setContentView(R.layout.useboughtcard_activity);
        overridePendingTransition(R.anim.translate_top_to_middle, R.anim.stay);

        //Initializing layout objects
        context = this ;
        activity = this ;
        dbHelper = new AppDatabase(this);
        // The activity must be started with extras holding "boughtcard_id"; getExtras() returns
        // null otherwise and this line throws.
        boughtCardId = this.getIntent().getExtras().getString("boughtcard_id") ;
        boughtCard = BoughtCard.findById(new AppDatabase(this), boughtCardId) ;
        cardList = (ListView) findViewById(R.id.useboughtcard_activity_lv);
        chargeNowButton = findViewById(R.id.useboughtcard_btn_chargenow) ;
        
        giftButton = findViewById(R.id.useboughtcard_btn_gift) ;
        giftLayout = findViewById(R.id.useboughtcard_ll_gift) ;
        isUsedButton = findViewById(R.id.useboughtcard_btn_isused) ;
        isUsedLayout = findViewById(R.id.useboughtcard_ll_isused) ;
        doGiftButton = findViewById(R.id.useboughtcard_do_gift);
        doIsUsedButton = findViewById(R.id.useboughtcard_do_isused);
        

        // The adapter lists the charge codes for the card's operator; the click handler expects
        // each row view's tag to hold an id that UssdCharge.findById can resolve.
        cardList.setAdapter(UssdCharge.createAdapter(this,boughtCard.getOperatorId()));

        //set listeners for layout objects
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2,long arg3) {
            	
              selectedItem = UssdCharge.findById(dbHelper,view.getTag().toString());
              gifted = false ;
            
              // For this one code the inner '#' is passed through Uri.encode (giving "%23") so the
              // dial string is not cut short there. Any other code is used raw: a USSD of "*1*"
              // and a PIN of "123" dial "*1*123#".
              if(selectedItem.getUssd().equals("*140*#")) {
              PhoneDialer.callNumber(activity, ("*140*"+ Uri.encode("#") + boughtCard.getPin() + "#") );
              }
              else {
            	 
              PhoneDialer.callNumber(activity, selectedItem.getUssd()+boughtCard.getPin()+"#");
              }
              
              // The dialog opens right after the dial request, so the user confirms only after
              // trying the code; cancelling leaves the card unchanged.
              buildConfirmDialog().show();
            }
        });
        
        // Toggles the code list and forces the gift and is-used panels shut.
        chargeNowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isUsedLayout.setVisibility(View.GONE);
				isUsedHidden = true ;
				giftLayout.setVisibility(View.GONE);
				giftHidden = true ;
				if(listHidden){
					cardList.setVisibility(View.VISIBLE);
					listHidden = false ;
				}else{
					cardList.setVisibility(View.GONE);
					listHidden = true ;
				}
			}
		});
        
        giftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardList.setVisibility(View.GONE);
				listHidden = true ;
				isUsedLayout.setVisibility(View.GONE);
				isUsedHidden = true ;
				if(giftHidden){
					giftLayout.setVisibility(View.VISIBLE);
					giftHidden = false ;
				}else{
					giftLayout.setVisibility(View.GONE);
					giftHidden = true ;
				}
			}
		});
        
        doGiftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// gifted is set first because the dialog's confirm handler reads it later to save
				// usedFor 100 instead of a USSD id.
				gifted = true ;
				buildConfirmDialog().show();
				String sms_text = activity.getResources().getText(R.string.gift_sms_text).toString() ;
				// The message is the gift_sms_text resource followed by a line break and the PIN,
				// and it is passed to SmsSender with an empty recipient string.
				sms_text = sms_text + "\r\n PIN:" + boughtCard.getPin() ;
				SmsSender.sendSms(activity, sms_text, "");
			}
		});
        
        isUsedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cardList.setVisibility(View.GONE);
				listHidden = true ;
				giftLayout.setVisibility(View.GONE);
				giftHidden = true ;
				if(isUsedHidden){
					isUsedLayout.setVisibility(View.VISIBLE);
					isUsedHidden = false ;
				}else{
					isUsedLayout.setVisibility(View.GONE);
					isUsedHidden = true ;
				}
			}
		});
        
        doIsUsedButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (boughtCard != null) {
						boughtCard.setUsed(true);
						// This path saves without a dialog and records the fixed value 200,
						// distinct from the 100 stored for gifts and the USSD ids stored by the
						// list path.
						boughtCard.setUsedFor(200);
						boughtCard.save(dbHelper);
				}
				// finish() only schedules the close, so the toast call that follows still runs.
				activity.finish();
				showConfirmToast();		
			}
		});
	}


	@Override
	protected void onPause() {
		// The exit slide is requested in both onPause and onStop so that it is set during
		// whichever callback runs while the activity closes.
		overridePendingTransition(0, R.anim.translate_middle_to_top);
		super.onPause();
	}


	@Override
	protected void onStop() {
		overridePendingTransition(0, R.anim.translate_middle_to_top);
	    super.onStop();
	}
	
	
	/**
	 * Builds a new dialog on each call. Confirming marks the card used, saves it through dbHelper,
	 * closes the activity and shows the toast.
	 */
	private Dialog buildConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(R.string.alert_chargeConfirm_text)
				.setPositiveButton(R.string.alert_chargeConfirm_btn_ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (boughtCard != null) {
										boughtCard.setUsed(true);
										if(gifted){
											boughtCard.setUsedFor(100);
										}else{
											// This branch needs selectedItem to be non-null, which
											// holds because only the list handler opens the dialog
											// with gifted false, after assigning selectedItem.
											boughtCard.setUsedFor(selectedItem.getUssdId());
										}
										boughtCard.save(dbHelper);
								}
								dialog.cancel();
								activity.finish();
								showConfirmToast();
							}
						})
				.setNegativeButton(R.string.alert_chargeConfirm_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}
	
	/**
	 * Uses the stored context, so it still works after finish() has been called.
	 */
	private void showConfirmToast(){
		String text = context.getResources().getString(R.string.useboughtcard_confirm_text);
	    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}

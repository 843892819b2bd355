/*
 * Posts payment data to a payment page inside a WebView and follows where it navigates. onCreate
 * builds a form body from the "payment_data" extra, the stored UID and device identifiers, posts
 * it, and installs PageClient and a JavaScript bridge. PageClient keeps every navigation inside
 * the view, shows a progress dialog for each page, and stores any result-page URL in save_url.
 * Leaving, whether by back, cancel or the page calling the bridge, opens BankResultActivity with
 * that URL if one was seen, or otherwise asks before finishing.
 */
package ir.galvetor.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import ir.galvetor.android.R;
import ir.galvetor.android.model.DeviceInfo;
import ir.galvetor.android.startup.StartupSender;

import java.util.Calendar;

import org.apache.http.util.EncodingUtils;

public class WebViewActivity extends Activity {
    
    Context context;
    EditText url_text;
    WebView webView;
    View btn_cancel;
    /**
     * Stays "" until a result page starts loading; exitWebview uses it to choose between the exit
     * dialog and BankResultActivity.
     */
    String save_url="";
    public static final String EXTRA_NAME = "payment_data";
    static String UID="";
    /**
     * This field is static and shared across instances; each page start replaces it, after
     * dismissing any dialog still showing.
     */
    static ProgressDialog dialog;
    /**
     * The code reads indexes 0 to 4 as count, CID, email, Phone and Bank, so the array needs at
     * least five elements.
     */
    String[] data;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        data = this.getIntent().getExtras().getStringArray(EXTRA_NAME);
        
        context = this;
        webView=(WebView)findViewById(R.id.webview);
        btn_cancel=findViewById(R.id.webview_btn_cancel);
        url_text=(EditText)findViewById(R.id.url_text);
        
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitWebview();
            }
        });
    
        UID = new StartupSender(context).loadUid();
    	// The device id is joined with the current milliseconds and hashed to an int, which is
    	// then widened into t. A device id "A" at time 1000 hashes the seed "A1000". The result
    	// can be negative, and different seeds can still collide.
    	String transactionSeed = DeviceInfo.getDeviceId();
        long t= Calendar.getInstance().getTimeInMillis();
		transactionSeed=transactionSeed+t;
    	t = transactionSeed.hashCode();
    	// Only email and Phone are passed through Uri.encode. The other values go in raw, so a '&'
    	// or '=' in them would split or corrupt the form fields.
    	String encodedData="UID="+UID+"&count="+data[0]+"&CID="+data[1]+"&email="+Uri.encode(data[2])+"&Phone="+Uri.encode(data[3])+"&Bank="+data[4]
				+"&TransactionID="+t+"&ICCID="+DeviceInfo.getSimSerial()+"&IMSI="+DeviceInfo.getSubscriberId()+"&IMEI="+DeviceInfo.getDeviceId();
    	
	    // postUrl takes the form body as bytes, so it is encoded as UTF-8 here.
	    byte[] postData = EncodingUtils.getBytes(encodedData, "UTF-8");     	
    	Log.e("timing time","time:"+System.currentTimeMillis());
    	WebSettings webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	
    	// The client and the bridge are installed before postUrl, so the first page load already
    	// goes through PageClient and can call the bridge.
    	webView.setWebViewClient(new PageClient());
    	webView.addJavascriptInterface(new JsInterface(), "android");
    	webView.postUrl("https://payment-core.example/GetInfoPosted.aspx", postData);
        
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11, hence the check against GINGERBREAD_MR1
        // (API 10).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        
    	webSettings.setPluginState(PluginState.ON);
    	webSettings.setPluginsEnabled(true);
    	
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.go_image:
            if(url_text.getText().toString().contains("http://") || url_text.getText().toString().contains("https://"))
            	 webView.loadUrl(url_text.getText().toString());
            else
            webView.loadUrl("http://"+url_text.getText().toString());
            break;
        }
    }
    @Override
    public void onBackPressed() {
        exitWebview();
    }

    /**
     * BankResultActivity is started without finishing this activity.
     */
    private void exitWebview(){
    	if(save_url.equals("")){
    		getDialogExit().show();
    	}else{
    		Intent i = new Intent(WebViewActivity.this,BankResultActivity.class);
    		i.putExtra("bank_result", save_url);
    		startActivity(i);
    	}
    }
    private Dialog getDialogExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
				.setMessage(R.string.webview_dialog_exit_text)
				.setPositiveButton(R.string.webview_dialog_exit_btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						})
				.setNegativeButton(R.string.webview_dialog_exit_btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}

	/**
	 * Exposed to the page as "android", so page script calling android.log() runs the same exit
	 * path as the back and cancel buttons.
	 */
	private class JsInterface {
	   
	    public void log(){
	    	exitWebview();
	    }
	  }

      private class PageClient extends WebViewClient
    {
		@Override
		public boolean shouldOverrideUrlLoading(WebView web, String url) {
		    web.loadUrl(url);
		    return true;
		}
    	
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            url_text.setText(url);
           
        	// The previous spinner is dismissed before a new one is created, so redirects never
        	// stack dialogs; the dialog is cancelable so the user can close it.
        	if (dialog != null) 
        	    if (dialog.isShowing()) 
        	    	dialog.dismiss();

    		dialog = new ProgressDialog(context); 
    		dialog.show();
    		dialog.setMessage(getString(R.string.inprocess));
    		dialog.setCancelable(true);
    		
    		// A contains test also matches the result address when it carries a query string. Each
    		// later match overwrites save_url, so it holds the most recent one.
    		if(url.contains("http://app-result.example/result.html")){
    			save_url = url;
    		}

        }
         
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            url_text.setText(url);
        	if (dialog != null) 
        	    if (dialog.isShowing()) 
        	    	dialog.dismiss();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel() ;
        }
    }
}

/*
 * Shows a modal progress dialog whose bar cycles from 0 to 100 while it is visible. show starts a
 * thread that ticks every 100 ms, the handler advances the bar by one per tick, and the thread
 * ends once the dialog is no longer showing.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

public class LoadingDialog {

	Activity activity = null;
	Context context = null;
	ProgressDialog progressDialog;
	/**
	 * Bound to the looper of the constructing thread, so the instance must be built on a looper
	 * thread such as the UI thread. At one step per 100 ms, the bar wraps about every 10 seconds.
	 */
	Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.incrementProgressBy(1);
			if (progressDialog.getProgress()>=100)
				progressDialog.setProgress(0);
		}
	};
	
	public LoadingDialog(Context context){
		super();
		this.context = context;
		this.activity = (Activity) context;
		progressDialog = new ProgressDialog(context);
		progressDialog.getWindow().setGravity(Gravity.CENTER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMax(100);
	}
	
	public void show(){
		// When the activity is finishing, the dialog stays hidden and the thread exits at once
		// because isShowing is false.
		if (!activity.isFinishing())
			progressDialog.show();
		startProgressThread();
	}
	public void dismiss(){
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}
	public void setMessage(String message){
		progressDialog.setMessage(message);
	}
	private void startProgressThread(){
		new Thread(new Runnable(){
			public void run(){
				while (progressDialog.isShowing()){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					progressHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
}

/*
 * Checks a remote XML list of data versions and, if the user agrees, replaces the local cid and
 * bank tables with newer ones. Creating an instance starts a background fetch behind a spinner,
 * and that fetch fills updates. checkUpdates waits until the fetch clears checking, then
 * findNewerVersions compares each entry with the version stored in preferences and records the
 * newer ones in updateTypes and updateIndexes. If the user accepts the dialog, an install thread
 * imports each chosen file and reports the result to the callback handler.
 */
package ir.galvetor.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ir.galvetor.android.R;
import ir.galvetor.android.activity.ShopActivity;
import ir.galvetor.android.network.AppConnection;
import ir.galvetor.android.network.AppNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShopDataUpdater{

    Context context;
    Activity activity;
    AppDatabase database;
    SharedPreferences prefs;
    /**
     * Shared by all instances; startCheck interrupts the thread an earlier check left here before
     * starting its own.
     */
    static Thread updateThread = null;
    /**
     * Static so the static progressHandler can dismiss it; each new check replaces it.
     */
    static ProgressDialog progressDialog = null;
    /**
     * Every parsed entry in document order; updateIndexes holds positions into this list.
     */
    ArrayList<UpdateEntry> updates = new ArrayList<UpdateEntry>();
    /**
     * Stays true until the fetch thread ends, whether it succeeded or not; volatile so the waiting
     * loop in checkUpdates sees the change made on the other thread.
     */
    volatile boolean checking = true;
    private static String updateUrl = "https://update.example/Links/Android_ShopData.xml";
    /**
     * Receives 0 when nothing is newer, 1 when every chosen import committed and 2 when any import
     * failed.
     */
    Handler callback = null;
    Thread installThread;
    boolean updateAvailable = false;
    /**
     * Parallel to updateIndexes: position i holds the type of a newer entry, and updateIndexes at
     * i holds that entry's index in updates.
     */
    ArrayList<String> updateTypes = new ArrayList<String>();
    ArrayList<Integer> updateIndexes = new ArrayList<Integer>();
    /**
     * What 0, sent when the fetch thread ends, dismisses the spinner; 1 and every other code are
     * ignored.
     */
    static Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0: progressDialog.dismiss();break;
			case 1: break;
			default: break;
			}
		}
	};

    /**
     * The context is cast to Activity, so it must be one; the constructor also starts the fetch at
     * once.
     */
    public ShopDataUpdater(Context context) {
        super();
        this.context = context;
        this.activity = (Activity) context;
        database = new AppDatabase(context);
        prefs = activity.getSharedPreferences("eways_pref", Context.MODE_PRIVATE);
        startCheck();
    }
    private void startCheck(){
    	// Takes the previous thread out of the shared field before interrupting it, so only the
    	// new fetch stays referenced.
    	Thread tmpThread = updateThread;
		updateThread = null;
		if (tmpThread != null)tmpThread.interrupt();
    	progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("wait..");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner can't be dismissed by the user; only message 0 from the fetch thread closes
		// it.
		progressDialog.setCancelable(false);
		progressDialog.show();
    	updateThread = new Thread(new Runnable() {
    		public void run() { 
    			// An IOException is dropped, so the spinner is still dismissed and checking still
    			// cleared; updates then stays as it was and nothing counts as newer.
    			try{fetchUpdateList();}catch(IOException e){}
    			progressHandler.sendEmptyMessage(0);
    			checking = false;
    		}
    	});
    	updateThread.start();
    }
    private void fetchUpdateList() throws IOException{
    	
    	AppConnection connection = new AppConnection(context);
        // With no connected network nothing is fetched and updates stays empty.
        if (connection.isConnected()){
        	InputStream input = AppNetwork.getInputStream(updateUrl);
            parseUpdates(input);
        }
    }
    private void parseUpdates(InputStream input){

        // Reads each update element under root and keeps only these three child tags, as
        // name/value pairs.
        XmlParser parser = new XmlParser("root", "update", new String[]{"xmlName","versionCode","uri"});
        parser.parse(input);
        int sections = parser.getSectionCount();

        for (int i=0; i<sections; i++){
            
            ArrayList<String[]> properties = parser.getSection(i);
            UpdateEntry entry = new UpdateEntry();
            // Pairs may come in any order; a missing tag leaves its field at null or 0, and
            // version 0 is never newer than the stored default of 0.
            for (int j=0; j<properties.size(); j++){

                if (properties.get(j)[0].equalsIgnoreCase("xmlName"))
                    entry.setName(properties.get(j)[1].trim());
                if (properties.get(j)[0].equalsIgnoreCase("versionCode"))
                    entry.setVersion(Integer.valueOf(properties.get(j)[1].trim()));
                if (properties.get(j)[0].equalsIgnoreCase("uri"))
                    entry.setUri(properties.get(j)[1].trim());
            }
            // Entries are appended in document order, so the indexes stored later point back to
            // them.
            updates.add(entry);
        }
    }
    /**
     * Spins until the fetch thread clears checking, then compares versions; the callback is stored
     * first because both the comparison and the install report to it.
     */
    public void checkUpdates(Handler callback){
    	this.callback = callback;
    	while(checking);
    	findNewerVersions();
    }
    /**
     * An entry is newer only when its version is strictly above the stored one, which defaults to
     * 0: with 3 stored, a listed 4 is chosen and a listed 3 is not.
     */
    public void findNewerVersions(){
    	
        for (int i=0; i<updates.size(); i++){
            if (updates.get(i).getName().equals(ServiceUpdater.typeCid)){
                if (updates.get(i).getVersion()>prefs.getInt(ServiceUpdater.keyCidVersion, 0)){
                    updateTypes.add(ServiceUpdater.typeCid);
                    updateIndexes.add(i);
                    updateAvailable = true;
                }
            }
            else if (updates.get(i).getName().equals(ServiceUpdater.typeBank)){
                if (updates.get(i).getVersion()>prefs.getInt(ServiceUpdater.keyBankVersion, 0)){
                    updateTypes.add(ServiceUpdater.typeBank);
                    updateIndexes.add(i);
                    updateAvailable = true;
                }
            }
        }
        // If any entry is newer, the dialog decides and the callback hears only after the install;
        // with none, the callback gets 0 at once, if one is set.
        if (updateAvailable)
            showUpdateDialog();
        else if (callback != null)
            callback.sendEmptyMessage(0);
    }
    /**
     * One parsed update element: the data type name, its version and the address to download it
     * from.
     */
    private class UpdateEntry{

        String name;
        int version;
        String uri;

        public UpdateEntry() {
            super();
        }
        public String getName() {
            return name;
        }
        public int getVersion() {
            return version;
        }
        public String getUri() {
            return uri;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setVersion(int version) {
            this.version = version;
        }
        public void setUri(String uri) {
            this.uri = uri;
        }
    }
    /**
     * Asks whether to install; ShopActivity.dialogShowing is true while the dialog is up, and
     * either button sets it back to false.
     */
    private void showUpdateDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.update_services_msg)
        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
                ShopActivity.dialogShowing = false;
                // Imports run off the UI thread, one chosen entry at a time, in the order of
                // updateIndexes.
                installThread = new Thread(new Runnable(){
                    public void run(){
                    	
                    	boolean errorFlag = false;
                        for (int i=0; i<updateIndexes.size(); i++){
                            String uri = updates.get(updateIndexes.get(i)).getUri();
                            try{
                                
                            	InputStream data = AppNetwork.getInputStream(uri);
                                // a file that can't be fetched leaves the table as it is
                                if (data == null) throw new IOException("no answer from " + uri);
                                // Each file gets its own transaction, so a failure undoes only
                                // that file and keeps the ones already committed.
                                database.beginTransaction();
                                SharedPreferences.Editor editor = prefs.edit();
                                if (updateTypes.get(i).equals(ServiceUpdater.typeCid)){
                                    // The table is emptied inside the same transaction as the
                                    // import, so a failed import rolls back to the old rows.
                                    CidRecord.clearTable(database);
                                    CidRecord.importFromStream(database,data);
                                    editor.putInt(ServiceUpdater.keyCidVersion,
                                            updates.get(updateIndexes.get(i)).getVersion());
                                }
                                else if (updateTypes.get(i).equals(ServiceUpdater.typeBank)){
                                    Bank.clearTable(database);
                                    Bank.importFromXml(database,data);
                                    editor.putInt(ServiceUpdater.keyBankVersion,
                                            updates.get(updateIndexes.get(i)).getVersion());
                                }
                                // The new version is written to preferences only after the commit,
                                // so a failed file is offered again on the next check.
                                database.commitTransaction();
                                editor.commit();
                            }
                            catch(Exception e){
                                // the half-done import is rolled back, which also frees the database
                                database.cancelTransaction();
                                // The loop goes on with the next file; errorFlag makes the final
                                // report 2 even if the other files succeeded.
                                Log.e("AppData","error: "+e.toString());
                                errorFlag = true;
                            }
                        }
                        // Sent from the install thread; the Handler delivers it on its own looper.
                        if (errorFlag)
                        	callback.sendEmptyMessage(2);
                        else
                        	callback.sendEmptyMessage(1);
                    }
                });
                installThread.start();
            }
        })
        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener(){
            // Declining installs nothing and sends the callback no message.
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
                ShopActivity.dialogShowing = false;
            }
        });

        // Each button calls cancel(), so cancelling the dialog in any way reaches
        // ShopActivity.clearDialogShowing.
        builder.setOnCancelListener(ShopActivity.clearDialogShowing);
        builder.create().show();
        // Set after show(); the buttons set it back to false.
        ShopActivity.dialogShowing = true;
    }

}

/*
 * Holds one push notification and fetches the next from a web service. getDataFromWebservice posts
 * the current id together with a uid and device identifiers, and parses the JSON reply with
 * Jackson into the nested static classes. On success it persists the new id and replaces content
 * and title. saveId and loadId share the "notifyId" key in the "notify" preferences, so calling
 * loadId before a fetch sends the last saved id, or 0 if none was stored.
 */
package ir.galvetor.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import ir.galvetor.android.network.AppNetwork;
import ir.galvetor.android.startup.StartupSender;

import java.io.IOException;

public class Notify {
	
	private String title;
	
	private String requestCount;
	
	private String status;
	
	private String createDate;
	
	private String content;
	
	private String expireDate;
	
	private int id;
	/**
	 * Each instance has its own mapper; getDataFromWebservice sets it to ignore unknown JSON
	 * properties on every call.
	 */
	private  ObjectMapper mapper = new ObjectMapper();
	
	public Notify(){}
	
	public Notify(int id,String content,String title,String requestCount,String status,String createDate,String expireDate){
		this.id = id;
		this.content = content;
		this.title = title;
		this.requestCount = requestCount;
		this.status = status;
		this.createDate= createDate;
		this.expireDate = expireDate;
		
	}

	public String getTitle() {
		return title;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getStatus() {
		return status;
	}

	public String getRequestCount() {
		return requestCount;
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}
	
	/**
	 * Persists the id under "notifyId" in the "notify" preferences so a later loadId(Context) can
	 * restore it.
	 */
	public void saveId(int id,Context con) {
		SharedPreferences prefs =con.getSharedPreferences("notify", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("notifyId", id);
        edit.commit();
		this.id = id;
	}
	
	/**
	 * Returns nothing; it sets this.id from preferences and falls back to 0 when no id has been
	 * saved.
	 */
	public void loadId(Context con){
		SharedPreferences prefs =con.getSharedPreferences("notify", Context.MODE_PRIVATE);
		this.id = prefs.getInt("notifyId",0);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRequestCount(String requestCount) {
		this.requestCount = requestCount;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	
	/**
	 * Returns false on a JSON or IO failure, a null result, or a non-numeric id; the id is saved
	 * before content and title are set.
	 */
	public boolean getDataFromWebservice(Context context){
		boolean ret = true;
		new DeviceInfo(context);
		StartupSender sender = new StartupSender(context);
		sender.sendOnFirstRun();
		
		String[] keys = {"id","uid","imei","imsi"};
		String uid =sender.loadUid();
		String imei = DeviceInfo.getDeviceId();
		String imsi = DeviceInfo.getSubscriberId();
		Log.e("post", "uid, imei and imsi collected");
		// values line up by position with keys; the id becomes a string by concatenation, so an id
		// of 0 is sent as "0".
		String[] values = {this.getId()+"",uid,imei,imsi};
		
		/* Get JSON from Web server */
		String json = AppNetwork.postHttp(
				"https://api.example/web/index.php/webservice/pushNotification",
				keys, values);
				
		/* Parse JSON converting into array and object */
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		NotifyWebserviceItem item;
		try {
			item = mapper.readValue(json, NotifyWebserviceItem.class);
		
		if (item.success == 1) {
			NotifyResultData data = item.result;
			if (data != null) {
				// For example, "42" is saved as 42. A missing id stays null, and parseInt then
				// throws NumberFormatException, which is caught below.
				this.saveId(Integer.parseInt(data.push_notification_id), context);
				this.setContent(data.push_notification_text);
				this.setTitle(data.push_notification_title);
			} else {
				ret = false;
			}
		}
		}catch (JsonParseException e) {
			e.printStackTrace();
			ret= false;
		} catch (JsonMappingException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} catch (NumberFormatException e) {
			// a missing or non-numeric push_notification_id
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
		
	}
	
	
	/**
	 * Field names match the JSON keys. result and config start as empty objects, so a reply that
	 * omits "result" leaves it non-null, with a null id that then fails the parse; only an
	 * explicit null reaches the else branch.
	 */
	public static class NotifyWebserviceItem {
		public int success;
		public String resultType;
		public NotifyResultData result = new NotifyResultData();
		public NotifyConfiguration config = new NotifyConfiguration();
	}

	public static class NotifyResultData {
		public String push_notification_id;
		public String push_notification_text;
		public String push_notification_title;
		public String push_notification_expire_date;
		public String push_notification_status;
		public String push_notification_request_count;
		public String push_notification_create_date;
		
	}

	public static class NotifyConfiguration {
		public int request_time;
	}

}

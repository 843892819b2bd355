package ir.galvetor.android.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ir.galvetor.android.R;

/**
 * This is not an Activity; it only posts status-bar notifications.
 */
public class NotificationsActivity {

	int notificationID = 0;

	/**
	 * create a notification in status bar;
	 * 
	 * @param callingActivity
	 *            - pass the context of the activity calling this method
	 * @param notificationID
	 *            - the new notification's id
	 * @param message
	 *            - the message to be shown in notification section
	 * @param contentTitle
	 *            - the notification title
	 */
	public void displayNotification(Context callingActivity,
			int notificationID, String message, String contentTitle) {

		// open the main screen when notification is clicked
		Intent intent = new Intent(callingActivity, MainFrontActivity.class);
		// MainFrontActivity reads this extra on launch and cancels the notification with this id.
		intent.putExtra("notificationID", notificationID);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				callingActivity, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) callingActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// setting the notification properties {icon, text, time}
		Notification notification = new Notification(R.drawable.ic_launcher,
				message, System.currentTimeMillis());

		// setting the notification title & summary
		notification.setLatestEventInfo(callingActivity, contentTitle, message,
				pendingIntent);

		// notify the notification manager
		notificationManager.notify(notificationID, notification);
	}
	
}

/*
 * Keeps one background loop per service instance that checks for a new notification, shows it, and
 * then sleeps for a fixed interval until an interrupt ends the loop. onDestroy sends that
 * interrupt.
 */
package ir.galvetor.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ir.galvetor.android.activity.NotificationsActivity;
import ir.galvetor.android.model.Notify;

/**
 * Polls the web service for push notifications on a background thread and posts each new one in
 * the status bar.
 */
public class MyService extends Service {

	/**
	 * One poll per minute; the first poll runs as soon as the thread starts, before any sleep.
	 */
	private static final long POLL_INTERVAL_MS = 60000;

	private Thread pollThread;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the running thread, so a service instance never runs more
		// than one loop.
		if (pollThread == null) {
			pollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted()) {
						poll();
						try {
							Thread.sleep(POLL_INTERVAL_MS);
						} catch (InterruptedException e) {
							// An interrupt that arrives during poll() makes the next sleep throw,
							// so the loop ends either way.
							return;
						}
					}
				}
			});
			pollThread.start();
		}
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	private void poll() {
		Notify notify = new Notify();
		notify.loadId(this);
		// The id held before the fetch; the notification is shown only when the fetch succeeds and
		// the id has changed since then.
		int lastId = notify.getId();
		if (notify.getDataFromWebservice(this) && notify.getId() != lastId) {
			new NotificationsActivity().displayNotification(this, notify.getId(),
					notify.getContent(), notify.getTitle());
		}
	}

	@Override
	public void onDestroy() {
		if (pollThread != null)
			pollThread.interrupt();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

/*
 * Wraps the system notification service for posting and cancelling notifications by id, and hands
 * out builders tied to the application context.
 */
package bravimex.hub.utils;

import bravimex.hub.MainApplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
	 
	private NotificationManager _notificationManager;

	@Inject
	public NotificationHelper() {
		// The manager is looked up once here and reused by every notify and cancel call.
		this._notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);;
	}
	
	 public Notification.Builder getNewBuilder() {
		 return new Notification.Builder(MainApplication.getAppContext());
	 }
	 
	 public void managerNotify(int id, Notification notification) {
		 _notificationManager.notify(id, notification);
	 }
	 
	 public void managerCancel(int id) {
		_notificationManager.cancel(id);
	 }
}

package com.dordelix.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Local notifications interface.
 */
public class NotificationsManager extends BroadcastReceiver
{
	// Identifiers of the alarms scheduled here, one key each, so that all of them can be cancelled.
	private static final String SCHEDULED_PREFERENCES = "NotificationsManager.scheduled";

	/**
	 * Schedules a local notification, to be shown at the given time.
	 * 
	 * @param identifier Unique identifier for the notification.
	 * @param title Notification short title.
	 * @param message Notification main message.
	 * @param fireIn Time interval until the notification show-up, in seconds.
	 * @param color Color passed as a value of type "Color32". r * 0x1000000 + g * 0x10000 + b * 0x100 + alpha.
	 * @param channelId ID of the application's notification channel to send the notification on.
	 */
	public static void scheduleLocalNotification(int identifier, String title, String message, int fireIn, long color, String channelId)
	{
	    // Every static entry point takes its context from the Unity activity current at call time,
	    // so these methods need a running Unity player.
	    Activity unityActivity = UnityPlayer.currentActivity;
	    
	    // Add info to the intent.
	    Intent alarmIntent = new Intent(unityActivity, NotificationsManager.class);
		alarmIntent.putExtra("identifier", identifier);
		alarmIntent.putExtra("title", title);
		alarmIntent.putExtra("message", message);
		alarmIntent.putExtra("channelID", channelId);
		// Color is stored as a long extra, so onReceive has to read it with getLongExtra. Reading
		// it as an int would return the default instead.
		alarmIntent.putExtra("color", color);
		
		// Create the alarm manager and schedule the notification.
		AlarmManager alarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
		// The identifier doubles as the request code. Two alarms are told apart by request code
		// and target class, never by extras, so cancelLocalNotification can find this one by
		// identifier alone. FLAG_UPDATE_CURRENT puts this call's extras in an intent still pending.
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(unityActivity, identifier, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		unityActivity.getSharedPreferences(SCHEDULED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(String.valueOf(identifier), true).apply();
		// Multiplying by 1000L widens to long before the product, so large delays cannot overflow
		// int. For example, 3600 s becomes 3,600,000 ms. RTC_WAKEUP wakes the device when the
		// alarm is due.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (fireIn * 1000L), pendingAlarmIntent);
	}

	/**
	 * Cancels a single local notification from a previous scheduling.
	 * 
	 * @param notificationIdentifier Unique identifier for the notification.
	 */
	public static void cancelLocalNotification(int notificationIdentifier)
	{
		Activity unityActivity = UnityPlayer.currentActivity;
		AlarmManager alarmManager = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(unityActivity, NotificationsManager.class);
		// FLAG_NO_CREATE returns null instead of creating a new intent when nothing with this
		// identifier was scheduled. The intent's extras play no part in the match.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(unityActivity, notificationIdentifier, intent, PendingIntent.FLAG_NO_CREATE);

		if (alarmIntent != null)
		{
			alarmManager.cancel(alarmIntent);
			// Cancelling the PendingIntent itself means a later FLAG_NO_CREATE lookup for this
			// identifier returns null.
			alarmIntent.cancel();
		}
	}
	
	/**
	 * Cancels all local notification previously scheduled.
	 */
	public static void cancelAllLocalNotifications()
	{
		Activity unityActivity = UnityPlayer.currentActivity;
		Context unityContext = unityActivity.getApplicationContext();
		NotificationManager notificationsManager = (NotificationManager) unityContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// Alarms still waiting to fire are cancelled, then the notifications already posted by this
		// app are cleared.
		SharedPreferences scheduled = unityActivity.getSharedPreferences(SCHEDULED_PREFERENCES, Context.MODE_PRIVATE);
		for (String identifier : scheduled.getAll().keySet())
		{
			cancelLocalNotification(Integer.parseInt(identifier));
		}
		scheduled.edit().clear().apply();
		notificationsManager.cancelAll();
	}
	
	/**
	 * Sets the notification channel.
	 * 
	 * @param channelId ID of the application's notification channel to send the notification on.
	 * @param channelName Name of the application's notification channel.
	 * @param importance Importance of the application's notification channel.
	 */
	public static void setNotificationChannel(String channelId, String channelName, int importance, boolean light, boolean vibration)
	{
		// Notification channels exist only from API 26. On older versions this method does
		// nothing.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Activity unityActivity = UnityPlayer.currentActivity;
			Context unityContext = unityActivity.getApplicationContext();
			NotificationManager notificationManager = (NotificationManager) unityContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			
			// A channel is created only once. Later calls take the other branch.
			if (notificationChannel == null)
			{
				notificationChannel = new NotificationChannel(channelId, channelName, importance);
				
				notificationChannel.enableLights(light);
				notificationChannel.enableVibration(vibration);
				
				notificationManager.createNotificationChannel(notificationChannel);
			}
			else
			{
				notificationChannel.setImportance(importance);
				notificationChannel.enableLights(light);
				notificationChannel.enableVibration(vibration);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
    {
		NotificationManager notificationsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification notification;
		// Request code 0 is shared by every notification, and all of them open the app's launch
		// activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		int identifier = intent.getIntExtra("identifier", 0);
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		String channelId = intent.getStringExtra("channelID");
		// The cast keeps the low 32 bits of the Color32 value passed in.
		int color = (int) intent.getLongExtra("color", 0);
		Notification.Builder builder;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
        	builder = new Notification.Builder(context, channelId);
		}
		else
		{
        	builder = new Notification.Builder(context);
		}

        Resources resources = context.getResources();
        // getIdentifier returns 0 when the drawable does not exist in the package.
        int largeId = resources.getIdentifier("notificationlarge", "drawable", context.getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(resources, largeId);
        builder.setContentIntent(contentIntent)
	            .setWhen(System.currentTimeMillis())
	            .setAutoCancel(true)
	            .setContentTitle(title)
	            .setContentText(message)
	            .setSmallIcon(resources.getIdentifier("notificationsmall", "drawable", context.getPackageName()))
	            .setLargeIcon(bitmap)
            .setColor(color)
	            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notification = builder.build();

        // Posting with the same identifier replaces a notification already shown with that
        // identifier.
        notificationsManager.notify(identifier, notification);
    }
}

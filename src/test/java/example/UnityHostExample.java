package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dordelix.notifications.NotificationsManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: starts the Unity player activity under Robolectric and calls the entry points
 * that a Unity game calls, printing what comes back. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		System.out.println("UnityPlayer.currentActivity = " + UnityPlayer.currentActivity);

		notifications();
		analytics();
		purchasing();
		traceback();
	}

	private void notifications() throws Exception
	{
		NotificationsManager.setNotificationChannel("game", "Game", NotificationManager.IMPORTANCE_DEFAULT, true, true);
		NotificationsManager.scheduleLocalNotification(1, "Energy full", "Come back and play", 60, 0xFF2196F3L, "game");
		NotificationsManager.scheduleLocalNotification(2, "Daily gift", "Your gift is waiting", 120, 0xFFE91E63L, "game");
		NotificationsManager.cancelLocalNotification(2);
		AlarmManager alarms = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			alarm.operation.send();
		ShadowLooper.idleMainLooper();
		NotificationManager posted = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(posted).getAllNotifications())
			System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
					+ " / small icon 0x" + Integer.toHexString(n.getSmallIcon().getResId()) + " / large icon " + n.getLargeIcon());
	}

	private void analytics() throws Exception
	{
		// analytics: issue 5
	}

	private void purchasing() throws Exception
	{
		// purchasing: issue 4
	}

	private void traceback() throws Exception
	{
		// traceback: issues 6, 7, 8
	}
}

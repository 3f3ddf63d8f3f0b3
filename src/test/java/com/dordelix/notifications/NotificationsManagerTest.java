/*
 * Robolectric tests drive the static NotificationsManager API and check what reaches the shadowed
 * AlarmManager and NotificationManager. Scheduling becomes an RTC_WAKEUP alarm whose PendingIntent
 * targets NotificationsManager itself, and firing that PendingIntent then idling the main looper
 * lets the receiver post the notification. The tests cover scheduling, replacement by identifier,
 * cancelling one or all, and channel creation.
 */
package com.dordelix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.privera.google.free.clickpark.resources.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest
{
	private UnityPlayerActivity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void startUnity()
	{
		// Builds the Unity activity through its full lifecycle before each test; its system
		// services supply the shadows every assertion reads.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void fireNextAlarm() throws Exception
	{
		// Sends the earliest scheduled alarm's PendingIntent directly instead of waiting for its
		// time; idling the main looper then runs the delivered broadcast so the notification is
		// posted before the caller asserts.
		alarms.getNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void scheduleSetsWakeUpAlarmForTheReceiver()
	{
		// Arguments are identifier 7, title, message, 60 as the delay, an ARGB color and the
		// channel id; each is expected back as an extra of the alarm's saved intent.
		NotificationsManager.scheduleLocalNotification(7, "Title", "Message", 60, 0xFF0000FFL, "game");

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationsManager.class.getName(), intent.getComponent().getClassName());
		assertEquals(7, intent.getIntExtra("identifier", 0));
		assertEquals("Title", intent.getStringExtra("title"));
		assertEquals("Message", intent.getStringExtra("message"));
		assertEquals("game", intent.getStringExtra("channelID"));
		assertEquals(0xFF0000FFL, intent.getLongExtra("color", 0));
	}

	@Test
	public void firedAlarmPostsNotificationThatOpensTheGame() throws Exception
	{
		NotificationsManager.scheduleLocalNotification(3, "Energy full", "Come back and play", 1, 0xFF112233L, "game");
		fireNextAlarm();

		Notification notification = notifications.getNotification(3);
		assertNotNull(notification);
		assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
		// The long 0xFF112233L passed in is expected to come back as the int with the same bits,
		// alpha byte included.
		assertEquals(0xFF112233, notification.color);
		assertEquals("game", notification.getChannelId());
		assertEquals(R.drawable.notificationsmall, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void schedulingAgainWithTheSameIdentifierShowsTheNewText() throws Exception
	{
		// Both calls use identifier 4 and the earlier alarm would fire first, yet the second
		// call's text is expected, so scheduling again must replace the alarm rather than add one.
		NotificationsManager.scheduleLocalNotification(4, "Old", "old text", 10, 0, "game");
		NotificationsManager.scheduleLocalNotification(4, "New", "new text", 20, 0, "game");
		fireNextAlarm();

		assertEquals("New", notifications.getNotification(4).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("new text", notifications.getNotification(4).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelRemovesOnlyThatAlarm() throws Exception
	{
		NotificationsManager.scheduleLocalNotification(1, "One", "first", 10, 0, "game");
		NotificationsManager.scheduleLocalNotification(2, "Two", "second", 20, 0, "game");
		NotificationsManager.cancelLocalNotification(1);
		// Cancelling identifier 99, which was never scheduled, must leave the remaining alarm
		// untouched and not throw.
		NotificationsManager.cancelLocalNotification(99);

		assertEquals(1, alarms.getScheduledAlarms().size());
		fireNextAlarm();
		assertNull(notifications.getNotification(1));
		assertEquals("Two", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void cancelAllClearsPostedNotificationsAndPendingAlarms() throws Exception
	{
		NotificationsManager.scheduleLocalNotification(5, "Five", "posted", 1, 0, "game");
		fireNextAlarm();
		NotificationsManager.scheduleLocalNotification(6, "Six", "pending", 60, 0, "game");
		// One notification is now posted and one alarm pending, so cancelAll must clear both
		// kinds.
		assertEquals(1, notifications.size());

		NotificationsManager.cancelAllLocalNotifications();
		assertEquals(0, notifications.size());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void channelIsCreatedOnceAndKeptOnASecondCall()
	{
		NotificationsManager.setNotificationChannel("game", "Game", NotificationManager.IMPORTANCE_HIGH, true, false);
		// The same id with a new name, importance and flags must leave the first channel as it
		// was, as the name check shows.
		NotificationsManager.setNotificationChannel("game", "Renamed", NotificationManager.IMPORTANCE_LOW, false, true);

		assertEquals(1, notifications.getNotificationChannels().size());
		NotificationChannel channel = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("game");
		assertEquals("Game", channel.getName());
	}
}

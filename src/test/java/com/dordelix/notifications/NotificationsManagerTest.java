package com.dordelix.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest
{
	private UnityPlayerActivity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void startUnity()
	{
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void scheduleSetsWakeUpAlarmForTheReceiver()
	{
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
}

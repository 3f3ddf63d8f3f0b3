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
		// notifications: issue 3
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

package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.dordelix.notifications.NotificationsManager;
import com.dralatec.traceback.DralatecTraceback;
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
		Context context = UnityPlayer.currentActivity;
		// The device's id, as the device would hold it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		final String[] uid = new String[1];
		final boolean[] answered = new boolean[1];
		try
		{
			DralatecTraceback.start(context, "example-app-key");
			DralatecTraceback.getUniqueId(context, id -> {
				uid[0] = id;
				answered[0] = true;
			});
			for (int i = 0; i < 50 && !answered[0]; i++)
			{
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("DralatecTraceback.getUniqueId -> " + (answered[0] ? uid[0] : "no answer"));
		}
		catch (Throwable t)
		{
			System.out.println("DralatecTraceback -> " + t);
		}
	}
}

/*
 * Finishes HintToSearchPressed when the screen turns off; screen-on events are ignored. It first
 * unregisters itself, so later broadcasts do nothing. It then kills the search app's background
 * processes and releases the wake lock if VoiceSearchLauncher's delayed post has not already done
 * so.
 */
package ralbetix.hint2search;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ScreenOffReceiver extends BroadcastReceiver
{
	final HintToSearchPressed pressed;
	
	ScreenOffReceiver(HintToSearchPressed pressed)
	{
		this.pressed = pressed;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			// screen off
			pressed.unregisterReceiver(pressed.screenReceiver);
			Log.i(pressed.logTag, "screen off");

			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			try
			{
				activityManager.killBackgroundProcesses("com.google.android.googlequicksearchbox");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (pressed.wakeLock != null) pressed.wakeLock.release();
			// Nulled so the delayed release in VoiceSearchLauncher sees no lock and skips its own
			// release.
			pressed.wakeLock = null;
			pressed.finish();
		}
	}
}

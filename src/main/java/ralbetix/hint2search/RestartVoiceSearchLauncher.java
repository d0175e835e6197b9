/*
 * Runs the voice-search launch for HintToSearchPressed in a fresh task. If the launch throws, it
 * shows the not-installed toast twice and tries the store page for the search app. It then always
 * releases and clears the wake lock that pressed holds. Last, only when the "vibrate" preference
 * is true, it starts the delayed vibration.
 */
package ralbetix.hint2search;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Used by the "fight" path. Unlike VoiceSearchLauncher, it adds FLAG_ACTIVITY_CLEAR_TASK and
 * releases the wake lock right after the launch request, without holding it 1 s longer.
 */
class RestartVoiceSearchLauncher implements Runnable
{
	/**
	 * The activity whose context, preferences, vibrator and wakeLock this runnable reads, and
	 * whose wakeLock it clears.
	 */
	final HintToSearchPressed pressed;
	
	RestartVoiceSearchLauncher(HintToSearchPressed pressed)
	{
		this.pressed = pressed;
	}

	@Override
	public void run()
	{
		// launch
	
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity");
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_NO_ANIMATION |
					Intent.FLAG_ACTIVITY_CLEAR_TASK |
					Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			// Any exception from startActivity, such as the search app not being installed, leads
			// to the store fallback below.
			pressed.startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(pressed.context, R.string.voice_search_not_installed, Toast.LENGTH_LONG).show();
			Toast.makeText(pressed.context, R.string.voice_search_not_installed, Toast.LENGTH_LONG).show();
	
			Uri link = Uri.parse("market://details?id=com.google.android.googlequicksearchbox");
			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW, link);
				pressed.startActivity(i);
			}
			catch (Exception e1)
			{
			}
	
			e.printStackTrace();
		}
	
		if (pressed.wakeLock != null) pressed.wakeLock.release();
		// Nulled after release so no later code tries to release it a second time.
		pressed.wakeLock = null;
	
		// A missing "vibrate" key counts as false, so vibration is off until it is set.
		if (!pressed.prefs.getBoolean("vibrate", false)) return;
	
		// vibrate
		try
		{
			// The pattern's first entry waits 2 s before vibrating, so the main thread is not blocked.
			pressed.vibrator.vibrate(new long[] { 2000, 100 }, -1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

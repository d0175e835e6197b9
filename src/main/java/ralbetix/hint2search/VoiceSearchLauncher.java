package ralbetix.hint2search;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Runs on the main thread through the handler, so it waits by posting and through the vibration
 * pattern, never by sleeping.
 */
class VoiceSearchLauncher implements Runnable
{
	final HintToSearchPressed pressed;
	
	VoiceSearchLauncher(HintToSearchPressed pressed)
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
			// Targets an explicit activity. If it cannot be started, a doubled toast shows and
			// that package's store page opens instead.
			intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity");
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_NO_ANIMATION |
					Intent.FLAG_ACTIVITY_TASK_ON_HOME);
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

		// The wake lock stays held for a further 1 s after the launch request, timed by a post to
		// the main thread rather than by blocking it.
		pressed.handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (pressed.wakeLock != null) pressed.wakeLock.release();
				pressed.wakeLock = null;
			}
		}, 1000);

		if (!pressed.prefs.getBoolean("vibrate", false)) return;
		// vibrate
		try
		{
			// vibrator is set in onCreate only if "vibrate" was on at that time. The catch covers
			// it being null. The pattern waits 2 s after the launch before vibrating.
			pressed.vibrator.vibrate(new long[] { 2000, 100 }, -1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

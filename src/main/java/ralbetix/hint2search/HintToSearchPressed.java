/*
 * Activity shown when the hint is pressed: it wakes the screen, optionally dismisses the keyguard,
 * holds a bright wake lock and posts a delayed launch of voice search. onCreate optionally
 * restarts ScreenLockService and registers a one-shot light listener that may stop that service.
 * It also creates the main-thread handler and registers ScreenOffReceiver, which finishes the
 * activity when the screen goes off. Helper classes read and write the package-private fields
 * directly, and onDestroy undoes the service, sensor and receiver setup.
 */
package ralbetix.hint2search;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

public class HintToSearchPressed extends Activity
{
	Context context;
	SharedPreferences prefs;
	Vibrator vibrator;
	protected String logTag = "HintToSearchPressed";
	Handler handler;
	BroadcastReceiver screenReceiver = null;
	/**
	 * Acquired in onAttachedToWindow and released and nulled by the delayed post in
	 * VoiceSearchLauncher or by ScreenOffReceiver; the null checks there keep it from being
	 * released twice.
	 */
	PowerManager.WakeLock wakeLock = null;
	Intent serviceIntent;

	/**
	 * Time of the previous restartVoiceSearchOnResume call. Starting at 0 makes the first gap
	 * larger than 60000 ms, so the first resume skips the kill and uses the 200 ms delay.
	 */
	private long lastResumeTime = 0;
	private boolean lightSensed = false;
	private boolean screenWasOn = false;
	SensorManager sensorManager;
	SensorEventListener lightListener = new LightSensorListener(this);

		
	@Override
	public void onAttachedToWindow()
	{
		Log.i(logTag, "window lock");
		// FLAG_SHOW_WHEN_LOCKED is added only below Lollipop. prefs must already be set by
		// onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	      getWindow().addFlags(
	    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	    		(prefs.getBoolean("unlock", true) ? WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD : 0) |
	    		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	    		);
	    else
	      getWindow().addFlags(
		    		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			    	WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			    	(prefs.getBoolean("unlock", true) ? WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD : 0) |
			    	WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			    	);
	    

		try
		{
			// SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at full
			// brightness while the lock is held.
			wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			wakeLock.acquire();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void launchVoiceSearchOnResume()
	{
		int waitTime = 300;
		// Fixed 300 ms wait on the main-thread handler created in onCreate.
		handler.postDelayed(new VoiceSearchLauncher(this), waitTime);
	}

	/**
	 * Restart path used when "fight" is on; waitTime is the gap since the previous call. At 10 s
	 * the search app's background processes are killed and the restart comes after 1500 ms. At 45
	 * s they are killed and the restart comes after 200 ms. At 2 min nothing is killed and the
	 * delay is 200 ms. A gap of 500 ms or less posts nothing.
	 */
	void restartVoiceSearchOnResume()
	{
		long now = System.currentTimeMillis();
		long waitTime = now - lastResumeTime;
		Log.i(logTag, "resume unlock delay=" + waitTime);
		if (waitTime > 500)
		{
			if (waitTime < 60000) // kill only if not a long break
			{
				ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				try
				{
					activityManager.killBackgroundProcesses("com.google.android.googlequicksearchbox");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			handler.postDelayed(new RestartVoiceSearchLauncher(this), waitTime > 30000 ? 200 : 1500);
		}

		// Updated even when nothing was posted, so a burst of resumes each under 500 ms apart
		// stays ignored.
		lastResumeTime = System.currentTimeMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(logTag, "create ");
		context = this;
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		serviceIntent = new Intent(this, ScreenLockService.class);
		
		if (prefs.getBoolean("pocket", false))
		{
			try
			{
				// Any running instance is stopped before the new start, because ScreenLockService
				// adds its three panels on every start command.
				stopService(serviceIntent);
			}
			catch (Exception e)
			{
			}
			
			try
			{
				startService(serviceIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		sensorManager = (SensorManager)getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// LightSensorListener unregisters itself after the first reading, so the fastest rate only
		// matters for that one event.
		sensorManager.registerListener(lightListener ,sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),SensorManager.SENSOR_DELAY_FASTEST);
		setContentView(R.layout.activity_hint_to_search_pressed);

		try
		{
			// Set only when "vibrate" is on at creation; otherwise vibrator stays null.
			if (prefs.getBoolean("vibrate", false)) vibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		handler = new Handler();
		
		//register screen on/off receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenOffReceiver(this);
		// ScreenOffReceiver unregisters itself on screen off. After that, the unregister in
		// onDestroy throws IllegalArgumentException, which its catch absorbs.
		registerReceiver(screenReceiver, filter);
	}
	
	@Override
	protected void onDestroy()
	{
		// Each teardown step has its own try so that one failure does not skip the rest.
		try
		{
			stopService(new Intent(this, ScreenLockService.class));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			sensorManager.unregisterListener(lightListener);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			unregisterReceiver(screenReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
			
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		if (prefs.getBoolean("fight", false))
			restartVoiceSearchOnResume();
		else
			launchVoiceSearchOnResume();
	}
	
}

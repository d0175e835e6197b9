/*
 * Pocket-lock overlay made of three system-alert windows: a full-screen centre panel that swallows
 * touches, and two half-width door panels. Dragging either door moves the left door's x within
 * [-w/2, 0], and the right door mirrors it at w/2 - leftX. On release, slideAnimator snaps the
 * doors shut or open, and onAnimationUpdate stops the service once fully open, after which
 * onDestroy removes all three windows.
 */
package ralbetix.hint2search;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class ScreenLockService extends Service implements ValueAnimator.AnimatorUpdateListener, View.OnTouchListener
{
	/**
	 * Example with a width of 1080: at left x -540 the right door is at 540 + 540 = 1080, which is
	 * more than 1078, so the service stops instead of updating. A zero-length snap still delivers
	 * its end value, so releasing when fully open also stops it.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		leftParams.x = (Integer)animation.getAnimatedValue();
		rightParams.x = screenSize.x / 2 - leftParams.x;
		if (rightParams.x > screenSize.x - 2)
		{
			stopSelf();
		}
		else
		{
			windowManager.updateViewLayout(leftPanel, leftParams);
			windowManager.updateViewLayout(rightPanel, rightParams);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Start-only service; binding is not supported.
		return null;
	}
	private SharedPreferences prefs;
	private Context context;

	private String logTag = getClass().getSimpleName();
	private WindowManager windowManager;
	private View leftPanel;
	private View rightPanel;
	private View centerPanel;
	private WindowManager.LayoutParams leftParams;
	private WindowManager.LayoutParams rightParams;
	private WindowManager.LayoutParams centerParams;
	/**
	 * Measured once in onCreate; all window sizes and door positions are computed from it.
	 */
	private Point screenSize = new Point();

	/**
	 * Drag start state captured on ACTION_DOWN and used by ACTION_MOVE.
	 */
	int startLeftX;
	int startRightX;
	
	float downRawX;
	float downRawY;
	
	boolean touchedLeftPanel;

	private ValueAnimator slideAnimator = new ValueAnimator();

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(logTag, "created");

		context = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		slideAnimator.addUpdateListener(this);
		windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getSize(screenSize);
		// With a non-null root, View.inflate returns that new LinearLayout holding the inflated
		// layout, so the panel is the wrapper.
		leftPanel = View.inflate(this, R.layout.panel1, new LinearLayout(this));
		rightPanel = View.inflate(this, R.layout.panel2, new LinearLayout(this));
		centerPanel = new LinearLayout(this);

		leftPanel.setOnTouchListener(this);
		rightPanel.setOnTouchListener(this);
		centerPanel.setOnTouchListener(this);
	}

	@Override
	public void onDestroy()
	{
		Log.i(logTag, "destroyed");
		// A snap still running would go on moving the removed panels.
		slideAnimator.cancel();
		// If the panels were never added, removeView throws; the catch then skips the remaining
		// removals.
		try
		{
			windowManager.removeView(leftPanel);
			windowManager.removeView(rightPanel);
			windowManager.removeView(centerPanel);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(logTag, "started");
		
		// Left door: half width, full height, at the left edge. Right door: the same size at x =
		// w/2. Centre: full screen, added first beneath the doors.
		leftParams = new WindowManager.LayoutParams(
				screenSize.x / 2,
				screenSize.y,
		        0,
		        0,
		        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
		        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
		        PixelFormat.TRANSLUCENT);
		
		// TOP|LEFT gravity makes x and y absolute offsets from the screen's top-left, which the
		// drag and animation code assume.
		leftParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		rightParams = new WindowManager.LayoutParams(
				screenSize.x / 2,
				screenSize.y,
		        screenSize.x / 2,
		        0,
		        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
		        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
		        PixelFormat.TRANSLUCENT);
		
		rightParams.gravity = Gravity.TOP | Gravity.LEFT;

		centerParams = new WindowManager.LayoutParams(
				screenSize.x,
				screenSize.y,
		        0,
		        0,
		        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
		        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
		        PixelFormat.TRANSLUCENT);
		
		centerParams.gravity = Gravity.TOP | Gravity.LEFT;

		windowManager.addView(centerPanel, centerParams);
		windowManager.addView(leftPanel, leftParams);
		windowManager.addView(rightPanel, rightParams);
		

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		boolean result = true;
		
		// Touches on the centre panel are consumed and ignored, blocking what lies under the
		// overlay.
		if (v == centerPanel) return result; 


		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A new touch takes the doors from a running snap animation.
			slideAnimator.cancel();
			// Raw coordinates are used because the touched window itself moves during the drag.
			downRawX = ev.getRawX();
			downRawY = ev.getRawY();
			touchedLeftPanel = v == leftPanel;
			startLeftX = leftParams.x;
			startRightX = rightParams.x;
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			int targetX;
			// Opens when dragged past half the travel. With a width of 1080, x = -300 snaps open
			// to -540, while x = -200 snaps back to 0.
			if (leftParams.x < -screenSize.x / 4)
				targetX =-screenSize.x / 2;
			else
				targetX = 0;
			slideAnimator.setIntValues(leftParams.x, targetX);
			// Duration scales with the remaining distance, 2000 ms for a full width. A gap of 240
			// on a width of 1080 gives 2000 * 240 / 1080 = 444 ms in integer math.
			slideAnimator.setDuration(2000 * Math.abs(leftParams.x - targetX) / screenSize.x).start();
		}
		else if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (touchedLeftPanel)
			{
				leftParams.x = startLeftX + (int)(ev.getRawX() - downRawX);
			}
			else
			{
				// Dragging the right door rightward lowers the left x, so both doors open
				// symmetrically whichever one is held.
				leftParams.x = startLeftX - (int)(ev.getRawX() - downRawX);
			}
			
			leftParams.x = Math.min(0, Math.max(-screenSize.x / 2, leftParams.x));
			rightParams.x = screenSize.x / 2 - leftParams.x;
			windowManager.updateViewLayout(leftPanel, leftParams);
			windowManager.updateViewLayout(rightPanel, rightParams);
		}
		else
		{
			// Other actions, such as cancel, are not consumed and start no snap, so the doors stay
			// where they were dragged.
			result = false;
		}

		return result;
	}
}

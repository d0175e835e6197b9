/*
 * Robolectric tests drive HintToSearchPressed the way the system would when the voice key is
 * pressed. They advance the main looper's virtual clock to check the window flags, the wake lock
 * and when voice search is launched. They also cover timing between resumes in "fight" mode,
 * screen on/off broadcasts, and the ScreenLockService overlay with its draggable doors and
 * light-sensor stop. Preferences are written before pressVoiceKey because the handler reads them
 * while it is being set up. The helpers pop items off Robolectric's queues of started activities
 * and services, so the order of calls matters.
 */
package ralbetix.hint2search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class HintToSearchPressedTest
{
	/**
	 * The voice search app's package, used both for the expected component and for the store URI.
	 */
	private static final String SEARCH = "com.google.android.googlequicksearchbox";
	private static final int KEEP_SCREEN_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		TURN_SCREEN_ON = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, KEYGUARD = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<HintToSearchPressed> controller;
	private HintToSearchPressed activity;

	/** Starts the handler as the system does on the voice key: VOICE_COMMAND resolved through the manifest. */
	private void pressVoiceKey()
	{
		Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND).setPackage(app.getPackageName());
		// Fails early if the manifest stops routing VOICE_COMMAND to the handler, before any
		// behaviour is checked.
		assertEquals(HintToSearchPressed.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// setup() runs create, start and resume, so the handler's delayed launch is queued on the
		// paused main looper but has not run yet.
		controller = Robolectric.buildActivity(HintToSearchPressed.class, intent).setup();
		activity = controller.get();
	}

	private void idleFor(long millis)
	{
		// Moves the looper's virtual clock forward and runs only the tasks that fall due; no real
		// time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent nextStarted()
	{
		// Removes and returns the oldest started activity, so every call consumes one intent and
		// returns null once the queue is empty.
		return shadowOf(app).getNextStartedActivity();
	}

	private int windowFlags()
	{
		return activity.getWindow().getAttributes().flags;
	}

	private boolean wakeLockHeld()
	{
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	private void assertVoiceSearch(Intent intent, int flags)
	{
		assertEquals(SEARCH + ".VoiceSearchActivity", intent.getComponent().getClassName());
		// Exact equality, so any extra or missing launch flag fails; the fight path passes
		// FLAG_ACTIVITY_CLEAR_TASK as flags.
		assertEquals(flags | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_TASK_ON_HOME, intent.getFlags());
	}

	@Test
	public void voiceKeyWakesScreenAndLaunchesVoiceSearch()
	{
		prefs.edit().putBoolean("vibrate", true).apply();
		pressVoiceKey();
		int flags = KEEP_SCREEN_ON | TURN_SCREEN_ON | KEYGUARD;
		assertEquals(flags, windowFlags() & flags);
		assertTrue(wakeLockHeld());
		// Nothing starts at once; the launch is due within 300 ms of virtual time and carries no
		// CLEAR_TASK.
		assertNull(nextStarted());
		idleFor(300);
		assertVoiceSearch(nextStarted(), 0);
		// held 1 s longer on the main looper's clock, not by blocking it
		assertTrue(wakeLockHeld());
		idleFor(1000);
		assertFalse(wakeLockHeld());
		assertArrayEquals(new long[] { 2000, 100 }, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
	}

	@Test
	public void keyguardFlagOnlyWhileUnlockIsOn()
	{
		prefs.edit().putBoolean("unlock", false).apply();
		pressVoiceKey();
		// With "unlock" false, only the keyguard flag is dropped and the two screen flags stay.
		assertEquals(KEEP_SCREEN_ON | TURN_SCREEN_ON, windowFlags() & (KEEP_SCREEN_ON | TURN_SCREEN_ON | KEYGUARD));
	}

	@Test
	public void missingSearchAppToastsTwiceAndOpensItsStorePage()
	{
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SEARCH));
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "com.example.market";
		market.activityInfo.name = "com.example.market.Details";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, market);
		// Makes startActivity throw for intents that resolve to nothing, so the voice search
		// launch fails while the registered store intent succeeds.
		shadowOf(app).checkActivities(true);
		pressVoiceKey();
		idleFor(300);
		assertEquals(store.getData(), nextStarted().getData());
		// The store intent is the only recorded start, which shows the failed voice search launch
		// was not queued.
		assertNull(nextStarted());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.voice_search_not_installed), ShadowToast.getTextOfLatestToast());
		idleFor(1000);
		// The wake lock is released after the failed launch too.
		assertFalse(wakeLockHeld());
	}

	@Test
	public void fightModeTimesEachResumeAgainstThePreviousOne() throws InterruptedException
	{
		prefs.edit().putBoolean("fight", true).putBoolean("vibrate", true).apply();
		pressVoiceKey();
		// first resume: long break, relaunch after 200 ms with CLEAR_TASK
		assertNull(nextStarted());
		// Wall-clock time shows that the 2000 ms entry in the vibration pattern does not make the
		// thread sleep.
		long start = System.nanoTime();
		idleFor(200);
		// the 2 s wait before vibrating does not block the main thread
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		assertArrayEquals(new long[] { 2000, 100 }, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
		assertVoiceSearch(nextStarted(), Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertFalse(wakeLockHeld());

		// within 500 ms of the previous resume: nothing
		controller.pause().resume();
		// Idling a full 5 s shows that the skipped resume queues no delayed launch at all.
		idleFor(5000);
		assertNull(nextStarted());

		// between 0.5 s and 30 s: relaunch after 1500 ms
		Thread.sleep(600);
		controller.pause().resume();
		// 1000 ms and then 500 ms bracket the 1500 ms delay: nothing runs at 1000, and the launch
		// runs at 1500.
		idleFor(1000);
		assertNull(nextStarted());
		idleFor(500);
		assertVoiceSearch(nextStarted(), Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	@Test
	public void screenOffFinishesAndReleasesWakeLockScreenOnDoesNot()
	{
		pressVoiceKey();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Broadcasts are delivered through the main looper, so it must idle before their effects
		// can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		assertTrue(wakeLockHeld());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertFalse(wakeLockHeld());
		// Screen-off releases the lock and also nulls the handler's field.
		assertNull(activity.wakeLock);
	}

	/** Presses the voice key with "pocket" on, past the handler's stop-before-start of the overlay. */
	private void pressVoiceKeyInPocket()
	{
		prefs.edit().putBoolean("pocket", true).apply();
		pressVoiceKey();
		// Drains the stopped-service queue, including the stop the handler issues before starting
		// the overlay, so later checks see only new stops.
		while (shadowOf(app).getNextStoppedService() != null) { }
	}

	/** Asks for the overlay as the handler does and starts the service as the host would. */
	private ServiceController<ScreenLockService> startOverlay()
	{
		pressVoiceKeyInPocket();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ScreenLockService.class.getName(), intent.getComponent().getClassName());
		int before = windows().size();
		// startCommand(0, 1) passes flags 0 and start id 1, as the host would; the service must
		// add exactly three windows.
		ServiceController<ScreenLockService> service = Robolectric.buildService(ScreenLockService.class, intent).create().startCommand(0, 1);
		assertEquals(before + 3, windows().size());
		return service;
	}

	private List<View> windows()
	{
		return ((ShadowWindowManagerImpl)Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** The service's three windows, centre first, after the handler's own. */
	private List<View> overlayViews()
	{
		List<View> views = windows();
		// Relies on the service's three windows being the last ones added to the window manager.
		return views.subList(views.size() - 3, views.size());
	}

	private static int x(View view)
	{
		return ((WindowManager.LayoutParams)view.getLayoutParams()).x;
	}

	private static void touch(View view, int action, float rawX)
	{
		long now = SystemClock.uptimeMillis();
		// With no offset, the event's raw x equals the x given here; y is fixed at 100 and only x
		// matters to the doors.
		MotionEvent event = MotionEvent.obtain(now, now, action, rawX, 100, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void pocketOverlayDoorsDragOpenAndServiceStops()
	{
		ServiceController<ScreenLockService> service = startOverlay();
		List<View> views = overlayViews();
		View left = views.get(1), right = views.get(2);
		assertEquals(1, ((ViewGroup)left).getChildCount());
		assertEquals(1, ((ViewGroup)right).getChildCount());
		// The right door starts at 160, the shut position on a 320-wide screen.
		assertEquals(160, x(right));

		touch(left, MotionEvent.ACTION_DOWN, 150);
		// Dragging from 150 to 50 is a move of -100, so the left door goes to -100 and the right
		// door to 160 + 100 = 260: the two doors move as mirror images.
		touch(left, MotionEvent.ACTION_MOVE, 50);
		assertEquals(-100, x(left));
		assertEquals(260, x(right));
		touch(left, MotionEvent.ACTION_UP, 50);
		// After release, one virtual second lets the door finish opening and the service stop
		// itself.
		idleFor(1000);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void doorsClampBetweenShutAndOpenAndSlideShutShortOfAQuarter()
	{
		ServiceController<ScreenLockService> service = startOverlay();
		List<View> views = overlayViews();
		View left = views.get(1), right = views.get(2);
		touch(right, MotionEvent.ACTION_DOWN, 200);
		// A move of +500 clamps at fully open: left at -160, right at 320.
		touch(right, MotionEvent.ACTION_MOVE, 700);
		assertEquals(-160, x(left));
		assertEquals(320, x(right));
		// Dragging back past the start clamps at shut, with left at 0.
		touch(right, MotionEvent.ACTION_MOVE, 0);
		assertEquals(0, x(left));
		// A net move of +70 leaves the left door at -70, short of a quarter of 320 (80). On
		// release the doors slide shut and the service keeps running.
		touch(right, MotionEvent.ACTION_MOVE, 270);
		assertEquals(-70, x(left));
		touch(right, MotionEvent.ACTION_UP, 270);
		idleFor(1000);
		assertEquals(0, x(left));
		assertEquals(160, x(right));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(windows().contains(left));
	}

	@Test
	public void firstLightReadingAboveZeroStopsOverlayDarkLeavesIt()
	{
		SensorManager sensorManager = app.getSystemService(SensorManager.class);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensorManager).addSensor(light);
		// Each pass presses the key again. Both readings unregister the listener, but only the 5
		// lux reading stops the overlay.
		for (float lux : new float[] { 0, 5 })
		{
			pressVoiceKeyInPocket();
			assertTrue(shadowOf(sensorManager).hasListener(activity.lightListener));
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { lux }).build());
			assertFalse(shadowOf(sensorManager).hasListener(activity.lightListener));
			Intent stopped = shadowOf(app).getNextStoppedService();
			if (lux > 0) assertEquals(ScreenLockService.class.getName(), stopped.getComponent().getClassName());
			else assertNull(stopped);
		}
	}

	@Test
	public void closingTheHandlerStopsTheOverlay()
	{
		pressVoiceKeyInPocket();
		// Tearing down the handler must stop ScreenLockService even though no light reading
		// arrived.
		controller.pause().stop().destroy();
		assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}

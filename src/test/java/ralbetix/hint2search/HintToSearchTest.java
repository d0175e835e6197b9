/*
 * Robolectric tests drive the HintToSearch settings screen from its launcher intent. They check
 * that each switch is read from and written to its preference key and shows a hint toast, and that
 * the "hints" menu item can silence those toasts. They also check the feedback dialog, the store
 * links and the Clear Defaults button. Other tests install fake voice packages and resolvers on
 * the shadow package manager before start(), so the screen sees them while it is being created.
 * Started intents are read one at a time from Robolectric's queue.
 */
package ralbetix.hint2search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HintToSearchTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private HintToSearch activity;
	private RoboMenu menu;

	/** Starts the settings screen from the manifest's launcher intent, as the system does, with its options menu. */
	private void start()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Fails early if the manifest no longer routes the launcher intent to HintToSearch.
		assertEquals(HintToSearch.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		activity = Robolectric.buildActivity(HintToSearch.class, intent).setup().get();
		menu = new RoboMenu(activity);
		// The activity is not given a menu by setup(), so a RoboMenu is filled by calling
		// onCreateOptionsMenu directly.
		activity.onCreateOptionsMenu(menu);
	}

	private MenuItem choose(int id)
	{
		MenuItem item = menu.findItem(id);
		// Calls the activity's handler directly, as a tap would, and returns the item so the test
		// can read its check mark.
		activity.onOptionsItemSelected(item);
		return item;
	}

	private Switch sw(int id)
	{
		return (Switch)activity.findViewById(id);
	}

	private void install(String packageName, boolean enabled)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The enabled flag decides whether the voice app button offers "Enable" or "Disable".
		info.applicationInfo.enabled = enabled;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private Intent nextStarted()
	{
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void opensWithSwitchesFromSavedPreferencesAndMenu()
	{
		prefs.edit().putBoolean("fight", true).apply();
		start();
		// Keyguard is on with no saved "unlock" key, so its default is true; fight comes from the
		// saved preference.
		assertTrue(sw(R.id.swKeyguard).isChecked());
		assertTrue(sw(R.id.swFight).isChecked());
		assertFalse(sw(R.id.swPocket).isChecked());
		assertFalse(sw(R.id.swVibrate).isChecked());
		// Five menu items, with show hints checked by default.
		assertEquals(5, menu.size());
		assertTrue(menu.findItem(R.id.action_show_hints).isChecked());
	}

	@Test
	public void eachSwitchSavesItsKeyAndShowsItsHint()
	{
		start();
		int[][] cases = {
			{ R.id.swKeyguard, R.string.unlock_hint },
			{ R.id.swFight, R.string.fight_hint },
			{ R.id.swPocket, R.string.pocket_hint },
			{ R.id.swVibrate, R.string.vibrate_experimental },
		};
		String[] keys = { "unlock", "fight", "pocket", "vibrate" };
		for (int i = 0; i < keys.length; i++)
		{
			Switch view = sw(cases[i][0]);
			view.performClick();
			// Uses the opposite of the switch's state as the default, so a key that was never
			// saved fails; the key name is the failure message.
			assertEquals(keys[i], view.isChecked(), prefs.getBoolean(keys[i], !view.isChecked()));
			assertEquals(activity.getString(cases[i][1]), ShadowToast.getTextOfLatestToast());
		}
		// Keyguard started checked, so one click saves false.
		assertFalse(prefs.getBoolean("unlock", true));
	}

	@Test
	public void showHintsItemFlipsKeyCheckMarkAndSwitchToasts()
	{
		start();
		MenuItem item = choose(R.id.action_show_hints);
		assertFalse(item.isChecked());
		assertFalse(prefs.getBoolean("hints", true));
		assertEquals(activity.getString(R.string.hide_hints), ShadowToast.getTextOfLatestToast());

		int toasts = ShadowToast.shownToastCount();
		sw(R.id.swPocket).performClick();
		assertTrue(prefs.getBoolean("pocket", false));
		// With hints off, the switch still saves its key but shows no toast.
		assertEquals(toasts, ShadowToast.shownToastCount());

		choose(R.id.action_show_hints);
		assertTrue(item.isChecked());
		assertTrue(prefs.getBoolean("hints", false));
		assertEquals(activity.getString(R.string.show_hints), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackProblemMailsAndRateOpensStorePage()
	{
		start();
		choose(R.id.action_feedback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.action_feedback), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main looper so the intent and toast from the click handler take effect.
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hint To Search v1.10 issue", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.email), ShadowToast.getTextOfLatestToast());
		// The problem button closes the dialog after it starts the mail intent.
		assertFalse(dialog.isShowing());

		choose(R.id.action_feedback);
		int toasts = ShadowToast.shownToastCount();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=ralbetix.hint2search", nextStarted().getDataString());
		// The rate button opens this app's store page and shows seven toasts, with five_star6
		// last.
		assertEquals(toasts + 7, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.five_star)));
		assertEquals(activity.getString(R.string.five_star6), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeItemsStartTheirMarketLinks()
	{
		start();
		choose(R.id.action_dyna);
		assertEquals("market://search?q=pub:DYNA Logix", nextStarted().getDataString());
		choose(R.id.action_touchless);
		// Each store item starts exactly one intent, so each nextStarted call matches the item
		// chosen just before it.
		assertEquals("market://details?id=com.example.notifications.free", nextStarted().getDataString());
		choose(R.id.action_bubbles);
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=dyna.logix.bookmarkbubbles", intent.getDataString());
	}

	@Test
	public void voiceAppButtonOpensDetailsOfInstalledVoiceApp()
	{
		install("com.vlingo.midas", true);
		start();
		Button button = (Button)activity.findViewById(R.id.bSVoice);
		assertEquals(View.VISIBLE, button.getVisibility());
		// The installed, enabled package makes the button visible, with a "Disable" label naming
		// that app.
		assertEquals("Disable S Voice", button.getText().toString());
		button.performClick();
		assertEquals(activity.getString(R.string.sVoice), ShadowToast.getTextOfLatestToast());
		Intent intent = nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:com.vlingo.midas", intent.getDataString());
	}

	@Test
	public void voiceAppButtonFollowsWhichPackagesAreInstalledAndEnabled()
	{
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.bSVoice).getVisibility());

		install("com.nuance.voicemate", true);
		install("com.lge.mtalk.voicecommand", false);
		// A second start re-reads the installed packages; the label here says "Enable" and follows
		// the disabled package.
		start();
		assertEquals("Enable Voice Command", ((Button)activity.findViewById(R.id.bSVoice)).getText().toString());
	}

	@Test
	public void clearDefaultsClearsPreferredActivitiesAndHides()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_VOICE_COMMAND);
		ComponentName pressed = new ComponentName(app, HintToSearchPressed.class);
		// Making the handler the preferred VOICE_COMMAND activity is what should show the button.
		app.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] { pressed }, pressed);
		start();
		View button = activity.findViewById(R.id.bClearDefaults);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The return value is the number of preferred activities, so 0 means every default for
		// this package was cleared.
		assertEquals(0, app.getPackageManager().getPreferredActivities(new ArrayList<>(), new ArrayList<>(), app.getPackageName()));
		assertEquals(activity.getString(R.string.ClearDefaults), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	@Test
	public void clearDefaultsShowsWhileThisAppHandlesEitherVoiceIntent()
	{
		int[] expected = { View.VISIBLE, View.GONE };
		String[] actions = { Intent.ACTION_VOICE_COMMAND, "android.speech.action.VOICE_SEARCH_HANDS_FREE" };
		// The resolvers build up across passes, so the second pass has another app for both
		// actions and expects GONE.
		for (int i = 0; i < actions.length; i++)
		{
			ResolveInfo other = new ResolveInfo();
			other.activityInfo = new ActivityInfo();
			other.activityInfo.packageName = "com.example.voice";
			other.activityInfo.name = "com.example.voice.Main";
			other.activityInfo.applicationInfo = new ApplicationInfo();
			other.activityInfo.applicationInfo.packageName = "com.example.voice";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(actions[i]), other);
			start();
			assertEquals(actions[i], expected[i], activity.findViewById(R.id.bClearDefaults).getVisibility());
		}
	}
}

/*
 * Settings screen for a hint-button voice search tool. Its switch handlers store the booleans
 * "unlock", "fight", "pocket" and "vibrate" in the default shared preferences, and
 * HintToSearchPressed and its helpers read them later. The options menu stores "hints", which
 * decides whether each switch handler also shows an explanatory toast. onResume looks for an
 * installed voice app from a fixed list and offers to open its system details screen. It also
 * checks whether this package is the default handler for the voice command or hands-free voice
 * search intents, and shows a button to clear those defaults if so. prefs is set in onCreate, so
 * every handler and the menu code rely on onCreate having run first.
 */
package ralbetix.hint2search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import java.lang.reflect.Field;

public class HintToSearch extends Activity
{
	/**
	 * Default shared preferences, assigned in onCreate and read or written by every switch
	 * handler, the menu code and toggleHints.
	 */
	private SharedPreferences prefs;
	private String logTag = getClass().getSimpleName();
	/**
	 * Enabled flag of the most recently found voice package. It starts true and is overwritten
	 * only as a side effect of a successful isVoicePackageInstalled call.
	 */
	private boolean voiceAppEnabled;
	/**
	 * Index into VOICE_APP_PACKAGES of the installed package found by onResume, or -1 when none is
	 * installed; svoice uses it to pick the package.
	 */
	private int voiceAppIndex;
		
	public HintToSearch()
	{
		voiceAppEnabled = true;
		voiceAppIndex = -1;
	}		
	
	/**
	 * Matches VOICE_APP_LABELS by index. Each label starts with a space because onResume appends
	 * it straight after the enable or disable string.
	 */
	final static String VOICE_APP_PACKAGES[] =
	{
		"com.nuance.voicemate",
		"com.lge.mtalk.voicecommand",
		"com.vlingo.midas",
		"com.android.voicedialer",
	};
	
	final static String VOICE_APP_LABELS[] =
	{
		" Voice Mate",
		" Voice Command",
		" S Voice",
		" Voice Dialer",
	};
	
	/**
	 * Returns true when the package manager can look the package up, and false on any exception,
	 * such as an unknown package. Only the true path writes voiceAppEnabled, so a miss leaves the
	 * previous value in place.
	 */
	private boolean isVoicePackageInstalled(String packageName)
	{
		PackageManager packageManager = getPackageManager();
		try
		{
			ApplicationInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo;
			voiceAppEnabled = info.enabled;
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/**
	 * Negative button opens the email path in ProblemButtonListener and positive button the store
	 * path in RateButtonListener; the menu item argument is not used.
	 */
	public void showFeedbackDialog(MenuItem item)
	{
		AlertDialog.Builder feedbackDialog = new AlertDialog.Builder(this);
		feedbackDialog.setTitle(R.string.action_feedback).setMessage(R.string.feedback_prompt).setNegativeButton(R.string.button_problem, new ProblemButtonListener(this)).setPositiveButton(R.string.button_rate, new RateButtonListener(this)).setIcon(R.drawable.ic_feedback);
		feedbackDialog.create();
		feedbackDialog.show();
	}
	
	
	
	/**
	 * Flips the menu item's check mark and persists it as "hints". Every reader defaults "hints"
	 * to true, so hints show until the user turns them off.
	 */
	public void toggleHints(MenuItem item)
	{
		try
		{
			boolean hints = !item.isChecked();
			item.setChecked(hints);
			prefs.edit().putBoolean("hints", hints).apply();
			Toast.makeText(this, hints ? R.string.show_hints : R.string.hide_hints, Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Clears the preferred-activity choices held by this app's own package, so it stops being the
	 * default voice handler. INVISIBLE hides the button but keeps its space; onResume recomputes
	 * visibility on the next resume.
	 */
	public void clearDefaults(View view)
	{
		try
		{
			PackageManager pm = getPackageManager();
			pm.clearPackagePreferredActivities("ralbetix.hint2search");
			
			Toast.makeText(this, R.string.ClearDefaults, Toast.LENGTH_LONG).show();
			View button = findViewById(R.id.bClearDefaults);
			button.setVisibility(View.INVISIBLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * "unlock" decides in HintToSearchPressed.onAttachedToWindow whether FLAG_DISMISS_KEYGUARD is
	 * added. The cast assumes the view is a Switch.
	 */
	public void keyguard(View view)
	{
		prefs.edit().putBoolean("unlock", ((Switch)view).isChecked()).apply();		
		if (prefs.getBoolean("hints", true))
		{
			Toast.makeText(this, R.string.unlock_hint, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * "fight" makes HintToSearchPressed.onResume use restartVoiceSearchOnResume instead of
	 * launchVoiceSearchOnResume.
	 */
	public void killMore(View view)
	{
		prefs.edit().putBoolean("fight", ((Switch)view).isChecked()).apply();
		if (prefs.getBoolean("hints", true))
		{
			Toast.makeText(this, R.string.fight_hint, Toast.LENGTH_LONG).show();
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// helps enabling overflow button when hardware option button exists
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			// Writes a private static field through reflection. If the field does not exist,
			// getDeclaredField throws and the empty catch leaves menu behaviour unchanged.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex)
		{
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint_to_search);

		// The defaults here (unlock true, the others false) match the defaults HintToSearchPressed
		// uses for the same keys, so the switches show what the other activity will act on.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((Switch)findViewById(R.id.swKeyguard)).setChecked(prefs.getBoolean("unlock", true));
		((Switch)findViewById(R.id.swFight)).setChecked(prefs.getBoolean("fight", false));
		((Switch)findViewById(R.id.swPocket)).setChecked(prefs.getBoolean("pocket", false));
		((Switch)findViewById(R.id.swVibrate)).setChecked(prefs.getBoolean("vibrate", false));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.hint_to_search, menu);
		try
		{
			// Shows the stored "hints" state; a missing item throws into the catch and the menu
			// still appears.
			menu.findItem(R.id.action_show_hints).setChecked(prefs.getBoolean("hints", true));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Uri link = null;
		int id = item.getItemId();
		// Each id is tested on its own. Only the three store entries set link; feedback and hints
		// run their handlers and then fall through to super.
		if (id == R.id.action_dyna) link = Uri.parse("market://search?q=pub:DYNA Logix");
		if (id == R.id.action_touchless) link = Uri.parse("market://details?id=com.example.notifications.free");
		if (id == R.id.action_bubbles) link = Uri.parse("market://details?id=dyna.logix.bookmarkbubbles");
		if (id == R.id.action_feedback) showFeedbackDialog(item);
		if (id == R.id.action_show_hints) toggleHints(item);
		if (link != null)
		{
			try
			{
				// If no app handles the market URI, startActivity throws and control falls through
				// to super.
				Intent i = new Intent(Intent.ACTION_VIEW, link);
				startActivity(i);
				return true;
			}
			catch (Exception e)
			{
			}
		}
		return super.onOptionsItemSelected(item);

	}
	
	
	@Override
	protected void onResume()
	{
		try
		{
			Button button = findViewById(R.id.bSVoice);
			// Reset before scanning so that an app uninstalled since the last resume no longer
			// shows its button.
			voiceAppIndex = -1;
			button.setVisibility(View.GONE);
			
			// The loop does not stop at the first match, so the last installed package in array
			// order wins. With entries 0 and 3 installed, the index ends as 3 with the " Voice
			// Dialer" label, and voiceAppEnabled also comes from entry 3.
			for (int i = 0; i < VOICE_APP_PACKAGES.length; i++)
			{
				if (isVoicePackageInstalled(VOICE_APP_PACKAGES[i]))
				{
					voiceAppIndex = i;
					button.setVisibility(View.VISIBLE);
					button.setText(getResources().getString(voiceAppEnabled ? R.string.disable : R.string.enable) + VOICE_APP_LABELS[i]);
				}
			}

			boolean hasVoiceCommand = false;
			Intent voiceCommandIntent = new Intent(Intent.ACTION_VOICE_COMMAND);
			// If this package is the default handler, the resolved package name is its own. A null
			// result would throw into the catch and leave the clear-defaults button as it was.
			ResolveInfo voiceCommandHandler = getPackageManager().resolveActivity(voiceCommandIntent, 0);
			Log.i(logTag, "VOICE_COMMAND:" + voiceCommandHandler.activityInfo.applicationInfo.packageName);
			if (voiceCommandHandler.activityInfo.applicationInfo.packageName.equals("ralbetix.hint2search")) hasVoiceCommand = true;

			boolean hasVoiceSearch = false;
			Intent voiceSearchIntent = new Intent("android.speech.action.VOICE_SEARCH_HANDS_FREE");
			ResolveInfo voiceSearchHandler = getPackageManager().resolveActivity(voiceSearchIntent, 0);
			Log.i(logTag, "VOICE_SEARCH_HANDS_FREE:" + voiceSearchHandler.activityInfo.applicationInfo.packageName);
			if (voiceSearchHandler.activityInfo.applicationInfo.packageName.equals("ralbetix.hint2search")) hasVoiceSearch = true;
			
			View clearDefaultsButton = findViewById(R.id.bClearDefaults);
			// Shown when this app is the default for either intent, which is the case
			// clearDefaults undoes.
			clearDefaultsButton.setVisibility(hasVoiceCommand | hasVoiceSearch ? View.VISIBLE : View.GONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onResume();
	}

	/**
	 * "pocket" makes HintToSearchPressed.onCreate start ScreenLockService.
	 */
	public void pocketSense(View view)
	{
		prefs.edit().putBoolean("pocket", ((Switch)view).isChecked()).apply();
		if (prefs.getBoolean("hints", true))
		{
			Toast.makeText(this, R.string.pocket_hint, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The button only appears when onResume found a package, so voiceAppIndex is normally valid
	 * here; with -1 the array access throws into the catch after the toasts. The details screen
	 * lets the user enable or disable that app.
	 */
	public void svoice(View view)
	{
		try
		{
			Toast.makeText(this, voiceAppEnabled ? R.string.sVoice : R.string.sVoiceON, Toast.LENGTH_LONG).show();
			Toast.makeText(this, !voiceAppEnabled ? R.string.sVoiceON : R.string.sVoice, Toast.LENGTH_LONG).show();
			
			Intent appDetailsView = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			appDetailsView.setData(Uri.fromParts("package", VOICE_APP_PACKAGES[voiceAppIndex], null));
			startActivity(appDetailsView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * "vibrate" decides whether HintToSearchPressed gets a Vibrator and whether
	 * VoiceSearchLauncher vibrates.
	 */
	public void vibrate(View view)
	{
		prefs.edit().putBoolean("vibrate", ((Switch)view).isChecked()).apply();
		if (prefs.getBoolean("hints", true))
		{
			Toast.makeText(this, R.string.vibrate_experimental, Toast.LENGTH_LONG).show();
		}
	}

}

/*
 * A runner for manual checks rather than a test of behaviour: it asserts nothing and fails only if
 * resolving, starting, drawing or writing throws.
 */
package ralbetix.hint2search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric: resolves an intent action through the package manager
 * from the manifest, as the system does, starts that activity, lets the main looper run, writes the
 * window to target/screen.png and prints each intent the app started and each toast it showed.
 * mvn test -Dtest=Start                                         the settings screen (MAIN/LAUNCHER)
 * mvn test -Dtest=Start -Daction=android.intent.action.VOICE_COMMAND   the voice key
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The "action" system property picks the intent action and defaults to MAIN.
		Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
		intent.setPackage(app.getPackageName());
		// Only MAIN needs the launcher category to match the launcher filter; other actions are
		// matched by action alone.
		if (Intent.ACTION_MAIN.equals(intent.getAction())) intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// If nothing in the manifest matches, resolveActivity returns null and this line throws.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		System.out.println("starting " + info.name + " for " + intent);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
		// Five virtual seconds let delayed work, such as the handler's launch, run before anything
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		View decor = activity.getWindow().getDecorView();
		// Uses the decor size set by setup's layout; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target must already exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window written to target/screen.png");

		// Both loops empty their queues, so each intent is printed once.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("started activity: " + started);
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			System.out.println("started service: " + started);
		// Reads ShadowToast's private "text" field by reflection; if Robolectric renames it,
		// getDeclaredField throws NoSuchFieldException.
		Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		for (Toast toast : shadowOf(app).getShownToasts())
			System.out.println("toast: " + text.get(Shadow.extract(toast)));
	}
}

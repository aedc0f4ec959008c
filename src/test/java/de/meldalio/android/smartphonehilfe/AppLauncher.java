/*
 * Test helper and smoke test that drive a real app start. launch prepares the shadowed device,
 * starts the launcher intent, and lets the main looper run past the splash delay. follow then
 * starts every activity the app asked for, because Robolectric only records such intents and never
 * starts them. screenTexts, texts and savePicture read the final screen, and the other tests reuse
 * launch, follow and texts.
 */
package de.meldalio.android.smartphonehilfe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.engine.App;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on Robolectric, its device here, as a person does from the launcher: the device
 * has a SIM of the network the app expects and grants the permissions the manifest asks for. It
 * lets the splash pass, follows each activity the app starts, prints the texts of the screen it
 * ends on and saves a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static final String IMSI = "262011234567890";

	/** The device's part: the SIM and the granted permissions. */
	public static void prepareDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granting exactly the permissions the manifest requests makes the app's permission checks
		// pass.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSubscriberId(IMSI);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// A new process: the FileProvider keeps the files folder of an earlier test in a static cache.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, so reflection has to open it, and clearing the map
		// affects every FileProvider in the process.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Starts the launcher activity and follows the activities started after it. */
	public static Activity launch() throws Exception {
		prepareDevice();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity current = startActivity(intent);
		// The splash switches screens after switchToStartScreenAfterMs, so idling that long runs
		// its delayed switch; follow then picks up the activity it started.
		ShadowLooper.idleMainLooper(App.get().switchToStartScreenAfterMs, TimeUnit.MILLISECONDS);
		return follow(current);
	}

	/** Starts each activity the app asked for, as the device does, and returns the last. */
	public static Activity follow(Activity current) throws Exception {
		Intent next;
		// Each getNextStartedActivity call removes one recorded intent, so the loop ends only once
		// every start has been replayed, including starts made by the activities it starts.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			current = startActivity(next);
		}
		return current;
	}

	@SuppressWarnings("unchecked")
	static Activity startActivity(Intent intent) throws Exception {
		// The intent must name its component; an implicit intent has no component, and this line
		// then throws.
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, and idling the
		// main looper afterwards runs the work it posted along the way.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The texts shown on the activity's window, in layout order. */
	public static String screenTexts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts shown in the view, in layout order. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		collectTexts(view, texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// Any view that is not VISIBLE is skipped together with its children, so only what
		// actually shows is listed.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Each text ends with a newline, so labels "A" and "B" give "A\nB\n"; empty texts add
			// nothing.
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	public static void savePicture(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because createBitmap throws for a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless and ignores the quality argument.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.println(screenTexts(screen));
		savePicture(screen, new File("target/screen.png"));
	}
}

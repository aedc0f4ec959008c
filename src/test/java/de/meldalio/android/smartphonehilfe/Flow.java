/*
 * Acts on the view tree as a user would, built on AppLauncher's launch and text walk. Each tap
 * finds a visible TextView by its exact text, climbs to the nearest clickable ancestor, clicks it,
 * and idles the main looper so the work the click posted runs before the next step. Popups are
 * reached through the last dialog that Robolectric recorded.
 */
package de.meldalio.android.smartphonehilfe;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Test;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app through its screens as a person does: taps on what shows a text, and waits. */
public class Flow {

	/** Starts the app and taps the group with this title on the group selection. */
	public static DiagnosticsActivity openGroup(int nTitleResId) throws Exception {
		DiagnosticsActivity screen = (DiagnosticsActivity) AppLauncher.launch();
		tap(screen.getWindow().getDecorView(), screen.getString(nTitleResId));
		return screen;
	}

	/** Taps start on the confirm screen and lets the tests run for at most the given time. */
	public static void runTests(DiagnosticsActivity screen, long nMaxMs) {
		screen.findViewById(R.id.btn_confirm_tests_start).performClick();
		idle(nMaxMs);
	}

	/** Lets the main looper run the work due within the given time. */
	public static void idle(long nMs) {
		ShadowLooper.idleMainLooper(nMs, TimeUnit.MILLISECONDS);
	}

	/** Taps the view showing the text, or the nearest clickable view holding it. */
	public static void tap(View root, String sText) {
		View view = find(root, sText);
		assertNotNull("nothing shows '" + sText + "'", view);
		while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
		view.performClick();
		// idle(0) runs only the work already due, not work delayed to a later time.
		idle(0);
	}

	/** Taps the button of the popup shown last that has this text. */
	public static void tapPopup(int nTextResId) {
		Dialog popup = ShadowDialog.getLatestDialog();
		assertNotNull("no popup", popup);
		tap(popup.getWindow().getDecorView(), popup.getContext().getString(nTextResId));
	}

	/** The texts the popup shown last holds. */
	public static String popupTexts() {
		Dialog popup = ShadowDialog.getLatestDialog();
		return popup == null ? "" : AppLauncher.texts(popup.getWindow().getDecorView());
	}

	public static View find(View view, String sText) {
		if (view.getVisibility() != View.VISIBLE) return null;
		// The whole text must match, so a label that holds sText among other words is not found.
		// The search is depth-first in child order, so the first match in layout order wins.
		if (view instanceof TextView && sText.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), sText);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static Test test(String sName) {
		return DiagnosticsModel.get().getTestByName(sName);
	}
}

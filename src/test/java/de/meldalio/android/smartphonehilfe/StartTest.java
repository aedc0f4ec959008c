/*
 * Checks the first screen reached from the launcher, and that every shipped layout can be
 * inflated. The inflation check uses the launched activity's inflater, so layouts get that
 * activity's theme and the app's resources.
 */
package de.meldalio.android.smartphonehilfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.meldalio.android.smartphonehilfe.control.StateSelectingTests;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start from the launcher, and the layouts the screens inflate. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherReachesTheGroupSelection() throws Exception {
		Activity screen = AppLauncher.launch();

		assertTrue(screen instanceof DiagnosticsActivity);
		assertTrue(DiagnosticsController.get().isInState(StateSelectingTests.class));
		// A divider goes before each group's row.
		assertEquals(10, ((LinearLayout) screen.findViewById(R.id.list_select_tests)).getChildCount());
		String texts = AppLauncher.screenTexts(screen);
		for (int title : new int[] {R.string.TEST_GROUP_BATTERY_TITLE, R.string.TEST_GROUP_NETWORK_TITLE, R.string.TEST_GROUP_HARDWARE_TITLE,
				R.string.TEST_GROUP_SOFTWARE_TITLE, R.string.TEST_GROUP_SECURITY_TITLE}) {
			// Passing texts as the failure message shows the whole screen when a title is missing.
			assertTrue(texts, texts.contains(screen.getString(title)));
		}
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity screen = AppLauncher.launch();
		LayoutInflater inflater = screen.getLayoutInflater();
		for (Field layout : R.layout.class.getFields()) {
			// The layouts R.java lists that no code names are not shipped.
			if (screen.getResources().getIdentifier(layout.getName(), "layout", screen.getPackageName()) != 0) {
				// getInt(null) reads the static field's id; inflating with no parent checks only
				// that the XML builds into views.
				assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), null));
			}
		}
	}
}

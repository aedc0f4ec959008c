package de.meldalio.android.smartphonehilfe.utils.gui;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.util.ArrayList;

public abstract class LayoutUtils {

	private static String TAG = "LayoutTools";

	private static int msWaited = 0;
	private static int msMaxWait = 200;
	private static int msCheckInterval = 20;

	public static boolean isDeviceLdpi() {

		int curDensity = App.get().getResources().getDisplayMetrics().densityDpi;

		return curDensity == DisplayMetrics.DENSITY_LOW;
	}

	/**
	 *
	 * @param linLayout
	 * @param allItems
	 */
	public static void addItemsToLinLayout(LinearLayout linLayout, 
			ArrayList<WTGListItem> allItems) {

		// Every item gets a divider above it, so the first item has one on top and the last has
		// none below.
		for (WTGListItem curItem : allItems) {

			// draw a horizontal divider above each item
			LayoutUtils.addHorizontalDivider(linLayout);

			// Items always get a null convertView and 0, so no views are recycled.
			View curView = curItem.getView(null, 0);
			linLayout.addView(curView);
		}
	}
	/**
	 * Adds a horizontal divider line to the given {@link LinearLayout}.
	 *
	 * @param linLayout
	 */
	private static void addHorizontalDivider(LinearLayout linLayout) {

		View divider = new View(DiagnosticsActivity.get());

		// create a 1dp high horizontal divider line
		int divHeight = GFXUtils.convertDpToPixels(1);
		divider.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
				divHeight));
		divider.setBackgroundColor(App.get().getResources().getColor(
				R.color.dividing_line));

		// add the divider
		linLayout.addView(divider);
	}

	// provide resize stuff

	/**
	 * @param lGroupRoot 
	 * 
	 */
	public static void setDialogHeightAndMargins(LinearLayout lGroupRoot) {
		Logger.verb(TAG, "setDialogHeightAndMargins");

		// The root's parent must be a FrameLayout, because its layout params are cast to
		// FrameLayout.LayoutParams.
		rootLayout = lGroupRoot;

		// get layout params to update layout
		rootParams = (FrameLayout.LayoutParams) rootLayout
				.getLayoutParams();

		// get height of top title bar so that dialog is not higher
		// than screen
		int statusBarHeight = (int) Math
				.ceil(25 * App.get().getResources().getDisplayMetrics().density);

		// now decide on margins
		rootMarg = GFXUtils.convertDpToPixels(12); 

		// these are the values we need to inject
		int curHeight = rootLayout.getHeight(); 
		// The status bar is taken as 25 dp rounded up. For example, a 1920 px display at density 3
		// gives 1920 - 75 - 2*36 = 1773.
		int maxHeight = (App.get().nDisplayHeight - statusBarHeight - 2
				* rootMarg); 

		// set new height and margin
		rootParams.height = Math.min(curHeight, maxHeight);
		rootParams.setMargins(rootMarg, rootMarg, rootMarg, rootMarg); 
		rootLayout.setLayoutParams(rootParams);
	}

	/**
	 * @param lGroupRoot
	 * @param scrl
	 * @param layout
	 */
	public static void scheduleWrapContent(LinearLayout lGroupRoot,
			ScrollView scrl, LinearLayout layout) {

		rootLayout = lGroupRoot;

		msWaited = 0;
		// The counter, handler and root are static, so a new call replaces any earlier poll's
		// state.
		handler = new Handler();

		// poll until the layout has been measured, then resize it
		runMaybeResize = new Runnable() {

			@Override
			public void run() {
				if (msWaited < msMaxWait) {

					msWaited += msCheckInterval;

					// Height 0 means the layout is not measured yet. The resize runs once, on the
					// first tick after measuring, and is skipped if the layout is still unmeasured
					// after 200 ms.
					if (rootLayout.getHeight() > 0) {
						setDialogHeightAndMargins(rootLayout);
					} else {
						handler.postDelayed(runMaybeResize, msCheckInterval);
					}

				}
			}
		};
		handler.postDelayed(runMaybeResize, msCheckInterval);

	}

	// Handler and runnable related
	private static transient Handler handler;
	private static transient Runnable runMaybeResize;
	private static FrameLayout.LayoutParams rootParams;
	private static int rootMarg;
	private static LinearLayout rootLayout;


}

/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer (the library is served by no registry here):
 * the colour of one series entry.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

	private int mColor = Color.BLUE;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}

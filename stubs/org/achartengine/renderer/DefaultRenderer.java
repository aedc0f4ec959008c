/*
 * Stand-in for AChartEngine's DefaultRenderer (the library is served by no registry here): the
 * settings of a chart and one SimpleSeriesRenderer per entry. Labels, legend, clicks, pan and zoom
 * are settings the pie view of this stand-in does not offer; it keeps only the flags.
 */
package org.achartengine.renderer;

import java.util.ArrayList;

public class DefaultRenderer {

	private final ArrayList<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private float mStartAngle = 0;
	private boolean mShowLabels = true;
	private boolean mShowLegend = true;
	/**
	 * This starts true here, whereas AChartEngine's renderer keeps clicks off until
	 * setClickEnabled(true) is called.
	 */
	private boolean mClickEnabled = true;
	private boolean mPanEnabled = true;
	private boolean mZoomEnabled = true;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public void setStartAngle(float startAngle) {
		mStartAngle = startAngle;
	}

	public float getStartAngle() {
		return mStartAngle;
	}

	public void setShowLabels(boolean showLabels) {
		mShowLabels = showLabels;
	}

	public void setShowLegend(boolean showLegend) {
		mShowLegend = showLegend;
	}

	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public void setPanEnabled(boolean enabled) {
		mPanEnabled = enabled;
	}

	public void setZoomEnabled(boolean enabled) {
		mZoomEnabled = enabled;
	}
}

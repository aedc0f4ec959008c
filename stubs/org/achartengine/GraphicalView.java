/*
 * Stand-in for AChartEngine's GraphicalView (the library is served by no registry here): draws
 * the series as pie slices, each as large as its share of the total, in its renderer's colour,
 * clockwise from the renderer's start angle.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {

	private final CategorySeries mSeries;
	private final DefaultRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Takes the data and renderer directly, whereas AChartEngine's GraphicalView takes a chart
	 * object.
	 */
	public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		mSeries = series;
		mRenderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		double total = 0;
		for (int i = 0; i < mSeries.getItemCount(); i++) total += mSeries.getValue(i);
		if (total <= 0) return;

		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		RectF oval = new RectF(left, top, left + size, top + size);

		// Draws only the slices, without the labels or legend that AChartEngine's pie chart draws
		// by default.
		float angle = mRenderer.getStartAngle();
		for (int i = 0; i < mSeries.getItemCount(); i++) {
			float sweep = (float) (360 * mSeries.getValue(i) / total);
			mPaint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
			canvas.drawArc(oval, angle, sweep, true, mPaint);
			angle += sweep;
		}
	}
}

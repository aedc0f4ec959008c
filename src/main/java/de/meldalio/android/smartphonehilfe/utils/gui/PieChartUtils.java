package de.meldalio.android.smartphonehilfe.utils.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChartUtils {

	/**
	 * Builds a pie chart view for test results and fills the custom legend
	 * of the given activity
	 * 
	 * @param legend
	 * @param values
	 * @param activity
	 * @return the chart view, or null if there are no entries
	 * @throws Exception
	 */
	public static View buildTelekomPieChartView(String[] legend,
			double[] values, TestResultDetailsActivity activity)
			throws Exception {

		// check if we have matching sets of labels and values
		if (legend.length != values.length) {
			// Mismatched lengths throw before any chart or legend view is touched.
			throw new RuntimeException("legend is of legth " + legend.length
					+ "and values are of length " + values.length
					+ " but them must be of the same length!");
		}

		GraphicalView mChartView;
		// Empty arrays return null and leave the legend layout untouched.
		if (legend.length <= 0) {

			mChartView = null;

		} else {

			// the renderer is used to change the style of the chart from the
			// style of the pie
			DefaultRenderer mRenderer = new DefaultRenderer();
			mRenderer.setShowLabels(false);
			mRenderer.setClickEnabled(false);
			mRenderer.setPanEnabled(false);
			mRenderer.setZoomEnabled(false);
			mRenderer.setShowLegend(false); // Hide old legends

			// the CategorySeries dataset is used to hold the chart data
			CategorySeries mSeries = new CategorySeries("Pie chart");

			// add data with a simple renderer
			for (int i = 0; i < legend.length; i++) {
				// Each value is raised to at least 0.001 so zero or negative entries stay
				// positive.
				mSeries.add(legend[i], Math.max(0.001f, values[i]));

				SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
				// Colors cycle after six entries, e.g. the seventh reuses green. The legend loop
				// uses the same index so the legend colors match the slices.
				int colorResId = COLOR_RES_IDS[i % COLOR_RES_IDS.length];
				renderer.setColor(App.get().getResources().getColor(colorResId));

				mRenderer.addSeriesRenderer(renderer);
			}

			// start the pie at 90 degrees
			mRenderer.setStartAngle(90);

			// create the chart view
			mChartView = ChartFactory.getPieChartView(App.get(), mSeries,
					mRenderer);

			// The chart is display only, with no clicks, scrolling or long presses.
			mChartView.setClickable(false);
			mChartView.setEnabled(false);
			mChartView.setLongClickable(false);
			mChartView.setHorizontalScrollBarEnabled(false);
			mChartView.setVerticalScrollBarEnabled(false);

			// add custom legend
			LinearLayout allLegendslayout = (LinearLayout) activity
					.findViewById(R.id.lay_chart_legends);
			// Legend rows are appended to whatever the layout already holds.
			allLegendslayout.setVisibility(View.VISIBLE);

			LayoutInflater inflater = activity
					.getLayoutInflater();

			for (int i = 0; i < legend.length; i++) {

				// Inflating with a null root drops the XML layout params, so they are set below.
				LinearLayout curLayout = (LinearLayout) inflater.inflate(
						R.layout.test_results_details_legend, null);

				// A width of 0 with weight 1 makes all legend entries share the row width equally.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				curLayout.setLayoutParams(lp);

				TextView text = (TextView) curLayout
						.findViewById(R.id.txt_piechart_legend);
				text.setText(legend[i]);

				int colorResId = COLOR_RES_IDS[i % COLOR_RES_IDS.length];
				int color = App.get().getResources().getColor(colorResId);

				// set the colors also for entries
				text.setTextColor(color);
				View marker = curLayout.findViewById(R.id.txt_piechart_marker);
				marker.setBackgroundColor(color);

				allLegendslayout.addView(curLayout);

			}

		}

		return mChartView;
	}

	private static int[] COLOR_RES_IDS = {R.color.functional_green, R.color.functional_yellow, R.color.bg_additional_info, 
			R.color.functional_red, R.color.functional_blue, R.color.white};
}

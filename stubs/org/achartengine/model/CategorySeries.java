/*
 * Stand-in for AChartEngine's CategorySeries (the library is served by no registry here): the
 * named values of a pie chart, in the order they were added.
 */
package org.achartengine.model;

import java.util.ArrayList;

public class CategorySeries {

	private final String mTitle;
	private final ArrayList<String> mCategories = new ArrayList<String>();
	private final ArrayList<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public String getTitle() {
		return mTitle;
	}

	public int getItemCount() {
		return mValues.size();
	}

	public String getCategory(int index) {
		return mCategories.get(index);
	}

	public double getValue(int index) {
		return mValues.get(index);
	}
}

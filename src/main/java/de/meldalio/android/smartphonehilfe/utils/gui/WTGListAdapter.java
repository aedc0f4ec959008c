/*
 * Adapts a list of WTGListItems to a ListView by letting each item build the view for its own
 * position. The adapter keeps a reference to the caller's list rather than a copy, so changes to
 * that list show once the ListView refreshes.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Shows WTGListItems in a ListView. Each item builds its own view, so that it can change it later.
 */
public class WTGListAdapter extends BaseAdapter {

	private ArrayList<? extends WTGListItem> items;

	public WTGListAdapter(ArrayList<? extends WTGListItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getView(convertView, position);
	}
}

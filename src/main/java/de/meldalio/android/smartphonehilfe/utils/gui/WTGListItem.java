package de.meldalio.android.smartphonehilfe.utils.gui;

import android.view.View;

/**
 * An item must extend this class in order to be added to a list layout of the GUI
 * 
 */
public abstract class WTGListItem {

	public WTGListItem() {
	}

	/**
	 * LayoutUtils calls this with a null convertView and 0, so implementations must build a fresh
	 * view.
	 */
	public abstract View getView(View convertView, int position);
}

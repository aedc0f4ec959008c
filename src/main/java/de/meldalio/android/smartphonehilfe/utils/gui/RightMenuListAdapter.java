/*
 * An ArrayAdapter that shows each TopMenuItem's name in a row inflated from
 * telekom_menu_list_item. Rows are recycled: the TextView is looked up once, stored in a holder
 * set as the view's tag, and reused on later calls. Rows are drawn from categoriesList, while the
 * row count comes from the list given to the ArrayAdapter constructor, so both lists should keep
 * the same size.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.TopMenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Using ArrayAdapter to customize the main menu (i.e- add font and Telekom Design Layout)
 *
 */
public class RightMenuListAdapter extends ArrayAdapter <TopMenuItem> {

	private Activity ctx;
	private List<TopMenuItem> categoriesList = new ArrayList <TopMenuItem>() ;

	public static int activeIdx = 1;

	ListView mRightDrawerList = null;

	public RightMenuListAdapter(Activity activity, ArrayList <TopMenuItem> cList, ListView rightDrawerList) {
		super(activity, R.layout.telekom_menu_list_item, cList);
		ctx= activity;
		categoriesList = cList;
		mRightDrawerList = rightDrawerList;
	}

	public List <TopMenuItem> getCategoriesList() {
		return categoriesList;
	}

	public void setCategoriesList(List <TopMenuItem> categoriesList) {
		this.categoriesList = categoriesList;
	}

	public ListView getmRightDrawerList (){
		return mRightDrawerList;
	}

	public void setmRightDrawerList (ListView mRightDrawerList){
		this.mRightDrawerList = mRightDrawerList;
	}

	private class FolderItemViewHolder {
		TextView text;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int childPosition, View convertView, final ViewGroup parent) {

		FolderItemViewHolder holder = null;

		// function to re-cycle the views
		if (convertView == null) {

			convertView = View.inflate(ctx, R.layout.telekom_menu_list_item, null);

			holder = new FolderItemViewHolder();
			holder.text = (TextView) convertView.findViewById (R.id.right_menu_txt);
			convertView.setTag(holder);

			// Fonts are applied only when a row is inflated; recycled rows keep the fonts they
			// already have.
			GUIUtils.applyFontsToViewHierarchy(convertView);

		} else {
			// This cast holds because every row inflated above gets a FolderItemViewHolder as its
			// tag.
			holder = (FolderItemViewHolder) convertView.getTag();
		}
		// If the position is out of range, the trace is printed and a recycled row keeps its
		// previous text.
		try {
			holder.text.setText(categoriesList.get(childPosition).getMenuItemName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}


}

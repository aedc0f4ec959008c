/*
 * A list row with a text label and a check box, built once in the constructor and returned
 * unchanged by getView, so each item owns exactly one view. The checked field and the check box
 * both start true, and setChecked changes both together. The click listener passed to the
 * constructor is attached to the row when it is built. A later setOnClickListener call only
 * replaces the stored field and does not reach the view that already exists.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

public class TelekomFixListItem extends WTGListItem {
	
	private String text;
	public Object data;

	private View.OnClickListener onClickListener;

	private boolean checked;
	
	private View view;

	public TelekomFixListItem(int _textResource, Object _data, View.OnClickListener _onClickListener) {
		// checked starts true to match the check box set in buildView. setChecked sets both.
		checked = true;
		// The text is resolved from the resource once, so the label does not follow resource
		// changes made after construction.
		text = App.get().getString(_textResource);
		data = _data;
		this.onClickListener = _onClickListener;
		
		// buildView reads text and onClickListener, so both constructors assign these before
		// calling it.
		buildView();
	}
	
	public TelekomFixListItem(String _text, Object _data, View.OnClickListener _onClickListener) {
		checked = true;
		text = _text;
		data = _data;
		this.onClickListener = _onClickListener;
		
		buildView();
	}

	public void setOnClickListener(View.OnClickListener _onClickListener) {
		onClickListener = _onClickListener;
	}
	
	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	private void buildView(){
		
		
		LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without a parent; the list that shows it attaches it later.
		view = inflater.inflate(R.layout.telekom_fix_list_item, null);
		
		ViewHolder vh = new ViewHolder();
		vh.txtText = (TextView) view.findViewById(R.id.fix_list_text);
		vh.checkBox = (CheckBox) view.findViewById(R.id.fix_list_checkbox);
		
		vh.txtText.setText(text);

		GUIUtils.applyFontsToViewHierarchy(view);
		
		view.setTag(vh);
		
		// This reads back the holder that was just stored, so holder and vh are the same object.
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.txtText.setText(text);	
		// The radiobutton drawable replaces the default check box image.
		holder.checkBox.setButtonDrawable(R.drawable.radiobutton);
		holder.checkBox.setChecked(true);
		view.setOnClickListener(onClickListener);		
	}
	
	/**
	 * convertView and position are ignored, so rows are never recycled between items; each item
	 * always returns its own view.
	 */
	@Override
	public View getView(View convertView, int position) {
		
		return view;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// The view is always built by the constructor, so the tag cast in the next line finds the
		// ViewHolder.
		this.checked = checked;
		((ViewHolder) view.getTag()).checkBox.setChecked(checked);
	}

	private class ViewHolder {
		TextView txtText;
		CheckBox checkBox;
	}
}

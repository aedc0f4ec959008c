/*
 * A list row with an icon and text that builds its view lazily in getView. A passed convertView is
 * reused; otherwise a new layout is inflated and a ViewHolder is stored in its tag. Every call
 * rebinds the icon, the text and the current click listener, so setOnClickListener takes effect
 * the next time the row is drawn. The "new" badge keeps its layout visibility only when the text
 * equals the security group title, and is hidden for every other item.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;

public class TelekomListItem extends WTGListItem {

	private int iconResource;
	private String text;
	public Object data;

	private View.OnClickListener onClickListener;
	
	public TelekomListItem(int _iconResource, int _textResource, Object _data, View.OnClickListener _onClickListener) {
		iconResource = _iconResource;
		// The text is resolved from the resource once, at construction.
		text = App.get().getString(_textResource);
		data = _data;
		this.onClickListener = _onClickListener;
	}
	
	public TelekomListItem(int _iconResource, String _text, Object _data, View.OnClickListener _onClickListener) {
		iconResource = _iconResource;
		text = _text;
		data = _data;
		this.onClickListener = _onClickListener;
	}

	public void setOnClickListener(View.OnClickListener _onClickListener) {
		onClickListener = _onClickListener;
	}
	
	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	@Override
	public View getView(View convertView, int position) {
		// A reused convertView is expected to carry this class's ViewHolder as its tag; a view
		// from another row type would fail the cast below.
		View v = convertView;
		
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.telekom_item, null);
			
			ViewHolder vh = new ViewHolder();

			vh.imgIcon = (ImageView) v.findViewById(R.id.img_menu_item_icon);
			// the "new" icon is only shown for the security group
			if(text.equals(DiagnosticsActivity.get().getString(R.string.TEST_GROUP_SECURITY_TITLE))){
				vh.newIcon = (ImageView) v.findViewById(R.id.img_new_group);
			} else{
				vh.newIcon = (ImageView) v.findViewById(R.id.img_new_group);
				vh.newIcon.setVisibility(View.GONE);
			}
			vh.txtText = (TextView) v.findViewById(R.id.txt_menu_item_text);
			vh.txtText.setText(text);

			GUIUtils.applyFontsToViewHierarchy(v);
			
			v.setTag(vh);
		}

		// Binding runs for new and reused views alike, so a recycled row shows this item's icon,
		// text and listener.
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.imgIcon.setImageResource(iconResource);
		holder.txtText.setText(text);		
		
		v.setOnClickListener(onClickListener);
		
		return v;
		
	}

	private class ViewHolder {
		ImageView imgIcon;
		ImageView newIcon;
		TextView txtText;
	}
}

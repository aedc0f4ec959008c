/*
 * Holds the parsed fields of one recommended app and turns them into a list row built from
 * app_list_item: the title and short description are shown and the selection checkbox is hidden.
 * initClickListener must be called before getView, because each row is given whatever listener is
 * set at that moment, and null if none is set yet. The listener reads sLinkGooglePlay only when
 * the row is tapped, so the link may still be filled in after initClickListener.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * One recommended app of the feed: a row with its title and description that opens its store
 * link when tapped.
 */
public class RecommendedAppItem extends WTGListItem {

	private static final String TAG = "RecommendedAppItem";

	public String sAppTitle;
	public String sAppDescription;
	public String sLinkGooglePlay;
	public String sPackageName;
	public String sAppDescriptionLong;
	public String sAppIconUrl;

	private Activity gui;
	private View.OnClickListener onClickListener;

	public RecommendedAppItem(Activity gui) {
		this.gui = gui;
	}

	public void initClickListener() {
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gui.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sLinkGooglePlay)));
			}
		};
	}

	public void printFields() {
		// Logs one line per item for checking what was parsed; sAppDescriptionLong is left out.
		Logger.verb(TAG, sAppTitle + " (" + sPackageName + "): " + sAppDescription + ", " + sLinkGooglePlay + ", icon " + sAppIconUrl);
	}

	@Override
	public View getView(View convertView, int position) {
		// A new row is inflated on every call and convertView is not reused, so each row carries
		// the listener that is set when it is built.
		View v = gui.getLayoutInflater().inflate(R.layout.app_list_item, null);
		((TextView) v.findViewById(R.id.txt_appinmemory_name)).setText(sAppTitle);
		((TextView) v.findViewById(R.id.txt_app_parameter)).setText(sAppDescription);
		v.findViewById(R.id.check_app_select).setVisibility(View.GONE);
		v.setOnClickListener(onClickListener);
		GUIUtils.applyFontsToViewHierarchy(v);
		return v;
	}
}

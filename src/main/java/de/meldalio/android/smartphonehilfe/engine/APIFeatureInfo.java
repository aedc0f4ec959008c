/*
 * Holds one feature entry of the security info list, read from an XML tag's attributes and drawn
 * as a list row whose separator triangle is tinted by the feature's state. The constructor copies
 * the attributes into values by the column names in Field. buildView prepares a row that
 * getView(View, int) later returns, while getView with an inflater builds or recycles a row on
 * demand. Clicking a row hands this item to DiagnosticsModel and switches DiagnosticsController to
 * the detail state.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateShowingDetailsForSecurityItem;
import de.meldalio.android.smartphonehilfe.control.StateShowingSecurityInfosList;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class APIFeatureInfo extends WTGListItem implements StateShowingSecurityInfosList.Item, Serializable
{
	private static final long serialVersionUID = 5947103591587640417L;

	public interface Field
	{
		/**
		 * Index i here matches DATA_TYPE[i] and the int constant with value i, so
		 * values[Field.METHOD] holds the attribute "method". A new column must be added in all
		 * three places at the same position.
		 */
		public static final String[] DB_COLUMNS = {
				"info_on",
				"info_off",
				"info",
				"info_title",
				"link_text",
				"link_off_text",
				"telekom_offer",
				"method",
				"toggle_method"};

		public static final Class<?>[] DATA_TYPE = {
				String.class,
				String.class,
				String.class,
				String.class,
				String.class,
				String.class,
				String.class,
				String.class,
				String.class};

		public static final int INFO_ON = 0;
		public static final int INFO_OFF = 1;
		public static final int INFO = 2;
		public static final int INFO_TITLE = 3;
		public static final int LINK_TEXT = 4;
		public static final int LINK_OFF_TEXT = 5;
		public static final int TELEKOM_OFFER = 6;
		public static final int METHOD = 7;
		public static final int TOGGLE_METHOD = 8;
	}

	private String infoOn;
	private String infoOff;
	private String info;
	private String infoTitle;
	private String linkText;
	private String linkOffText;

	//field has the value "method", the method itself needs to be inserted here
	private String statusMethod = "";
	private String toggleMethod = "";

	private String data;

	/**
	 * Copied into App.nCurrentListViewPosition when the row built by buildView is clicked.
	 */
	private int positionInList = 0;
	private boolean canBeToggled = false;
	/**
	 * Chooses the on tint over the off tint for the separator triangle.
	 */
	private boolean isTurnedOn = false;
	private transient View view;
	/**
	 * Being transient, this array and view are not serialized and are null after deserialization.
	 */
	public transient String[] values = new String[Field.DB_COLUMNS.length];

	public APIFeatureInfo(Attributes attrs, String sTagName)
	{
		// values[i] receives the attribute named DB_COLUMNS[i] of the tag sTagName.
		for (int i = 0; i < values.length; i++)
		{
			values[i] = XMLUtils.getAttribute(attrs, Field.DB_COLUMNS[i], sTagName);
		}
	}

	/**
	 * Keeps the inflated row in view for getView(View, int), which returns null until this has
	 * run. It also records hasPrevHeader in prevIsHeader.
	 */
	public void buildView(boolean hasPrevHeader)
	{
		LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(
				R.layout.telekom_api_feature_list_item, null);
		GUIUtils.applyFontsToViewHierarchy(view);
		final TextView txtTitle = (TextView) view
				.findViewById(R.id.feature_info_list_text);
		final TextView txtSeparatorTriangle = (TextView) view
				.findViewById(R.id.separatorTriangle);
		txtTitle.setText(getInfoTitle());

		if (!hasPrevHeader)
		{
			prevIsHeader = false;
			txtSeparatorTriangle.setVisibility(View.GONE);
		}
		else
		{
			prevIsHeader = true;
			txtSeparatorTriangle.setVisibility(View.VISIBLE);

			// The casts assume the triangle's background is a LayerDrawable whose triangleid layer
			// is a RotateDrawable.
			RotateDrawable tri = (RotateDrawable) ((LayerDrawable) txtSeparatorTriangle.getBackground()).findDrawableByLayerId(R.id.triangleid);
			// A status method longer than one character marks a feature with a state and gets the
			// on or off tint. Anything else gets the info tint; for example, the default "" has
			// length 0 and falls to the info colour.
			if (isTurnedOn() && (getStatusMethod() != null) && getStatusMethod().length() > 1)

			{
				tri.setColorFilter(DiagnosticsActivity.get().getResources().getColor(R.color.color_telekom_list_header_on),
						PorterDuff.Mode.SRC);
			}
			else if (getStatusMethod() != null && getStatusMethod().length() > 1)
			{

				tri.setColorFilter(DiagnosticsActivity.get().getResources().getColor(R.color.color_telekom_list_header_off),
						PorterDuff.Mode.SRC);
			}
			else
			{

				tri.setColorFilter(DiagnosticsActivity.get().getResources().getColor(R.color.color_telekom_list_header_info),
						PorterDuff.Mode.SRC);
			}
		}

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				App.get().nCurrentListViewPosition = positionInList;
				DiagnosticsModel.get().setCurrentSecurityInfoItem(APIFeatureInfo.this);
				DiagnosticsController.get().switchToState(StateShowingDetailsForSecurityItem.class);
			}
		});
	}

	@Override
	public int getViewType()
	{
		return StateShowingSecurityInfosList.RowType.LIST_ITEM.ordinal();
	}

	/**
	 * A given convertView is reused, so the title, the triangle and the listener are all set again
	 * to overwrite another item's values. The tint rules match buildView. This version neither
	 * sets prevIsHeader nor records positionInList on click.
	 */
	@Override
	public View getView(final LayoutInflater inflater,
											View convertView, boolean hasPrevHeader)
	{
		RelativeLayout view;
		if (convertView == null)
		{
			view = (RelativeLayout) inflater.inflate(
					R.layout.telekom_api_feature_list_item, null);
			GUIUtils.applyFontsToViewHierarchy(view);
		}
		else
		{
			view = (RelativeLayout) convertView;
		}
		TextView txtTitle = (TextView) view
				.findViewById(R.id.feature_info_list_text);
		TextView txtSeparatorTriangle = (TextView) view
				.findViewById(R.id.separatorTriangle);
		txtTitle.setText(getInfoTitle());

		if (!hasPrevHeader)
		{
			txtSeparatorTriangle.setVisibility(View.GONE);
		}
		else
		{
			txtSeparatorTriangle.setVisibility(View.VISIBLE);
			RotateDrawable tri = (RotateDrawable) ((LayerDrawable) txtSeparatorTriangle.getBackground()).findDrawableByLayerId(R.id.triangleid);
			if (isTurnedOn() && (getStatusMethod() != null) && getStatusMethod().length() > 1)

			{
				tri.setColorFilter(DiagnosticsActivity.get().getResources().getColor(R.color.color_telekom_list_header_on),
						PorterDuff.Mode.SRC);
			}
			else if (getStatusMethod() != null && getStatusMethod().length() > 1)
			{

				tri.setColorFilter(DiagnosticsActivity.get().getResources().getColor(R.color.color_telekom_list_header_off),
						PorterDuff.Mode.SRC);
			}
			else
			{

				tri.setColorFilter(DiagnosticsActivity.get().getResources().getColor(R.color.color_telekom_list_header_info),
						PorterDuff.Mode.SRC);
			}
		}

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				DiagnosticsModel.get().setCurrentSecurityInfoItem(APIFeatureInfo.this);
				DiagnosticsController.get().switchToState(StateShowingDetailsForSecurityItem.class);
			}
		});
		return view;
	}

	public String getInfoTitle()
	{
		return infoTitle;
	}

	public String getInfoOn()
	{
		return infoOn;
	}

	public void setInfoOn(final String infoOn)
	{
		this.infoOn = infoOn;
	}

	public String getInfoOff()
	{
		return infoOff;
	}

	public String getLinkText()
	{
		return linkText;
	}

	public void setLinkText(final String linkText)
	{
		this.linkText = linkText;
	}

	public String getLinkOffText()
	{
		return linkOffText;
	}

	public void setLinkOffText(final String linkOffText)
	{
		this.linkOffText = linkOffText;
	}

	public void setInfoOff(final String infoOff)
	{
		this.infoOff = infoOff;
	}

	public String getInfo()
	{
		return info;
	}

	public void setInfo(final String info)
	{
		this.info = info;
	}

	public void setInfoTitle(final String infoTitle)
	{
		this.infoTitle = infoTitle;
	}

	public boolean isCanBeToggled()
	{
		return canBeToggled;
	}

	public void setCanBeToggled(final boolean canBeToggled)
	{
		this.canBeToggled = canBeToggled;
	}

	public boolean isTurnedOn()
	{
		return isTurnedOn;
	}

	public void setTurnedOn(final boolean isTurnedOn)
	{
		this.isTurnedOn = isTurnedOn;
	}

	public String getData()
	{
		return data;
	}

	public void setData(final String data)
	{
		this.data = data;
	}

	public String getStatusMethod()
	{
		return statusMethod;
	}

	public void setStatusMethod(final String statusMethod)
	{
		this.statusMethod = statusMethod;
	}

	public String getToggleMethod()
	{
		return toggleMethod;
	}

	public void setToggleMethod(final String toggleMethod)
	{
		this.toggleMethod = toggleMethod;
	}

	public int getPositionInList()
	{
		return positionInList;
	}

	public void setPositionInList(final int positionInList)
	{
		this.positionInList = positionInList;
	}

	/**
	 * Returns the row from buildView and ignores both arguments, so no recycling happens here.
	 */
	@Override
	public View getView(View convertView, int position)
	{
		return view;
	}

	/**
	 * Written only by buildView.
	 */
	public boolean prevIsHeader = false;
}

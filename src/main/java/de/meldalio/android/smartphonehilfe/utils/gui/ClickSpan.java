/*
 * Lets a chosen substring of a TextView call a plain no-argument listener when tapped. clickify
 * wraps the existing text in a SpannableString, puts a ClickSpan over the matched range, and sets
 * LinkMovementMethod, without which the TextView would not pass taps on to its spans.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A part of a TextView's text that reacts to taps like a link.
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private OnClickListener mListener;

	public ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (mListener != null) mListener.onClick();
	}

	/**
	 * Makes the first occurrence of sClickablePart in the view's text clickable. Text without that
	 * part stays as it is.
	 */
	public static void clickify(TextView view, String sClickablePart, OnClickListener listener) {
		CharSequence text = view.getText();
		// The match is case-sensitive and only the first occurrence is used; for example, "Help"
		// in "Help and Help" spans 0 to 4.
		int nStart = text.toString().indexOf(sClickablePart);
		if (nStart == -1) return;

		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new ClickSpan(listener), nStart, nStart + sClickablePart.length(), 0);
		view.setText(spannable);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}

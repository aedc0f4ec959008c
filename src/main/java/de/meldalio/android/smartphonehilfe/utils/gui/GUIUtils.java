/*
 * Static helpers for the app's screens. They walk view trees to set typefaces chosen by view tags,
 * show toasts that a delayed cancel cuts short, and build every popup through one method that
 * fills a single layout and keeps the shown dialog in a static field. Only one popup exists at a
 * time: each show call first dismisses the previous one. Dismissing also puts back a screen-off
 * timeout if the indeterminate-progress popup raised it. When the app's status-file flag is on, a
 * popup's header and message are saved to a file on show, and that file is deleted on dismiss.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.APIFeatureInfo;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.util.ArrayList;

/**
 * All members are static, and popup state lives in class fields, so the whole app shares one
 * popup; Dialog and Handler use here ties callers to a thread with a Looper, normally the UI
 * thread.
 */
public abstract class GUIUtils {

	static boolean bActionBtnAlreadyTapped;
	static int nItemIndex;

	static boolean timerElapsed = false;

	/**
	 * Shared listener for buttons that only close the popup; it goes through dismissPopup, so the
	 * timeout restore and status-file cleanup happen too.
	 */
	public static final OnClickListener DISMISS_POPUP = new OnClickListener() {

		@Override
		public void onClick(View v) {
			GUIUtils.dismissPopup();
		}

	};

	private static String TAG = "GUIUtils";

	/**
	 * The popup currently shown, or null. showPopupCombined sets it, dismissPopup clears it, and
	 * getPopup and setProgressInPopup read it.
	 */
	private static Dialog dialog;

	/**
	 * True only while tryToPreventScreenSleep has raised the system timeout and it has not been
	 * written back yet; restoreScreenTimeoutValue checks it so it only writes after a raise.
	 */
	private static boolean changedScreenTimeoutValue = false;

	/**
	 * System screen-off timeout in milliseconds, read by tryToPreventScreenSleep and written back
	 * by restoreScreenTimeoutValue.
	 */
	private static int msScreenTimeoutOld;

	/**
	 * Starts at the window's content frame, so every TextView in the activity's layout gets a
	 * typeface.
	 */
	public static void applyFontsToActivity(Activity activity) {
		applyFonts(activity.findViewById(android.R.id.content));
	}

	public static void applyFontsToViewHierarchy(View view) {
		applyFonts(view);
	}

	/**
	 * Widens only the left padding by a dp amount, keeps the other three sides, and returns the
	 * same box so calls can be chained.
	 */
	public static CheckBox addSpacingForCheckboxText(CheckBox checkBox, float addedPadding) {
		// convert the added padding from dp to px using the display density
		float scale = App.get().getResources().getDisplayMetrics().density;

		// Adding 0.5 before the int cast rounds to the nearest pixel: 5 dp at density 1.5 gives
		// 7.5 + 0.5 = 8 px, and 8 dp at density 2.75 gives 22.5, cut to 22.
		checkBox.setPadding(checkBox.getPaddingLeft() + (int) (addedPadding * scale + 0.5f), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());

		return checkBox;
	}

	/**
	 * ************************ TOAST **************************
	 */

	// display toast with the given ok/nok message and icon
	public static void showCustomToast(Context context, int nTextOkNokResId, int iconOkNok, int nMillis, int height, int width) {
		// The inflater and the parent group both come from the activity returned by
		// DiagnosticsActivity.get(), so that activity has to be available when this runs.
		Toast customToast = new Toast(context);
		Activity diagActivity = DiagnosticsActivity.get();
		LayoutInflater inflater = diagActivity.getLayoutInflater();
		// inflate the layout
		ViewGroup vgRoot = (ViewGroup) diagActivity.findViewById(R.id.toast_layout_root);
		// With a non-null root, LayoutInflater attaches the layout to that root and returns the
		// root. If the root lookup yields null, the inflated layout itself is returned.
		View toastView = inflater.inflate(R.layout.toast_layout, vgRoot);

		// Minimum height is 70 percent of the height argument: 200 gives 140 px. The width
		// argument is used in full.
		toastView.setMinimumHeight((int) (0.7 * height));
		toastView.setMinimumWidth(width);
		// set the text to the toast
		TextView textViewToast = (TextView) toastView.findViewById(R.id.text);
		textViewToast.setText(nTextOkNokResId);
		// set the image
		ImageView imView = (ImageView) toastView.findViewById(R.id.icon_ok_nok);
		imView.setImageResource(iconOkNok);

		customToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		// LENGTH_LONG only caps the display time; the delayed cancel below ends the toast earlier
		// when nMillis is shorter.
		customToast.setDuration(Toast.LENGTH_LONG);
		customToast.setView(toastView);
		customToast.show();

		// close Toast again after displaying it for int milliseconds
		closeToastAfterMillis(customToast, nMillis);
	}

	/**
	 * Shows a long toast with the text, then cancels it after nMillis through
	 * closeToastAfterMillis.
	 */
	public static void showToastForMillis(Context context, String sText, int nMillis) {
		Toast toast = Toast.makeText(App.get().getBaseContext(), sText, Toast.LENGTH_LONG);
		toast.show();
		closeToastAfterMillis(toast, nMillis);
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
	 * thread that has one. The cancel then runs on that thread after durationInMillis.
	 */
	public static void closeToastAfterMillis(final Toast toast, final int durationInMillis) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run()

			{
				toast.cancel();
			}
		}, durationInMillis);
	}

	// ***************** private/static *****************

	private static void applyFonts(final View root) {
		// Recurses depth-first through ViewGroups. Groups themselves never get a typeface, only
		// TextView leaves, which includes Buttons and CheckBoxes because they extend TextView. The
		// tag picks the font: "header" gives App.fontHeader, the second tag string gives the icon
		// font, and any other tag or no tag gives App.fontCommon.
		try {
			if (root instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) root;
				for (int i = 0; i < viewGroup.getChildCount(); i++)
					applyFonts(viewGroup.getChildAt(i));
			} else if (root instanceof TextView) {
				String sTag = getViewTag(root);
				if (sTag != null && sTag.equals("header"))
					((TextView) root).setTypeface(App.fontHeader);
				else if (sTag != null && sTag.equals("telekom_icon"))
					((TextView) root).setTypeface(App.fontTelekomIcons);
				else
					((TextView) root).setTypeface(App.fontCommon);

				// Marks the view for re-measuring on the next layout pass, since a new typeface
				// can change the text's size.
				root.forceLayout();
			}
		} catch (Exception e) {
			Logger.error(TAG, String.format("Error occured when trying to apply font for %s view", root));
			e.printStackTrace();
		}
	}

	/**
	 * Tags can be any Object. toString lets non-String tags be compared with the tag strings, and
	 * a missing tag stays null.
	 */
	private static String getViewTag(View view) {
		Object objTag = view.getTag();
		return objTag == null ? null : objTag.toString();
	}

	/**
	 * Returns the localized yes or no text from app resources.
	 */
	public static String yesNo(boolean bIsYes) {
		Resources resources = App.get().getResources();
		return bIsYes ? resources.getString(R.string.YES) : resources.getString(R.string.NO);
	}

	/**
	 * Density is the dp-to-pixel factor, for example 1.0 at mdpi and 2.0 at xhdpi.
	 */
	public static float getGUIScaleFactor(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	// *************************************************
	// ******************* POPUPS **********************
	// *************************************************

	public static void dismissPopup() {
		// Acts only while a popup is stored, so a second call in a row does nothing.
		if (dialog != null) {
			try {
				// A failing dismiss is only logged, so the field is still cleared and the timeout
				// still restored.
				dialog.dismiss();
			} catch (Exception e) {
				Logger.error("WTGDiagnostics", "Error: " + e.getMessage());
			}
			// Cleared before the restore step so that any later call sees no popup.
			dialog = null;
			restoreScreenTimeoutValue();

			if (App.bSaveStatusMsgAsFile == true) {
				App.get().deleteStatusFile("popup.txt");
			}
		}
	}


	/**
	 * Writing Settings.System needs permission to write system settings. Any Throwable is logged,
	 * and the flag then stays true, so a later dismiss tries the write again.
	 */
	private static void restoreScreenTimeoutValue() {
		if (changedScreenTimeoutValue == false) {
			return;
		}
		try {
			Logger.verb(TAG, "restoring orig screen timeout");
			Settings.System.putInt(App.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, msScreenTimeoutOld);
			changedScreenTimeoutValue = false;
			Logger.verb(TAG, "restored");
		} catch (Throwable e) {
			Logger.error(TAG, "can't restore orig", e);
		}

	}

	/**
	 * Builds every popup. It saves the status file if enabled, replaces the current popup, and
	 * puts the popup layout into a non-cancelable dialog. Each part is then shown or hidden by its
	 * argument: a null header hides the header and top line, icon 0 hides the icon, a null
	 * listener leaves that button without text, and a non-null first radio text adds a radio
	 * group. Finally it shows the dialog and schedules the wrap-content layout.
	 */
	private static void showPopupCombined(final Context context, final int nBgResId, final String sHeader, final String sMessage, final int nIconResId, String sRadioText0,
			String sRadioText1, String sRadioText2, String sRadioText3, final String sBtn0Text, final int nBtn0BgResId, final OnClickListener onClick0, final String sBtn1Text,
			final int nBtn1BgResId, OnClickListener onClick1, String sBtn2Text, final int nBtn2BgResId, OnClickListener onClick2, final boolean bShowProgressBar,
			final boolean bShowIndeterminate, DialogInterface.OnKeyListener onKey, boolean bFillScreen) {

		if (App.bSaveStatusMsgAsFile == true) {
			Logger.dbg(TAG, "saving popup");
			App.get().saveStatusFile("popup.txt", sHeader, sMessage);
		}

		// Must run before the new dialog is stored, because dismissPopup closes whatever the
		// static field holds. Running later would close the new popup. It also restores any
		// timeout raised for the previous popup.
		dismissPopup();

		dialog = new Dialog(context, R.style.telekom_dialog_style);

		// Android requires window features to be requested before setContentView, so this block
		// has to come first.
		if (bFillScreen) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		dialog.setContentView(R.layout.popup);
		// The Back key no longer closes the popup. Only a button, the key listener or dismissPopup
		// can end it.
		dialog.setCancelable(false);

		// set popup's background layout to the given one

		ViewGroup groupRoot = (ViewGroup) dialog.findViewById(android.R.id.content);
		// The first child of the content frame is the inflated popup root, and its background is
		// replaced by the given resource.
		View rootView = groupRoot.getChildAt(0);
		rootView.setBackgroundResource(nBgResId);

		applyFontsToViewHierarchy(rootView);

		// set popup's header and message text

		TextView txtHeader = (TextView) dialog.findViewById(R.id.txt_popup_header);
		// With no header, the top dividing line is hidden too, so no line appears above the
		// message.
		if (sHeader == null) {
			txtHeader.setVisibility(View.GONE);
			dialog.findViewById(R.id.top_dividing_line_popup).setVisibility(View.GONE);
		}
		else {
			txtHeader.setText(sHeader);
		}

		TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_popup_message);
		txtMessage.setText(sMessage);

		// show the given radio texts as radio buttons below the message

		if (sRadioText0 != null) {
			RadioGroup radioGroup = new RadioGroup(context);
			// Null entries are skipped, so the group holds one to four buttons in argument order,
			// and none is checked at first. Only the first text decides whether a group appears at
			// all.
			for (String sRadioText : new String[] { sRadioText0, sRadioText1, sRadioText2, sRadioText3 }) {
				if (sRadioText != null) {
					RadioButton radio = new RadioButton(context);
					radio.setText(sRadioText);
					radioGroup.addView(radio);
				}
			}
			LinearLayout layoutContent = (LinearLayout) dialog.findViewById(R.id.layout_popup_content);
			// Inserted right after the message view, so the options sit directly below the message
			// text.
			layoutContent.addView(radioGroup, layoutContent.indexOfChild(txtMessage) + 1);
		}

		// set popup's icon

		ImageView imgIcon = (ImageView) dialog.findViewById(R.id.img_popup_icon);
		// 0 is never a valid resource id, so here it means no icon.
		if (nIconResId == 0)
			imgIcon.setVisibility(View.GONE);
		else
			imgIcon.setImageResource(nIconResId);

		// show first popup button

		if (onClick0 != null) {
			Button btn0 = (Button) dialog.findViewById(R.id.btn_popup_0);
			btn0.setVisibility(View.VISIBLE);
			btn0.setText(sBtn0Text);

			// The background id is only compared here and is not set on the button. The
			// good-button id switches the text to white.
			if (nBtn0BgResId == R.drawable.button_good)
				btn0.setTextColor(App.get().getResources().getColor(R.color.white));

			btn0.setOnClickListener(onClick0);
		}
		else {
			// Without button 0, the bottom dividing line is hidden as well. Buttons 1 and 2 are
			// left untouched when their listener is null.
			dialog.findViewById(R.id.btn_popup_0).setVisibility(View.GONE);
			dialog.findViewById(R.id.bottom_dividing_line_popup).setVisibility(View.GONE);
		}

		// show second popup button

		if (onClick1 != null) {
			Button btn1 = (Button) dialog.findViewById(R.id.btn_popup_1);
			btn1.setVisibility(View.VISIBLE);
			btn1.setText(sBtn1Text);

			if (nBtn1BgResId == R.drawable.button_good)
				btn1.setTextColor(App.get().getResources().getColor(R.color.white));

			btn1.setOnClickListener(onClick1);
		}

		// show third popup button

		if (onClick2 != null) {
			Button btn2 = (Button) dialog.findViewById(R.id.btn_popup_2);
			btn2.setVisibility(View.VISIBLE);
			btn2.setText(sBtn2Text);

			if (nBtn2BgResId == R.drawable.button_good)
				btn2.setTextColor(App.get().getResources().getColor(R.color.white));

			btn2.setOnClickListener(onClick2);
		}

		// make Header and Message text bold
		if (bFillScreen) {
			// These run after applyFontsToViewHierarchy: the header keeps the font set there and
			// the message gets the header font, both in bold.
			txtHeader.setTypeface(txtHeader.getTypeface(), Typeface.BOLD);
			txtMessage.setTypeface(App.fontHeader);
			txtMessage.setTypeface(txtMessage.getTypeface(), Typeface.BOLD);
		}

		// show progress bar

		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_popup);
		// The bar always starts at 0 of 100. setProgressInPopup later sets both values from the
		// caller.
		progressBar.setVisibility(bShowProgressBar ? View.VISIBLE : View.GONE);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		// show indeterminate progress bar

		dialog.findViewById(R.id.progress_indeterminate_popup).setVisibility(bShowIndeterminate ? View.VISIBLE : View.GONE);

		if (onKey != null)
			dialog.setOnKeyListener(onKey);

		// For the transparent background, dimming behind the dialog is turned off, so the screen
		// below stays at full brightness.
		dialog.show();

		if (nBgResId == R.drawable.bg_popup_transparent)
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Called last, once every part is set and the dialog is shown.
		centerPopupRemoveEmptyspace();
	}



	/**
	 * Looks up the current popup's root, scroll view and content layout and hands them to
	 * LayoutUtils.scheduleWrapContent. It reads the static dialog, so a popup must be stored.
	 */
	private static void centerPopupRemoveEmptyspace() {
		final LinearLayout groupRoot = (LinearLayout) dialog.findViewById(R.id.dialog_root_layout);
		final ScrollView scrl = (ScrollView) dialog.findViewById(R.id.scrl_popup_content);
		final LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layout_popup_content);

		LayoutUtils.scheduleWrapContent(groupRoot, scrl, layout);
	}
	
	/**
	 * Header id 0 means no header. The message and button text ids are passed to getString without
	 * a check, so they must be real resources.
	 */
	public static void showPopupWithKeyListener(Context context, int nBgResId, int nTxtHeaderResId, int nTxtMessageResId, int nIconResId, int nBtn0TextResId, int nBtn0BgResId,
			OnClickListener onClick0, DialogInterface.OnKeyListener onKey) {
		
		showPopupCombined(context, nBgResId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), context.getString(nTxtMessageResId), nIconResId, null, null, null, null,
				context.getString(nBtn0TextResId),
				nBtn0BgResId, onClick0, null, 0, null, null, 0, null, false, false, onKey, false);
	}

	/**
	 * Three-button form using strings. Every other showPopupBtn and showPopup overload forwards
	 * here, passing null text, background 0 and a null listener for each unused button.
	 */
	public static void showPopupBtn3(Context context, int nBgResId, String sHeader, String sMessage, int nIconResId, String sBtn0Text, int nBtn0BgResId, OnClickListener onClick0,
			String sBtn1Text, int nBtn1BgResId, OnClickListener onClick1, String sBtn2Text, int nBtn2BgResId, OnClickListener onClick2, boolean bFillScreen) {
		showPopupCombined(context, nBgResId, sHeader, sMessage, nIconResId, null, null, null, null, sBtn0Text, nBtn0BgResId, onClick0, sBtn1Text, nBtn1BgResId, onClick1,
				sBtn2Text, nBtn2BgResId, onClick2, false, false, null, bFillScreen);
	}
	public static void showPopupBtn2(Context context, int nBgId, String sHeader, String sMessage, int nIconResId, String sBtn0Text, int nBtn0BgRes, OnClickListener onClick0,
			String sBtn1Text, int nBtn1BgRes, OnClickListener onClick1, boolean bFullScreenNeeded) {
		showPopupBtn3(context, nBgId, sHeader, sMessage, nIconResId, sBtn0Text, nBtn0BgRes, onClick0, sBtn1Text, nBtn1BgRes, onClick1, null, 0, null, bFullScreenNeeded);
	}

	public static void showPopupBtn1(Context context, int nBgId, String sHeader, String sMessage, int nIconResId, String sBtn0Text, int nBtn0BgRes, OnClickListener onClick0) {
		showPopupBtn3(context, nBgId, sHeader, sMessage, nIconResId, sBtn0Text, nBtn0BgRes, onClick0, null, 0, null, null, 0, null, false);
	}

	/**
	 * All three button text ids are resolved, so each must be a real resource; only the header id
	 * may be 0.
	 */
	public static void showPopupBtn3(Context context, int nBgId, int nTxtHeaderResId, int nTxtMessageResId, int nIconResId, int nBtn0TextResId, int nBtn0BgResId, OnClickListener onClick0,
			int nBtn1TextResId, int nBtn1BgResId, OnClickListener onClick1, int nBtn2TextResId, int nBtn2BgResId, OnClickListener onClick2) {

		showPopupBtn3(context, nBgId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), context.getString(nTxtMessageResId), nIconResId,
				context.getString(nBtn0TextResId), nBtn0BgResId, onClick0, context.getString(nBtn1TextResId), nBtn1BgResId, onClick1, context.getString(nBtn2TextResId), nBtn2BgResId,
				onClick2, false);
	}

	public static void showPopupBtn2(Context context, int nBgId, int nTxtHeaderResId, int nTxtMessageResId, int nIconResId, int nBtn0TextResId, int nBtn0BgResId, OnClickListener onClick0,
			int nBtn1TextResId, int nBtn1BgResId, OnClickListener onClick1, boolean bFullScreenNeeded) {

		showPopupBtn3(context, nBgId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), context.getString(nTxtMessageResId), nIconResId, context.getString(nBtn0TextResId),
				nBtn0BgResId, onClick0, context.getString(nBtn1TextResId), nBtn1BgResId, onClick1, null, 0, null, bFullScreenNeeded);
	}

	public static void showPopupBtn1(Context context, int nBgId, int nTxtHeaderResId, int nTxtMessageResId, int nIconResId, int nBtn0TextResId, int nBtn0BgResId, OnClickListener onClick0) {
		showPopupBtn3(context, nBgId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), context.getString(nTxtMessageResId), nIconResId, context.getString(nBtn0TextResId),
				nBtn0BgResId, onClick0, null, 0, null, null, 0, null, false);
	}

	/**
	 * A popup with no buttons. Since it is not cancelable, it stays until dismissPopup is called.
	 * Header and message ids may be 0 and become null.
	 */
	public static void showPopup(Context context, int nBgId, int nTxtHeaderResId, int nTxtMessageResId, int nIconResId) {
		showPopupBtn3(context, nBgId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), nTxtMessageResId == 0 ? null : context.getString(nTxtMessageResId), nIconResId,
				null, 0, null, null, 0, null, null, 0, null, false);
	}

	/**
	 * Logs the message with an empty tag before showing it with the error background and icon.
	 */
	public static void showPopupError(Context context, String sMessage) {
		Logger.error("", sMessage);
		showPopupBtn1(context, R.drawable.bg_popup_bad, context.getString(R.string.ERROR), sMessage, R.drawable.status_problem, context.getString(R.string.OK),
				R.drawable.button_neutral, DISMISS_POPUP);
	}

	public static void showPopupInfo(Context context, String sMessage) {
		showPopupBtn1(context, R.drawable.bg_popup_neutral, App.get().getString(R.string.NOTE), sMessage, R.drawable.info_popup, context.getString(R.string.OK), R.drawable.button_neutral,
				DISMISS_POPUP);
	}

	public static void showPopupMessage(Context context, String sMessage) {
		showPopupBtn1(context, R.drawable.bg_popup_neutral, App.get().getString(R.string.NOTE), sMessage, R.drawable.status_warning, context.getString(R.string.OK),
				R.drawable.button_neutral, DISMISS_POPUP);
	}

	/**
	 * Returns the shown popup, or null once dismissPopup has run.
	 */
	public static Dialog getPopup() {
		return dialog;
	}

	/**
	 * Does nothing when no popup is shown or its bar is hidden. Only showPopupProgress makes the
	 * bar visible, so only that popup reacts. Example: (30, 60) fills the bar halfway.
	 */
	public static void setProgressInPopup(int nCurrent, int nMax) {
		if (dialog != null) {
			ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_popup);
			if (progressBar != null && progressBar.getVisibility() != View.GONE) {
				progressBar.setMax(nMax);
				progressBar.setProgress(nCurrent);
			}
		}
	}

	/**
	 * ***********************
	 * 
	 * RADIO POPUPS
	 * 
	 * ************************
	 */

	public static void showPopupRadio4(Context context, final int nBgResId, final String sHeader, final String sMessage, final int nIconResId, String sRadioText0, String sRadioText1,
			String sRadioText2, String sRadioText3, final String sBtn0Text, final int nBtn0BgResId, final OnClickListener onClick0, final String sBtn1Text, final int nBtn1BgResId,
			OnClickListener onClick1, boolean bFillScreen) {
		// Holds at most two buttons. Null radio texts after the first are skipped, and a null
		// first text shows no group.
		showPopupCombined(context, nBgResId, sHeader, sMessage, nIconResId, sRadioText0, sRadioText1, sRadioText2, sRadioText3, sBtn0Text, nBtn0BgResId, onClick0, sBtn1Text, nBtn1BgResId,
				onClick1, null, 0, null, false, false, null, bFillScreen);
	}

	public static void showPopupRadio3(Context context, final int nBgId, final String sHeader, final String sMessage, final int nIconResId, String sRadioText0, String sRadioText1,
			String sRadioText2, final String sBtn0Text, final int nBtn0BgResId, final OnClickListener onClick0, final String sBtn1Text, final int nBtn1BgResId, OnClickListener onClick1) {
		showPopupRadio4(context, nBgId, sHeader, sMessage, nIconResId, sRadioText0, sRadioText1, sRadioText2, null, sBtn0Text, nBtn0BgResId, onClick0, sBtn1Text, nBtn1BgResId, onClick1, false);
	}

	public static void showPopupRadio2(Context context, int nBgId, String sHeader, String sMessage, int nIconResId, String sRadioText0, String sRadioText1, String sBtn0Text,
			int nBtn0BgResId, OnClickListener onClick0, String sBtn1Text, int nBtn1BgResId, OnClickListener onClick1) {
		showPopupRadio4(context, nBgId, sHeader, sMessage, nIconResId, sRadioText0, sRadioText1, null, null, sBtn0Text, nBtn0BgResId, onClick0, sBtn1Text, nBtn1BgResId, onClick1, false);
	}

	/**
	 * Radio ids of 0, a button-1 id of 0 and header or message ids of 0 all become null, so unused
	 * options can be passed as 0. The button-0 text id must be real.
	 */
	public static void showPopupRadio4(Context context, final int nBgId, final int nTxtHeaderResId, final int nMessageResId, final int nIconResId, int nRadioTextResId0, int nRadioTextResId1,
			int nRadioTextResId2, int nRadioTextResId3, final int nBtn0TextResId, final int nBtn0BgResId, final OnClickListener onClick0, final int nBtn1TextResId, final int nBtn1BgResId,
			OnClickListener onClick1, boolean bFillScreen) {
		showPopupRadio4(context, nBgId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), nMessageResId == 0 ? null : context.getString(nMessageResId), nIconResId,
				nRadioTextResId0 == 0 ? null : context.getString(nRadioTextResId0), nRadioTextResId1 == 0 ? null : context.getString(nRadioTextResId1),
				nRadioTextResId2 == 0 ? null : context.getString(nRadioTextResId2), nRadioTextResId3 == 0 ? null : context.getString(nRadioTextResId3), context.getString(nBtn0TextResId),
				nBtn0BgResId, onClick0, nBtn1TextResId == 0 ? null : context.getString(nBtn1TextResId), nBtn1BgResId, onClick1, bFillScreen);
	}

	/**
	 * Unlike the four-option form, all three radio ids and both button ids go straight to
	 * getString, so none of them may be 0.
	 */
	public static void showPopupRadio3(Context context, int nBgId, final int nTxtHeaderResId, final int nMessageResId, final int nIconResId, int nRadioTextResId0, int nRadioTextResId1,
			int nRadioTextResId2, final int nBtn0TextResId, final int nBtn0BgResId, final OnClickListener onClick0, final int nBtn1TextResId, final int nBtn1BgResId, OnClickListener onClick1) {
		showPopupRadio3(context, nBgId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), nMessageResId == 0 ? null : context.getString(nMessageResId), nIconResId,
				context.getString(nRadioTextResId0), context.getString(nRadioTextResId1), context.getString(nRadioTextResId2), context.getString(nBtn0TextResId), nBtn0BgResId, onClick0,
				context.getString(nBtn1TextResId), nBtn1BgResId, onClick1);
	}

	/**
	 * Both radio ids and both button ids go to getString without a 0 check; only header and
	 * message ids may be 0.
	 */
	public static void showPopupRadio2(Context context, int nBgId, final int nTxtHeaderResId, final int nMessageResId, final int nIconResId, int nRadioTextResId0, int nRadioTextResId1,
			final int nBtn0TextResId, final int nBtn0BgResId, final OnClickListener onClick0, final int nBtn1TextResId, final int nBtn1BgResId, OnClickListener onClick1) {
		showPopupRadio2(context, nBgId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), nMessageResId == 0 ? null : context.getString(nMessageResId), nIconResId,
				context.getString(nRadioTextResId0), context.getString(nRadioTextResId1), context.getString(nBtn0TextResId), nBtn0BgResId, onClick0, context.getString(nBtn1TextResId),
				nBtn1BgResId, onClick1);
	}

	/**
	 * Shows the determinate bar at 0 of 100 for setProgressInPopup to drive. A button text id of 0
	 * gives a null text.
	 */
	public static void showPopupProgress(final Context context, final int nBgResId, final int nTxtHeaderResId, final int nMessageResId, final int nIconResId, final int nBtn0TextResId,
			final int nBtn0BgResId, final OnClickListener onClick0) {

		showPopupCombined(context, nBgResId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), context.getString(nMessageResId), nIconResId, null, null, null, null,
				nBtn0TextResId == 0 ? null : context.getString(nBtn0TextResId), nBtn0BgResId, onClick0, null, 0, null, null, 0, null, true, false, null, false);
	}

	public static void showPopupIndeterminateProgress(final Context context, final int nBgResId, final int nTxtHeaderResId, final int nMessageResId, final int nIconResId, final int nBtn0TextResId,
			final int nBtn0BgResId, final OnClickListener onClick0) {

		showPopupCombined(context, nBgResId, nTxtHeaderResId == 0 ? null : context.getString(nTxtHeaderResId), context.getString(nMessageResId), nIconResId, null, null, null, null,
				nBtn0TextResId == 0 ? null : context.getString(nBtn0TextResId), nBtn0BgResId, onClick0, null, 0, null, null, 0, null, false, true, null, false);
		// Must follow showPopupCombined, because its dismissPopup call restores any earlier raise
		// and would undo a raise made before it.
		tryToPreventScreenSleep();
	}

	/**
	 * Raises the system screen-off timeout to at least 3 minutes (180000 ms) and keeps any longer
	 * setting. Example: a stored 30000 is saved and replaced with 180000, and the flag lets
	 * dismissPopup write 30000 back. A failed read or write is logged, and the flag stays as it
	 * was.
	 */
	public static void tryToPreventScreenSleep() {
		// stay fresh for 3 min
		int minTimeout = 3 * 60 * 1000;

		try {
			msScreenTimeoutOld = Settings.System.getInt(App.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			if (msScreenTimeoutOld < minTimeout) {
				Logger.verb(TAG, "current screen timeout is: " + msScreenTimeoutOld);

				Settings.System.putInt(App.get().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, minTimeout);
				changedScreenTimeoutValue = true;
				Logger.verb(TAG, "setting to " + minTimeout);
			}
		} catch (Exception e) {
			Logger.error(TAG, "Can't get Screen Timeout value " + e.getMessage(), e);
		}

	}


	/**
	 * Adds each item's view in list order, with a 1 dp divider before it. The divider is skipped
	 * only for an APIFeatureInfo whose prevIsHeader is true; any other item, the first included,
	 * gets one.
	 */
	public static void addItemsToLinLayout(ViewGroup linLayout, ArrayList<WTGListItem> allItems) {

		for (WTGListItem curItem : allItems) {

			if (((curItem instanceof APIFeatureInfo == true) && (((APIFeatureInfo) curItem).prevIsHeader == false))

					|| (curItem instanceof APIFeatureInfo == false)) {
				addHorizontalDivider(linLayout);
			}
			// add current item to horizontal linear layout
			View curView = curItem.getView(null, 0);
			linLayout.addView(curView);
		}
	}

	/**
	 * The divider is a plain View, as wide as its parent and 1 dp tall, created on the diagnostics
	 * activity.
	 */
	private static void addHorizontalDivider(ViewGroup linLayout) {
		// add horizontal 1dp line
		View divider = new View(DiagnosticsActivity.get());
		int divHeight = GFXUtils.convertDpToPixels(1);
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, divHeight));
		divider.setBackgroundColor(App.get().getResources().getColor(R.color.dividing_line));
		linLayout.addView(divider);
	}

	/**
	 * Returns the pixel height from the default display's metrics; getDeviceWidth below reads the
	 * width from the same metrics.
	 */
	public static int getDeviceHeight(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static int getDeviceWidth(Activity act) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}

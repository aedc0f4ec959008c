/*
 * Shows the details of one security feature item: its on or off description with tappable glossary
 * terms, optional link and settings views, and a button that switches the feature when the item
 * names a toggle method. onEnter takes the current item from DiagnosticsModel and builds the
 * layout. setTexts then fills every text, and it runs again whenever the feature state may have
 * changed: from the polling timer after a toggle, or from the Bluetooth broadcast receiver. Status
 * reads and toggles go by reflection to methods of APIFeatureChecks whose names the item carries.
 * The timer and the receiver are shared state that onExit shuts down.
 */
package de.meldalio.android.smartphonehilfe.control;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.APIFeatureInfo;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs as one state of the controller's state machine; gui and controller are not declared here
 * and come from the superclass.
 */
public class StateShowingDetailsForSecurityItem extends AbstractStateWithTestsList {

	private static final long serialVersionUID = -6972588072654488397L;

	/**
	 * Item whose details are shown; it is set on entry and replaced by each poll in waitForChange,
	 * so later reads see the latest status.
	 */
	private APIFeatureInfo currentInfoObject;

	/**
	 * True while a toggle's state change is awaited; the first tick that sees the change clears
	 * it, so the texts are redrawn only once.
	 */
	private boolean bIsWaitingToggle = false;

	/**
	 * Transient, so neither the timer nor the receiver is serialized with the state; onExit
	 * cancels the timer and unregisters the receiver.
	 */
	private transient CountDownTimer timer = null;
	private transient BroadcastReceiver brBluetoothStateReceiver = null;
	/**
	 * Last known Bluetooth link state, set by the receiver; with no link and no bonded devices,
	 * the plain on or off Bluetooth text is shown.
	 */
	private boolean isBluetoothConnected = false;

	/**
	 * Id counter for views added to the link container; each generate method increments it before
	 * use, so every added view gets a fresh id above the start value.
	 */
	private int lastlyAddedLinkTextViewID = 1000013;


	/**
	 * Glossary descriptions, paired by index with glossaryStringIDs: entry i here explains title i
	 * there, so both arrays must keep the same length and order.
	 */
	private int[] glossaryDescStringIDs = {R.string.GLOSSARY_BLUETOOTH,R.string.GLOSSARY_WLAN,R.string.GLOSSARY_WEP,R.string.GLOSSARY_WPA2,R.string.GLOSSARY_WPA,R.string.GLOSSARY_VERSCHLUESSELUNG,R.string.GLOSSARY_VPN,R.string.GLOSSARY_HOTSPOT,R.string.GLOSSARY_DATENROAMING,R.string.GLOSSARY_NFC,R.string.GLOSSARY_USBDEBUGGING,R.string.GLOSSARY_ROOTING,R.string.GLOSSARY_CLOUD,R.string.GLOSSARY_MALWARE,R.string.GLOSSARY_SIMPIN,R.string.GLOSSARY_OFFENESWLAN,R.string.GLOSSARY_SPERRCODE,R.string.GLOSSARY_SPEICHERKARTE,R.string.GLOSSARY_SPERRBILDSCHIRM,R.string.GLOSSARY_GOOGLEPLAY};


	/**
	 * Glossary titles; they are joined into glossaryPattern and searched for in the detail text.
	 */
	private int[] glossaryStringIDs = {R.string.GLOSSARY_BLUETOOTH_TITLE,R.string.GLOSSARY_WLAN_TITLE,R.string.GLOSSARY_WEP_TITLE,R.string.GLOSSARY_WPA2_TITLE,R.string.GLOSSARY_WPA_TITLE,R.string.GLOSSARY_VERSCHLUESSELUNG_TITLE,R.string.GLOSSARY_VPN_TITLE,R.string.GLOSSARY_HOTSPOT_TITLE,R.string.GLOSSARY_DATENROAMING_TITLE,R.string.GLOSSARY_NFC_TITLE,R.string.GLOSSARY_USBDEBUGGING_TITLE,R.string.GLOSSARY_ROOTING_TITLE,R.string.GLOSSARY_CLOUD_TITLE,R.string.GLOSSARY_MALWARE_TITLE,R.string.GLOSSARY_SIMPIN_TITLE,R.string.GLOSSARY_OFFENESWLAN_TITLE,R.string.GLOSSARY_SPERRCODE_TITLE,R.string.GLOSSARY_SPEICHERKARTE_TITLE,R.string.GLOSSARY_SPERRBILDSCHIRM_TITLE,R.string.GLOSSARY_GOOGLEPLAY_TITLE};

	/**
	 * Alternation of all glossary titles, built once in the constructor and compiled on each
	 * setTexts run.
	 */
	private String glossaryPattern;


	public StateShowingDetailsForSecurityItem() {
		// Reads strings through gui, so gui must be usable when the state is constructed.
		glossaryPattern = generateGlossaryRegex();
	}

	@Override
	protected void onEnter() {

		// The item is fetched only here; onGUIRebuilt keeps the one already held.
		currentInfoObject = DiagnosticsModel.get().getCurrentSecurityInfoItem();

		initGUI();
	}

	@Override
	protected void onGUIRebuilt() {
		initGUI();
	}

	@Override
	protected void onExit() {
		// Neither the timer nor the Bluetooth receiver may refresh the texts of a state that is
		// no longer shown.
		if (timer != null) {
			timer.cancel();
		}
		if (brBluetoothStateReceiver != null) {
			gui.unregisterReceiver(brBluetoothStateReceiver);
			brBluetoothStateReceiver = null;
		}
	}

	private void initGUI() {
		// The layout must be set first, since every later findViewById call looks into it.
		gui.setContentView(R.layout.step_showing_feature_security_details);

		initMembersIfNull();

		App.get().initialiseTopMenu(gui);

		final RelativeLayout bottomButton = (RelativeLayout) gui.findViewById(R.id.relstarttestsbuttoncont);


		ImageView iconToggle = (ImageView) bottomButton.findViewById(R.id.relbottomicon);
		iconToggle.setImageResource(R.drawable.toggle);

		final LinearLayout scroll = (LinearLayout) gui.findViewById(R.id.securitydetailscroll);

		// The toggle button is offered only when the item names a toggle method longer than one
		// character; otherwise it is hidden and the scroll area gets no bottom padding.
		if (currentInfoObject.getToggleMethod() != null && currentInfoObject.getToggleMethod().length() > 1) {

			bottomButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The state before the toggle is captured, and polling is set up, before the
					// toggle method is invoked, so waitForChange can tell when the state has
					// flipped.
					boolean isTurnedOn = currentInfoObject.isTurnedOn();

					waitForChange(R.string.PLEASE_WAIT, isTurnedOn);
					toggleSecurityFeature(currentInfoObject);
				}
			});

			// While the button is shown, the bottom padding equals the header height.
			scroll.setPadding(	0, 
					OSUtils.getDip(gui, gui.getResources().getDimension(R.dimen.defaultSpacing)), 
					0, 
					OSUtils.getDip(gui, gui.getResources().getDimension(R.dimen.header_height)));

		} else {

			bottomButton.setVisibility(View.GONE);
			scroll.setPadding(	0, 
					OSUtils.getDip(gui, gui.getResources().getDimension(R.dimen.defaultSpacing)), 
					0, 
					0);
		}

		setTexts();
		initButtons();

		GUIUtils.applyFontsToActivity(gui);
	}

	private void setTexts() {

		// Views added by an earlier run are removed first, because setTexts runs again after every
		// state change and would otherwise stack duplicate link views.
		cleanLinkContainer();

		RelativeLayout bottomButton = (RelativeLayout) gui.findViewById(R.id.relstarttestsbuttoncont);
		// Everything below depends on the layout holding the bottom button; without it nothing is
		// filled.
		if (bottomButton != null) {
			TextView bottomTxt = (TextView) bottomButton.findViewById(R.id.relbottomtitle);

			// The button is blue and offers turning off while the feature is on, and grey and
			// offers turning on while it is off.
			if(currentInfoObject.isTurnedOn()) {

				bottomButton.setBackgroundResource(R.drawable.selector_bottom_button_blue);
				bottomTxt.setText(R.string.TEST_SECURITY_DETAILS_TURN_OFF);
			} else {

				bottomButton.setBackgroundResource(R.drawable.selector_bottom_button_grey);
				bottomTxt.setText(R.string.TEST_SECURITY_DETAILS_TURN_ON);
			}


			TextView title = (TextView) gui.findViewById(R.id.feature_details_txt_title);

			TextView details = (TextView) gui.findViewById(R.id.feature_details_txt);

			// Glossary titles already linked in this run; each term gets a span only at its first
			// match.
			ArrayList<String> alreadyFoundWords = new ArrayList<String>();

			// Refreshes the status of every feature. The returned objects are discarded, so only
			// changes that the status methods make to the listed objects take effect.
			for(APIFeatureInfo info : DiagnosticsModel.get().getAPIFeaturesList()) {
				checkFeatureForSecurity(info);
			}

			CharSequence input = currentInfoObject.getInfoOn();
			// Items with a status method of two or more characters have separate on and off texts;
			// the others use a single info text.
			if(currentInfoObject.getStatusMethod() != null && currentInfoObject.getStatusMethod().length() >= 2) {

				if(currentInfoObject.isTurnedOn()) {

					input = currentInfoObject.getInfoOn();
				} else {

					if(!currentInfoObject.isTurnedOn()) {
						input = currentInfoObject.getInfoOff();
					}
				}

				// For the WiFi encryption item with WiFi disabled, a fixed text replaces the on or
				// off text.
				if (currentInfoObject.getInfoTitle().equals(gui.getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_WIFI_ENCRIPTION_TITLE)) 
						&& !NetworkUtils.isWiFiEnabled()) {
					input = gui.getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_WIFI_ENCRIPTION_DESC_DISABLED);
				}

				// For the Bluetooth item, a receiver is registered so that a new connection
				// refreshes the texts while the screen is open.
				if (currentInfoObject.getInfoTitle().equals(gui.getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_TITLE))) {

					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
					// The receiver of an earlier refresh is replaced, not kept registered beside it.
					if (brBluetoothStateReceiver != null) {
						gui.unregisterReceiver(brBluetoothStateReceiver);
					}
					brBluetoothStateReceiver = new BroadcastReceiver() {  
						@Override  
						public void onReceive(Context context, Intent intent) {  

							// The shown item may have changed since registration, so the title is
							// checked again before acting.
							if (currentInfoObject.getInfoTitle().equals(gui.getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_TITLE))) {
								boolean oldConnectedState = isBluetoothConnected;
								String action = intent.getAction();

								// A connect sets the flag; a disconnect clears it only when no
								// bonded device is left.
								if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
									isBluetoothConnected = true;
								}
								if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {

									BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
									if (mBluetoothAdapter.getBondedDevices().size() < 1) {
										isBluetoothConnected = false;
									}
								}

								// Texts are redrawn only when the flag actually changed, so
								// repeated broadcasts do no work.
								if (isBluetoothConnected != oldConnectedState) {

									setTexts();
								}	
							}
						}  
					};  
					gui.registerReceiver(brBluetoothStateReceiver, filter);  

					// Without a default adapter, the count stays 0.
					int bondedDevicesCount = 0;
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter != null) {
						bondedDevicesCount = mBluetoothAdapter.getBondedDevices().size();
					} 

					// Example: with no link and 0 bonded devices, the on or off text is shown;
					// with one bonded device, the connected text is shown even without an active
					// link.
					if (!isBluetoothConnected && bondedDevicesCount <=0) {
						if(currentInfoObject.isTurnedOn()) {
							input = gui.getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_DESC_ON);
						} else {
							input = gui.getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_DESC_OFF);
						}
					} else {
						input = gui.getResources().getString(R.string.TEST_SECURITY_COMMUNICATION_INFO_BLUETOOTH_DESC_ON_CONNECTED);
					}

				} else if (brBluetoothStateReceiver != null) {
					gui.unregisterReceiver(brBluetoothStateReceiver);
				}
			} else {

				input = currentInfoObject.getInfo();
			}

			SpannableStringBuilder builder = new SpannableStringBuilder(input);

			String statusTitle = currentInfoObject.getInfoTitle();
			// For status methods longer than five characters, the first line of the current
			// description becomes the title and is taken out of the body. Example: the description
			// "Feature on\nMore text" gives the title "Feature on" and the body "\nMore text".
			if(currentInfoObject.getStatusMethod() != null && currentInfoObject.getStatusMethod().length() > 5) {

				String desc = "";
				if(currentInfoObject.isTurnedOn()) {

					desc = currentInfoObject.getInfoOn();
				} else if(!currentInfoObject.isTurnedOn()) {

					desc = currentInfoObject.getInfoOff();
				}

				// the first line of the description is shown as the title
				statusTitle = desc.split("\n")[0];

				input = input.toString().replace(statusTitle+"\n", "\n");
			}


			title.setTypeface(App.fontCommon);

			// The builder was made from the earlier input. It is refilled because input may have
			// changed since then, and the spans below are placed by indexes into input.
			builder.clear();
			builder.append(input);


			final LinearLayout linkContainer = (LinearLayout) gui.findViewById(R.id.linkcontainer);

			// The link area is hidden when the link text for the current state is empty: the link
			// text while on, the link off text while off.
			if(currentInfoObject.isTurnedOn() && currentInfoObject.getLinkText().length() < 1
					|| !currentInfoObject.isTurnedOn() && currentInfoObject.getLinkOffText().length() < 1){

				TextView linkTitle = (TextView) gui.findViewById(R.id.feature_details_txt_linktitle);
				linkTitle.setVisibility(View.GONE);

				linkContainer.setVisibility(View.GONE);
			} else {

				linkContainer.setVisibility(View.VISIBLE);

				String linkTextString = currentInfoObject.getLinkText();

				if(!currentInfoObject.isTurnedOn()) {

					linkTextString = currentInfoObject.getLinkOffText();
				}

				// The first paragraph, up to a blank line, becomes the link title and is removed.
				// Example: "Tips\n\nRead example.org" gives the title "Tips" and the rest "Read
				// example.org".
				String linkTextStringTitle = linkTextString.split("\n\n")[0];
				linkTextString = linkTextString.replace(linkTextStringTitle+"\n\n", "");

				TextView linkTitle = (TextView) gui.findViewById(R.id.feature_details_txt_linktitle);
				linkTitle.setText(linkTextStringTitle);
				linkTitle.setTypeface(App.fontCommon,Typeface.BOLD);

				// At most two URLs are taken; the second search runs on the text with the first
				// URL removed, and finds "" when no second one exists.
				String foundUrlInText = getParsedUrlFromText(linkTextString);
				String foundSecondUrlInText = getParsedUrlFromText(linkTextString.replace(foundUrlInText, ""));

				if (foundSecondUrlInText != null && foundSecondUrlInText.length() > 0) {
					// Both URLs are removed, and the remainder is shown as a description only when
					// it is longer than three characters, so leftover spaces or punctuation are
					// dropped.
					String descText = linkTextString.replace(foundSecondUrlInText, "").replace(foundUrlInText, "");

					if (descText.length() > 3) {
						generateLinkDescTextView(descText);
					}
					generateLinkTextViewAndSetListener(foundUrlInText);
					generateLinkTextViewAndSetListener(foundSecondUrlInText);

				} else {
					// Example: "Read example.org" leaves "Read " (5 characters), which is shown
					// above a single link view.
					String descText = linkTextString.replace(foundUrlInText, "");
					if (descText.length() > 3) {
						generateLinkDescTextView(descText);
					}

					generateLinkTextViewAndSetListener(foundUrlInText);
				}
			}

			// mark each glossary term once as a clickable span
			Pattern pattern = Pattern.compile(glossaryPattern);
			// Matches are found in input, but the spans go into builder; the indexes agree because
			// builder holds exactly input at this point.
			Matcher matcher = pattern.matcher(input);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				String text = input.subSequence(start, end).toString();

				if(alreadyFoundWords.contains(text)) {
					continue;
				} else {

					for (int i=0;i < glossaryStringIDs.length;i++) {
						if (text.equals(gui.getString(glossaryStringIDs[i]))) {
							// WEP is matched by the pattern but left out here; the newline rule
							// below handles it.
							if(!text.equals(gui.getString(R.string.GLOSSARY_WEP_TITLE))) {
								int stringResID = glossaryStringIDs[i];
								alreadyFoundWords.add(text);

								// The span keeps the title and the description id at the same
								// index, so the popup shows the matching pair.
								ClickableURLSpan url = new ClickableURLSpan(gui.getString(stringResID),glossaryDescStringIDs[i]);

								builder.setSpan(url, start, end, 0);
								builder.setSpan(new ForegroundColorSpan(gui.getResources().getColor(R.color.text_magenta)), start, end, 0);

								// Stops at the first title equal to the matched text.
								break;
							}
						}
					}
				}
			}

			// WEP is only linked where it starts a new line
			if(input.toString().contains("\n"+gui.getString(R.string.GLOSSARY_WEP_TITLE))) {
				// Only the first such place is used, and the span covers the newline plus the
				// term. Example: a 3-character title whose newline is at index 10 gives start 10
				// and end 14.
				int start = input.toString().indexOf("\n"+gui.getString(R.string.GLOSSARY_WEP_TITLE));
				int end = start+gui.getString(R.string.GLOSSARY_WEP_TITLE).length()+1;

				ClickableURLSpan url = new ClickableURLSpan(gui.getString(R.string.GLOSSARY_WEP_TITLE),R.string.GLOSSARY_WEP);

				builder.setSpan(url, start, end, 0);
				builder.setSpan(new ForegroundColorSpan(gui.getResources().getColor(R.color.text_magenta)), start, end, 0);

			}

			// A settings hint is added for items with no usable toggle method (null or shorter
			// than four characters), except the security rules and rooting items.
			if((currentInfoObject.getToggleMethod() == null || currentInfoObject.getToggleMethod().length() < 4)
					&& !currentInfoObject.getInfoTitle().equals(gui.getString(R.string.TEST_SECURITY_APPS_INFO_SECURITY_RULES_TITLE)) 
					&& !currentInfoObject.getInfoTitle().equals(gui.getString(R.string.TEST_SECURITY_APPS_INFO_ROOTING_TITLE))
					){ 

				linkContainer.setVisibility(View.VISIBLE);

				generateSettingsInfoTextView();
			}

			// Title and body are set only when the detail view exists; LinkMovementMethod makes
			// the glossary spans respond to taps.
			if (details != null) {
				details.setText(builder);
				details.setMovementMethod(LinkMovementMethod.getInstance());

				// When the title was taken from the description, the body already starts with the
				// newline left by that removal, so the title gets no trailing newline.
				if(currentInfoObject.getStatusMethod() != null && currentInfoObject.getStatusMethod().length() > 5) {

					title.setText("\n"+statusTitle);
				} else {
					title.setText("\n"+statusTitle+"\n");
				}

				title.setTypeface(App.fontCommon, Typeface.BOLD);
			}
		}
	}

	// returns the first URL-like token of the text, or "" if none is found
	private synchronized String getParsedUrlFromText(String textToParse) {

		String url = "";

		String regex =  "(@)?"
				+ "(href=')?(HREF=')?"
				+"(HREF=\")?"
				+"(href=\")?"
				+"(http://)?"
				+"(https://)?"
				+ "[a-zA-Z_0-9\\-]+" 
				+"(\\.\\w[a-zA-Z_0-9\\-]+)+" 
				+ "(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?";

		Pattern patternUrl = Pattern.compile(regex);
		Matcher matcherUrl = patternUrl.matcher(textToParse);
		// Returns at the first match. An exception while handling a match is printed, and the
		// search goes on with the next match; any prefix that matched stays in the returned text.
		while (matcherUrl.find()) {
			try {
				int start = matcherUrl.start();
				int end = matcherUrl.end();

				url = textToParse.subSequence(start, end).toString();

				for (int i = start -6; i > 0; i--) {
					if (textToParse.charAt(i) == '.') {
						int urlStartIndex = (i+1);
						int urlEndIndex = end - url.length();
						break;
					}
				}

				textToParse.toString().replace(url, "");

				return url;

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return url;
	}

	private void generateLinkDescTextView(String text) {

		// Adds the given text to the end of the link container as a black view, with equal
		// getDip(12) margins and a fresh id.
		SpannableStringBuilder builder = new SpannableStringBuilder();

		final LinearLayout container = (LinearLayout) gui.findViewById(R.id.linkcontainer);
		TextView descTextView = new TextView(gui);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gui.getResources().getDimension(R.dimen.txt_normal_size));

		lastlyAddedLinkTextViewID++;


		params.setMargins(	OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12));


		descTextView.setLayoutParams(params);
		descTextView.setId(lastlyAddedLinkTextViewID); 
		descTextView.setMovementMethod(LinkMovementMethod.getInstance());

		descTextView.setTextColor(Color.BLACK);

		builder.append(text);


		container.addView(descTextView);
		descTextView.setText(builder);
	}

	private void generateLinkTextViewAndSetListener(String foundUrlInText) {

		// Every link view shows the same more-info text; the URL itself lives only in the click
		// listener.
		final String moreInfoString = gui.getResources().getString(R.string.TEST_SECURITY_MORE_INFO);

		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(moreInfoString);


		builder.setSpan(moreInfoString, 0, moreInfoString.length(), 0);
		builder.setSpan(new ForegroundColorSpan(gui.getResources().getColor(R.color.color_telekom_list_header_on)), 0,  moreInfoString.length(), 0);


		final LinearLayout container = (LinearLayout) gui.findViewById(R.id.linkcontainer);
		TextView linkTextView = new TextView(gui);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		lastlyAddedLinkTextViewID++;


		params.setMargins(	OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12));


		linkTextView.setLayoutParams(params);
		linkTextView.setId(lastlyAddedLinkTextViewID); 

		linkTextView.setTextColor(gui.getResources().getColor(R.color.color_telekom_list_header_on));
		linkTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gui.getResources().getDimension(R.dimen.txt_normal_size));


		final String urlTextLink = foundUrlInText;

		// asks for confirmation before opening the link in the browser
		linkTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				GUIUtils.showPopupBtn2(	gui, 
						R.drawable.bg_popup_neutral,
						0, 
						R.string.EXTERNAL_LINK_DESC,
						0,
						R.string.CANCEL, 
						R.drawable.button_neutral, 
						new OnClickListener(){
					@Override
					public void onClick(View v) {
						GUIUtils.dismissPopup();
					}
				},
				R.string.OK, 
				R.drawable.button_neutral, 
				new OnClickListener(){
					@Override
					public void onClick(View v) {
						String urlText = urlTextLink;

						if(!urlText.startsWith("http://") && !urlText.startsWith("https://")){
							urlText = "http://"+urlText;	
						}
						GUIUtils.dismissPopup();

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
						DiagnosticsActivity.get().startActivity(browserIntent);
					}
				},
				false);
			}
		});

		linkTextView.setText(Html.fromHtml(builder.toString()));


		container.addView(linkTextView);
	}

	private void generateSettingsInfoTextView() {

		// Adds the settings hint text and makes each occurrence of the settings word a span that
		// opens the system settings.
		SpannableStringBuilder builder = new SpannableStringBuilder();

		final LinearLayout container = (LinearLayout) gui.findViewById(R.id.linkcontainer);
		TextView settingsText = new TextView(gui);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		settingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gui.getResources().getDimension(R.dimen.txt_normal_size));

		lastlyAddedLinkTextViewID++;


		params.setMargins(	OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12), 
				OSUtils.getDip(gui, 12));


		settingsText.setLayoutParams(params);
		settingsText.setId(lastlyAddedLinkTextViewID); 
		settingsText.setText(gui.getString(R.string.TEST_SECURITY_INFOS_SETTINGS_INFO));
		settingsText.setMovementMethod(LinkMovementMethod.getInstance());

		settingsText.setTextColor(Color.BLACK);

		String settingsString = gui.getString(R.string.SETTINGS);

		// Matching runs on the text already set on the view, and the spans go into a builder
		// holding that same text, so the indexes agree.
		Pattern patternSettings = Pattern.compile(settingsString);
		Matcher matcherSettings = patternSettings.matcher(settingsText.getText().toString());


		// each occurrence of the settings word opens the system settings
		builder.append(settingsText.getText().toString());
		while (matcherSettings.find()) {
			int start = matcherSettings.start();
			int end = matcherSettings.end();
			String text = settingsText.getText().toString().subSequence(start, end).toString();

			ClickableSettingsSpan url = new ClickableSettingsSpan(text);

			builder.setSpan(url, start, end, 0);
			builder.setSpan(new ForegroundColorSpan(gui.getResources().getColor(R.color.color_telekom_list_header_on)), start, end, 0);
		}


		container.addView(settingsText);
		settingsText.setText(builder);
	}


	/**
	 * Span whose URL is not used: a tap opens the system settings screen with request code 0.
	 */
	public class ClickableSettingsSpan extends URLSpan {

		public ClickableSettingsSpan(String url) {
			super(url);

		}

		@Override
		public void onClick(View widget) {

			gui.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
		}
	}

	/**
	 * Span for a glossary term: a tap shows the term and its description in a popup. It is drawn
	 * without an underline and takes its color from the separate color span set beside it.
	 */
	public class ClickableURLSpan extends URLSpan {

		/**
		 * String resource id of the description shown on tap.
		 */
		private int resID = 0;
		private String title = "";

		public ClickableURLSpan(String url, int resID) {

			super(url);
			title = url;
			this.resID = resID;

		}

		@Override
		public void onClick(View widget) {
			showGlossaryDesc(title,resID);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	private void initButtons() {
		// Back stops a running poll before switching to the previous state.
		gui.findViewById(R.id.header_btn_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (timer != null) {
					timer.cancel();
				}
				controller.switchToPreviousState();
			}
		});
	}

	private void cleanLinkContainer() {

		LinearLayout linkContainer = (LinearLayout) gui.findViewById(R.id.linkcontainer);

		// Walks from the end so that removing a child does not shift the ones not yet visited; the
		// divider line and link title views from the layout are kept.
		for (int i = linkContainer.getChildCount() - 1; i >= 0; i--) {

			View view = linkContainer.getChildAt(i);
			if (view != null) {

				if(view.getId() != R.id.feature_details_txt_line && view.getId() != R.id.feature_details_txt_linktitle) {
					linkContainer.removeView(view);
				}
			}
		}
	}

	private void showGlossaryDesc(String title, int message) {

		// The popup text is the title, a blank line, then the description from the given resource
		// id.
		GUIUtils.showPopupBtn1(gui, 
				R.drawable.bg_popup_neutral,
				null, 
				title+"\n\n"+gui.getString(message), 
				0, 
				App.get().getString(R.string.OK),
				R.drawable.button_neutral, 
				GUIUtils.DISMISS_POPUP);
	}

	// polls the feature state until it differs from isTurnedOn or the timer runs out
	private void waitForChange(int nWaitingMsg, final boolean isTurnedOn) {


		// Set before the timer starts, so the first tick already compares against the captured
		// state.
		bIsWaitingToggle = true;

		// A running poll is stopped first, so two timers never refresh the texts at once.
		if (timer != null) {
			timer.cancel();
		}

		// Polls every 2 seconds for up to 20 seconds.
		timer = new CountDownTimer(20000, 2000) {
			public void onTick(long millisUntilFinished) {

				// Each tick rereads the status and replaces currentInfoObject with the result.
				currentInfoObject = checkFeatureForSecurity(currentInfoObject);

				// Once the state differs from the one captured before the toggle, the poll stops,
				// the popup closes and the texts are redrawn once.
				if (currentInfoObject.isTurnedOn() != isTurnedOn && bIsWaitingToggle) {


					bIsWaitingToggle = false;
					this.cancel();
					GUIUtils.dismissPopup();

					setTexts();
				}
			}

			public void onFinish() {
				// If no change was seen in time, the popup closes and the texts are redrawn from
				// the last status read.
				if (bIsWaitingToggle) {
					GUIUtils.dismissPopup();
					this.cancel();
					setTexts();
				}
			}
		};
		timer.start();
		// The popup's skip button only closes the popup; the timer keeps polling.
		GUIUtils.showPopupIndeterminateProgress(	DiagnosticsActivity.get(), 
				R.drawable.bg_popup_neutral, 
				0, 
				nWaitingMsg, 
				0, 
				R.string.SKIP,
				R.drawable.button_neutral, 
				new OnClickListener(){
					public void onClick(View v) {
						GUIUtils.dismissPopup();
					}
				});

	}

	// invokes the toggle method named in values[Field.TOGGLE_METHOD] on APIFeatureChecks
	private APIFeatureInfo toggleSecurityFeature(APIFeatureInfo infoObject) {

		try {

			// Loads APIFeatureChecks, creates an instance with its no-argument constructor and
			// calls the method named by the item, passing gui as the Activity argument.
			Class<?> checksClass = Class.forName("de.meldalio.android.smartphonehilfe.utils.os.APIFeatureChecks");


			Object instance = checksClass.newInstance();


			Method method = checksClass.getDeclaredMethod(infoObject.values[APIFeatureInfo.Field.TOGGLE_METHOD], 
						  Activity.class);


			method.invoke(instance, gui);

		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		} catch (InstantiationException e) {

			e.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}


		return infoObject;
	}

	// invokes the status method named in values[Field.METHOD] on APIFeatureChecks
	private APIFeatureInfo checkFeatureForSecurity(APIFeatureInfo infoObject) {

		try {

			// Same lookup as toggleSecurityFeature, but the status method takes and returns an
			// APIFeatureInfo, and its result replaces the argument.
			Class<?> checksClass = Class.forName("de.meldalio.android.smartphonehilfe.utils.os.APIFeatureChecks");


			Object instance = checksClass.newInstance();


			Method method = checksClass.getDeclaredMethod(infoObject.values[APIFeatureInfo.Field.METHOD], 
						  APIFeatureInfo.class);


			infoObject = (APIFeatureInfo) method.invoke(instance, infoObject);

		} catch (NoSuchMethodException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (InvocationTargetException e) {

			e.printStackTrace();
		} catch (InstantiationException e) {

			e.printStackTrace();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}


		return infoObject;
	}

	/**
	 * Joins every title, each followed by "|". Example: titles A and B give "A|B|".
	 */
	private String generateGlossaryRegex() {

		StringBuilder sb = new StringBuilder();

		for (int i=0;i < glossaryStringIDs.length;i++) {
			sb.append(gui.getString(glossaryStringIDs[i])+"|");
		}

		return sb.toString();
	}
}

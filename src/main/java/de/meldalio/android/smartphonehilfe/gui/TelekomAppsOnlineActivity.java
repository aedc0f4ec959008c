/*
 * Shows an online help page in a WebView, with a header back button that closes the screen.
 * onCreate sets the layout and wires the button before any WebView work, so the button also works
 * when WebViewDatabase returns no instance and only an error popup is shown. In that case
 * webviewHelp stays null. onResume rebuilds the top menu each time the screen comes to the front.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;

public class TelekomAppsOnlineActivity extends WTGActivity {

	public static final String HELP_URL = "http://www.help-portal.example/go/apps-online";
	public static final String HELP_URL_PRE_SDK_8 = "http://www.help-portal.example/go/apps-online";
	
	WebView webviewHelp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
		
		initializeButtons();

		WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
		// On this branch webviewHelp is never assigned, so code added later must not assume it is
		// set.
		if (webViewDB == null) {
			// WebViewDatabase.getInstance() found no package for WebView
			GUIUtils.showPopupError(this, "Sorry, due to a bug in Android operating system this app was corrupted. Please uninstall it and do a fresh new install.");
		}
		else {
			webviewHelp = (WebView) findViewById(R.id.webview_help);
			
			webviewHelp.getSettings().setDatabaseEnabled(false);		
		
			// Returning false from shouldOverrideUrlLoading makes each followed link load inside
			// this WebView instead of being passed to another app.
			webviewHelp.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// let the WebView load every link itself
					return false;
				}
			});
			
			WebSettings webSettings = webviewHelp.getSettings();
			// JavaScript and zoom are configured before loadUrl, so the first page loaded already
			// uses these settings.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
		
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
				webviewHelp.loadUrl(HELP_URL);
			else
				webviewHelp.loadUrl(HELP_URL);						
		}
	}

	/*
	 * initialize onscreen button listeners
	 */
	private void initializeButtons() {
		// There is no null check, so the help layout must contain header_btn_back or onCreate
		// throws a NullPointerException.
		findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					finish();
			}
		});
	}		
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, not only after onCreate, so the top menu is also rebuilt when
		// returning from another screen.
		App.get().initialiseTopMenu(this);
	}
	
}

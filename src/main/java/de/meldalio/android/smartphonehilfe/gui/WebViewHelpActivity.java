/*
 * Help screen that loads the page at App's sRecommendedAppsWebUrl into an embedded WebView with
 * JavaScript and zoom enabled. The title comes from the "title" extra. A nested WebViewClient
 * shows a progress bar and loading text while a page loads and hides them when it finishes. Links
 * stay inside the view. If WebViewDatabase.getInstance returns null, an error popup is shown and
 * no page is loaded.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;

public class WebViewHelpActivity extends WTGActivity {
	/**
	 * Stays null when the WebView database is unavailable.
	 */
	WebView webviewHelp;
	/**
	 * Read when the activity object is constructed, so App.get() must already exist by then.
	 */
	private String HELP_URL = App.get().sRecommendedAppsWebUrl;
	/**
	 * Takes HELP_URL's value because field initialisers run in declaration order.
	 */
	private String HELP_URL_PRE_SDK_8 = HELP_URL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		this.hideTopBarIfNeeded();
		initializeButtons();

		String sTitle = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.header_txt_title)).setText(sTitle);
		
		WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
		if (webViewDB == null){
			GUIUtils.showPopupError(this, "Sorry, due to a bug in Android operating system this app was corrupted. Please uninstall it and do a fresh new install.");
		} else {
			webviewHelp = (WebView) findViewById(R.id.webview_help); 
			// Database storage is turned off for this view.
			webviewHelp.getSettings().setDatabaseEnabled(false);
			webviewHelp.setWebViewClient(new myWebViewClient()); 
			WebSettings webSettings = webviewHelp.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			
			// FROYO is API level 8. Both branches load the address held in the fields above.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
				webviewHelp.loadUrl(HELP_URL);
			} else {
				webviewHelp.loadUrl(HELP_URL_PRE_SDK_8);
			}
		}
	}

	private void hideTopBarIfNeeded() {
	}

	private void initializeButtons() {
		findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	private class myWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			findViewById(R.id.progressbar_webview_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_webview_loading).setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) { 
			findViewById(R.id.progressbar_webview_loading).setVisibility(View.GONE);
			findViewById(R.id.txt_webview_loading).setVisibility(View.GONE);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		App.get().initialiseTopMenu(this);		
	}
}

package de.meldalio.android.smartphonehilfe.gui;

import android.graphics.Bitmap;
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

public class ImpressumActivity extends WTGActivity {

	WebView webviewHelp;

	/** 
	 * Called when the activity is first created. 
	 * Loads the imprint page from the server into the webview. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the help layout, which holds the webview and the loading indicators used below.
		setContentView(R.layout.help);
		((TextView) findViewById(R.id.header_txt_title)).setText(getString(R.string.IMPRESSUM_TITLE));

	

		initializeButtons();


		/*
		 * Workaround for an Android bug where WebViewDatabase.getInstance returns null.
		 * In that case, display an error saying that the app is corrupted and that it must be reinstalled. 
		 */
		WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
		if (webViewDB == null) {
			// Leaves the page empty and webviewHelp null. Nothing further in onCreate runs.
			GUIUtils.showPopupError(this,"Sorry, due to a bug in Android operating system this app was corrupted. Please uninstall it and do a fresh new install.");
			return;
		}


		webviewHelp = (WebView) findViewById(R.id.webview_help);
		webviewHelp.getSettings().setDatabaseEnabled(false);


		webviewHelp.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

		WebSettings webSettings = webviewHelp.getSettings();
		// myWebViewClient keeps links inside the webview and shows the loading indicator while
		// each page loads.
		webviewHelp.setWebViewClient(new myWebViewClient());
		// JavaScript is enabled only for this webview, which loads the imprint URL taken from App.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webviewHelp.loadUrl(App.get().sImpressumUrl);  


	}


	/** register handler for buttons on this activity */
	private void initializeButtons() {
		((TextView) findViewById(R.id.header_txt_title)).setText(R.string.IMPRESSUM_TITLE);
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

		// Always initialize the top menu at activity startup.
		App.get().initialiseTopMenu(this);
	}



	/** WebViewClient that prevents opening URLs in external browser and displays the loading screen */
	private class myWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Both loading views are shown on every page start, including links followed inside
			// the webview, and hidden again in onPageFinished.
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
			// Returning false lets the webview load the link itself rather than handing it to a
			// browser.
			return false;
		}


	}    

}

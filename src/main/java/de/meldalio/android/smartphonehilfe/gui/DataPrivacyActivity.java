package de.meldalio.android.smartphonehilfe.gui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;

public class DataPrivacyActivity extends WTGActivity {

	/**
	 * Read once when the class is initialised, so App must already exist by then. Later changes to
	 * sDataPrivacyUrl are not seen.
	 */
	public static final String HELP_URL = App.get().sDataPrivacyUrl;
	WebView webviewHelp;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		initializeButtons();


		/*
		 * Workaround for an Android bug where WebViewDatabase.getInstance returns null.
		 * In that case, display an error saying that the app is corrupted and that it must be reinstalled. 
		 */
		WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
		// Returns before the webview is set up, so webviewHelp stays null for this instance.
		if (webViewDB == null) {
			GUIUtils.showPopupError(this,"Sorry, due to a bug in Android operating system this app was corrupted. Please uninstall it and do a fresh new install.");
			return;
		}
		

		webviewHelp = (WebView) findViewById(R.id.webview_help);
		// Database storage is turned off for this page's webview.
		webviewHelp.getSettings().setDatabaseEnabled(false);

		if("hungary".equals("romania")) {
			// activate javascript
			webviewHelp.getSettings().setJavaScriptEnabled(true);
			// load the document through the Google Docs viewer
			webviewHelp.getSettings().setLoadWithOverviewMode(true);
			webviewHelp.getSettings().setUseWideViewPort(true);
			webviewHelp.loadUrl("http://docs.google.com/gview?embedded=false&url="+HELP_URL);				
		}
		else {
			// load as simple webview
			webviewHelp.loadUrl(HELP_URL);
		}

	}


    private void initializeButtons() {
		((TextView) findViewById(R.id.header_txt_title)).setText(R.string.TEST_SECURITY_DATA_TITLE);

    	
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
    
}

/*
 * Shows a web page in the help layout under the tips-and-tricks header, with a back button that
 * finishes the activity. JavaScript is enabled. A plain WebViewClient is set so that links open
 * inside this WebView rather than being handed to another app.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;

/**
 * Shows the security advice page: the URL of the intent extra "extraUrl", else the security
 * advisor's.
 */
public class SecurityAdvisorActivity extends WTGActivity {

	WebView webviewHelp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		((TextView) findViewById(R.id.header_txt_title)).setText(R.string.TIPS_AND_TRICKS);
		findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String sUrl = getIntent().getStringExtra("extraUrl");
		// Only a missing extra falls back to the app-wide URL; a value that is present is passed
		// to loadUrl unchanged.
		if (sUrl == null) sUrl = App.get().sSecurityAdvisorUrl;

		webviewHelp = (WebView) findViewById(R.id.webview_help);
		webviewHelp.getSettings().setJavaScriptEnabled(true);
		webviewHelp.setWebViewClient(new WebViewClient());
		webviewHelp.loadUrl(sUrl);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.get().initialiseTopMenu(this);
	}
}

/*
 * Runs the interactive mobile-internet check. The activity picks up the running surfing test
 * procedure, loads that procedure's URL in an embedded WebView and lets the user judge the page.
 * Continue completes the test as passed. A load error or a setup exception completes it as failed
 * with a description, and Back reports it as skipped. Every outcome then finishes the activity.
 * The nested WebViewClient only toggles the loading indicator and sends load errors into the same
 * failure path.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.Test;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

public class MobileInternetSurfingActivity extends TestProcedureActivity {

    /**
     * Assigned in setAndLoadWebView; onCreate calls loadUrl only after that call, so the field is
     * set by then.
     */
    WebView webviewHelp;
    /**
     * Static copy of the procedure's configured URL, overwritten on every onCreate before the page
     * is loaded.
     */
    public static String HELP_URL;

    /**
     * Holds the test callbacks; failTest, skipTest and the Continue button all report through its
     * test field.
     */
    private MobileInternetSurfingTestProcedure testProcedure;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast expects the currently running procedure to be a
        // MobileInternetSurfingTestProcedure; any other type throws ClassCastException here.
        testProcedure = (MobileInternetSurfingTestProcedure) Test.
            getCurrentlyRunningTestProcedure();

        setContentView(R.layout.internet_surfing_test);
        HELP_URL = testProcedure.sTestUrl;
        // Must follow setContentView, because initializeButtons looks up views in the inflated
        // layout.
        initializeButtons();
        App.get().initialiseTopMenu(this);
        ((TextView) findViewById(R.id.header_txt_title)).setText(R.string.TEST_MOBILE_INTERNET_SURFING_TITLE);
        // The WebView database can be unavailable on a corrupted installation
        WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
        if (webViewDB == null) {
            GUIUtils.showPopupError(this, "Sorry, due to a bug in Android operating system this app was corrupted. " +
                "Please uninstall it and do a fresh new install.");
        } else {
            // Any exception while configuring the WebView or starting the load fails the test and
            // closes the activity.
            try {
                setAndLoadWebView();
                webviewHelp.loadUrl(HELP_URL);
            } catch (final Exception e) {
                failTest(App.get().getString(R.string.TEST_MOBILE_INTERNET_FAILED));
                Logger.error(TAG, "Error occured: ", e);
            }
        }
    }

    private void setAndLoadWebView() {
        webviewHelp = (WebView) findViewById(R.id.webview_help);
        webviewHelp.getSettings().setDatabaseEnabled(false);
        // Installs the client that drives the loading indicator and reports load errors as a
        // failed test.
        webviewHelp.setWebViewClient(new myWebViewClient());
        WebSettings webSettings = webviewHelp.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
    }


    private class myWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the spinner and its label each time a page starts loading; onPageFinished
            // hides both again.
            findViewById(R.id.progressbar_webview_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_webview_loading).setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            findViewById(R.id.progressbar_webview_loading).setVisibility(View.GONE);
            findViewById(R.id.txt_webview_loading).setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            // The error description and the failing URL, joined by a newline, become the result
            // comment; failTest also finishes the activity.
            failTest(description + "\n" + failingUrl);
            Logger.error(TAG, "url: " + failingUrl + " descr: " + description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webview, final String url) {
            // Returning false lets this WebView load every navigated URL itself instead of handing
            // it to another app.
            return false;
        }
    }


    @Override
    public void onBackPressed() {
        // Back reports the test as skipped, and skipTest then finishes the activity.
        skipTest();
    }


    /**
     * Reports a failed result (data false) with the given text as its comment, then closes the
     * activity.
     */
    private void failTest(final String description) {
        TestResult res = new TestResult();
        res.data = false;
        res.comment = description;
        testProcedure.test.onCompleted(res);
        finish();
    }


    private void skipTest() {
        testProcedure.test.onSkipped();
        finish();
    }


    private void initializeButtons() {
        // The header back button is hidden, so the exits are Continue, system Back, or a failure.
        findViewById(R.id.header_btn_back).setVisibility(View.GONE);
        RelativeLayout bottomButton = (RelativeLayout) findViewById(R.id.btn_continue);
        // INVISIBLE hides the icon but keeps its layout space, so the button title does not shift.
        bottomButton.findViewById(R.id.relbottomicon).setVisibility(View.INVISIBLE);
        ((TextView) bottomButton.findViewById(R.id.relbottomtitle)).setText(R.string.CONTINUE);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TestResult res = new TestResult();

                // Continue reports success (data true) without a comment, whatever the page
                // showed.
                res.data = true;
                testProcedure.test.onCompleted(res);
                finish();
            }
        });
    }
}

/*
 * Shows a shop-finder web page in a WebView, below the app's header with a back button and the top
 * menu. The URL is read once from App when the class is initialised. A custom WebViewClient shows
 * a loading indicator from page start to page finish. If the WebView database is unavailable, only
 * an error popup is shown and no page is loaded.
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

public class TelekomShopFinderActivity extends WTGActivity {
    
    /**
     * Static, so App.get() must already exist when this class is first loaded. The value is then
     * fixed for the life of the process.
     */
    public static final String HELP_URL = App.get().sShopFinderUrl;
        
    /**
     * Holds the same value as HELP_URL, so both version branches below load the same page.
     */
    public static final String HELP_URL_PRE_SDK_8  =  HELP_URL;
    
    WebView webviewHelp;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.help);
        
        hideTopBarIfNeeded();
        
        initializeButtons();
        
        TextView tvTitle = (TextView)findViewById(R.id.header_txt_title);
        tvTitle.setText(R.string.TELEKOM_SHOP_FINDER);
        
        
        //Check if database is available                                              
        WebViewDatabase webviewDB = WebViewDatabase.getInstance(this);
        // Null database: the web view is never configured and no page is loaded.
        if(webviewDB == null){
            GUIUtils.showPopupError(TelekomShopFinderActivity.this, "Sorry, due to a bug in Android operating " +
                    "system this app was corrupted. Please uninstall it and do a fresh new install.");
        }else{
        
            //initialize webview for displaying web page
            webviewHelp = (WebView) findViewById(R.id.webview_help);
            
            webviewHelp.getSettings().setDatabaseEnabled(false);
            
            // Installed before loadUrl, so the loading indicator also covers the first page.
            webviewHelp.setWebViewClient(new myWebViewClient());
            
            WebSettings webSettings = webviewHelp.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
           
            // FROYO is API level 8, matching the constant's suffix.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                webviewHelp.loadUrl(HELP_URL);
            else
                webviewHelp.loadUrl(HELP_URL_PRE_SDK_8);
        }
       
    }
    
    private void hideTopBarIfNeeded() {
    }
    
    private void initializeButtons() {
        findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        // The top menu is initialised again on every resume, not only on create.
        App.get().initialiseTopMenu(this);
    }

    //The "loading" progress bar
    private class myWebViewClient extends WebViewClient
    { 
       /**
        * Runs for every page start, including links the user follows, so the indicator reappears
        * for each navigation.
        */
       @Override
       public void onPageStarted(WebView view, String url, Bitmap favicon) 
       {
          super.onPageStarted(view, url, favicon);
          findViewById(R.id.progressbar_webview_loading).setVisibility(View.VISIBLE);
          findViewById(R.id.txt_webview_loading).setVisibility(View.VISIBLE);
       } 
      
       @Override
       public void onPageFinished(WebView view, String url)
       {
          // Hides the indicator again once the page has loaded.
          findViewById(R.id.progressbar_webview_loading).setVisibility(View.GONE);
          findViewById(R.id.txt_webview_loading).setVisibility(View.GONE);
       }      
       
     
       @Override 
       public boolean shouldOverrideUrlLoading(WebView view, String url) 
       {  
           // Returning false makes the WebView load every link itself, instead of handing it to
           // another app.
           return false;
       }
       
    }

}

/*
 * Shows one saved test report from the app's private files dir and lets the user send it by mail
 * or delete it. The file name arrives as the intent extra "file_name" and is checked in onCreate
 * before anything is shown. It is loaded into a WebView through a file URL and offered to the mail
 * app as a FileProvider content URI. Deleting removes the file and returns RESULT_REPORT_DELETED
 * to the caller.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.os.MemoryUtils;

import java.io.File;
import java.io.IOException;

public class TestReportActivity extends WTGActivity 
{
    /**
     * Request code callers can use when starting this activity for a result.
     */
    public static final int REQUEST_CODE = 49204;
    /**
     * Result code set after the report file was deleted, so the caller can tell this case apart.
     */
    public static final int RESULT_REPORT_DELETED = 2342347;
    
    //If true, the report is written to internal storage (the private files dir).
    public static final boolean WRITE_REPORT_TO_INTERNAL_STORAGE = true;
    
    WebView webviewReport;
    /**
     * Name relative to getFilesDir(), validated in getFileName before use.
     */
    String fileName;
    
    /**
     * Static, read each time the send intent is built.
     */
    public static String SUBMISSION_EMAIL = "";
    
    Button btnSend;
    
    /**
     * Static. It is overwritten from a string resource each time a report is sent.
     */
    public static String MAIL_SUBJECT = null;
    
    /**
     * Content URI of the report as a string, built in getFileName and parsed back in submitReport.
     */
    String sResultFileUri;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.test_report);
        
        // Must run before showReport and submitReport, which both need fileName. It throws, ending
        // onCreate, when the extra is missing or resolves outside the files dir.
        getFileName(savedInstanceState);
        
        initWebView();
        
        showReport();
    
        initializeButtons();
        
        App.get().initialiseTopMenu(this);
        
        TextView tvTitle = (TextView) findViewById(R.id.header_txt_title);
        tvTitle.setText(R.string.MY_TEST_REPORTS);
    }
    
    private void initWebView()
    {
        //Check if database is initialized correctly.
        WebViewDatabase webviewDB = WebViewDatabase.getInstance(this);
        // When the database is unavailable, webviewReport stays null and showReport loads nothing.
        if(webviewDB == null){
            GUIUtils.showPopupError(TestReportActivity.this, "Sorry, due to a bug in Android operating " +
            		"system this app was corrupted. Please uninstall it and do a fresh new install.");
        }else{
            //Initialize webview for displaying the report
            webviewReport = (WebView) findViewById(R.id.webview_test_report);
            
            webviewReport.getSettings().setDatabaseEnabled(false);
            
            webviewReport.setWebViewClient(new WebViewClient() {
                @Override 
                public boolean shouldOverrideUrlLoading(WebView view, String url) {   
                    // Returning false keeps every link inside this WebView.
                    return false;   
                }
            });
            
            WebSettings webSettings = webviewReport.getSettings(); 
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        }
    }
    
    private void getFileName(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();
        if (extras==null)
            throw new RuntimeException("Extras null!");
        
        fileName = extras.getString("file_name");
        if (fileName==null)
            throw new RuntimeException("file_name extra not found!");
        
        // Rejects names that resolve outside the files dir, such as ones climbing up with "..".
        if (!isInsideFilesDir(fileName))
            throw new RuntimeException("file_name extra does not denote a file in the files dir!");
        
        if (WRITE_REPORT_TO_INTERNAL_STORAGE)
        {
            //the mail app cannot read the private files dir: it gets a content uri of the app's FileProvider instead
            sResultFileUri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", new File(getFilesDir(), fileName)).toString();
        }
    }
    
    
    /**
     * Resolves both paths canonically, which removes ".." and follows symlinks. It then requires
     * the target to start with the base plus a separator. For example, "r.html" becomes
     * <base>/r.html and is accepted. "../x" resolves beside the base and is rejected. The trailing
     * separator also rejects sibling dirs whose names merely begin with the base name.
     */
    private boolean isInsideFilesDir(String name)
    {
        try
        {
            File base = getFilesDir().getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as outside, so getFileName throws.
            return false;
        }
    }
    
    private void showReport()
    {
        String strFullFath;
        
        //without a web view (see initWebView) the error popup stays alone
        if (WRITE_REPORT_TO_INTERNAL_STORAGE && webviewReport != null)
        {
            // Same file that isInsideFilesDir accepted.
            strFullFath = getFilesDir().getAbsolutePath()+"/"+fileName;
            
            webviewReport.loadUrl("file://"+strFullFath);
        }
    }
    
    private void initializeButtons()
    {
        // Both buttons use the same bottom-button layout, so text, shadow and icon are set per
        // button through the shared child ids.
        RelativeLayout btnSend = (RelativeLayout) findViewById(R.id.btn_test_report_send);
        RelativeLayout btnDelete = (RelativeLayout) findViewById(R.id.btn_test_report_delete);
        
        btnSend.setBackgroundResource(R.drawable.selector_bottom_button_magenta);
        btnDelete.setBackgroundResource(R.drawable.selector_bottom_button_grey);
        
        TextView btnTopText = (TextView) btnSend.findViewById(R.id.relbottomtitle);
        btnTopText.setText(getString(R.string.SEND));
        
        ((TextView) btnDelete.findViewById(R.id.relbottomshadow)).setVisibility(View.INVISIBLE);
        
        TextView btnBottomText = (TextView) btnDelete.findViewById(R.id.relbottomtitle);
        btnBottomText.setText(getString(R.string.DELETE_REPORT));
        ((ImageView) btnDelete.findViewById(R.id.relbottomicon)).setImageResource(R.drawable.close);
        
        
        findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        
          
        
        btnDelete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                deleteReportAndClose();
            }
        });
        
        
        
    
        // When the app setting disables sending, the button is hidden and gets no listener.
        if (!App.get().bShowSendReportButton)
            btnSend.setVisibility(View.GONE);
        else
        btnSend.setOnClickListener(new View.OnClickListener() 
        {   
            @Override
            public void onClick(View v) 
            {
                submitReport();
            }
        });
        
    }
    
    
    private void submitReport()
    {
        
        // Sending is refused with an error popup when external storage is unavailable.
        if (!MemoryUtils.isExternalStorageAvailable())
        {
            GUIUtils.showPopupError(TestReportActivity.this, getString(R.string.CANT_SEND_NO_SD));
        }
        else
        {
            MAIL_SUBJECT = getString(R.string.MAIL_TESTREPORT_SUBJECT);
            
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{SUBMISSION_EMAIL});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  MAIL_SUBJECT           );
            
            emailIntent.setType("text/html");
            // Attaches the FileProvider content URI, not a file path.
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(sResultFileUri));
            // Grants the receiving app temporary read access to that URI. Without it, the report
            // in the private dir could not be opened.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      
            //get mail body text
            String sMailBody = getString(R.string.MAIL_TESTREPORT_BODY);
            
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT ,  ""+sMailBody        );
            
            // The chooser lets the user pick a mail app on every send.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.SEND_REPORT)));
        }
    }
    
    private void deleteReportAndClose()
    {
        // deleteFile resolves the name against the private files dir, the same base
        // isInsideFilesDir checked.
        deleteFile(fileName);
        
        // Set before finish, so the calling activity receives this code.
        setResult(RESULT_REPORT_DELETED);
        finish();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        App.get().initialiseTopMenu(this);
    }
}

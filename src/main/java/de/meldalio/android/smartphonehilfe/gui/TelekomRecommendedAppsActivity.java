/*
 * Shows two lists of recommended apps, split into already installed and not yet installed, parsed
 * from an XML feed. When the device is online, onCreate downloads the feed in the background into
 * the private files dir and shows a cancellable waiting popup. During that time onResume does
 * nothing. Either the task's onPostExecute or the cancel button then calls onResumeContinue, which
 * parses the feed and builds the screen. When the device is offline, onResume builds the screen at
 * once. Parsing prefers a fresh download, then an earlier download, then the bundled raw resource.
 */
package de.meldalio.android.smartphonehilfe.gui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.io.XmlExtractor;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class TelekomRecommendedAppsActivity extends WTGActivity 
{
    /**
     * Copied from the two list sizes in initializeGui. hideRedundantViews reads them, so they must
     * be set before it runs.
     */
    private int numAppsDone = 0;
    private int numAppsNotYet  = 0;
    
    /**
     * Bundled fallback feed, parsed when no downloaded copy can be opened.
     */
    private int resRawFileId = R.raw.recommended_apps;
    
    /**
     * Replaced by the extractor's lists after a successful parse. If parsing throws, they keep
     * their previous contents, and initializeGui still runs with them.
     */
    private ArrayList<RecommendedAppItem> recAppsInstalled = new ArrayList<RecommendedAppItem>();
    private ArrayList<RecommendedAppItem> recAppsNotYet    = new ArrayList<RecommendedAppItem>();  
    
    private TextView txtMoreApps;
        
    private String TAG = "RecommendedApps";
    
    private String link = "http://api.t-mobile-favourites.net/recommendation/rss/v1.3/de/catalogue?max-depth=1&client-app=TopApps/Android&cat=taita_smartphonehilfe";
    /**
     * Absolute path of the download target under getFilesDir(). It is set both before downloading
     * and in the fallback branch of fillRecAppItemsFromXML, so it holds a value even when no
     * download was started.
     */
    private String sDownloadedFileAbsPath;
    /**
     * Name relative to the files dir, as used by openFileInput. It must match the last part of
     * sDownloadedFileAbsPath, so both the task and the parser address the same file.
     */
    private String sDownloadedFile = "recommended_apps_downloaded.xht";
    private File fileToDownload;
    
    private DownloadFileTask taskDownload = null;
    /**
     * Set true only by the background task, after the whole response was written.
     * fillRecAppItemsFromXML reads it to pick its input.
     */
    private boolean useDownloadedFile = false;
    /**
     * While true, onResume skips building the screen, because the download callback or the cancel
     * button will build it. onResumeContinue resets it.
     */
    private boolean downloadBeforeOnResume = false;
        
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Offline: both flags stay false, so the onResume that follows builds the screen from an
        // earlier download or from the raw resource.
        if (!NetworkUtils.isOnline())
        {
            Logger.warn(TAG, "Device offline, can't download xht. Using local file from res/raw");
            
            useDownloadedFile = false;
            downloadBeforeOnResume = false;
        }
        else
        {
            downloadBeforeOnResume = true;
            // onResume runs after onCreate and finds the flag true, leaving the screen to
            // onPostExecute. If starting the task throws, the flag is reset and onResume builds
            // the screen from the fallback sources instead.
            tryToAsynchDownloadXht();
            showWaitingPopup();
        }
    }
        
    @Override
    public void onResume() 
    {
        super.onResume();
        
        if (!downloadBeforeOnResume)
        {
            onResumeContinue(); //normal flow
            
            // initializeGui also sets up the top menu, so on this path it is initialised twice.
            App.get().initialiseTopMenu(this);
        }
    }

    
    private void showWaitingPopup()
    {
        GUIUtils.showPopupIndeterminateProgress(   
                this, 
                R.drawable.bg_popup_neutral, 
                R.string.PLEASE_WAIT, 
                R.string.TELEKOM_RECOMMENDED_APPS_LOADING,
                0,
                R.string.CANCEL, 
                R.drawable.button_neutral, 
                new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Logger.warn(TAG, "cancel xht-download");
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute. Because
                        // of that, the screen must be built here from the fallback sources.
                        taskDownload.cancel(true);
                        useDownloadedFile = false;
                        onResumeContinue();
                        GUIUtils.dismissPopup();
                    }
                });      
    }
    
    private void tryToAsynchDownloadXht()
    {    
        try
        {        
            URL url = new URL( link );             
            File localDir = getFilesDir();         
            // fillRecAppItemsFromXML recomputes the same path, so the two expressions must stay
            // identical.
            sDownloadedFileAbsPath = localDir+"/"+sDownloadedFile;          
            fileToDownload = new File(sDownloadedFileAbsPath);              
                        
            taskDownload = new DownloadFileTask();
            taskDownload.execute(url);         
        }
        catch (Exception e)
        {
            Logger.error(TAG, "xht-download failed. Using local file from res/raw.", e);
            useDownloadedFile = false;
            downloadBeforeOnResume = false;
        }
    }
    
    
    
    
    
    
    /**
     * Inner class, so it can write the activity's flags and path fields. doInBackground runs off
     * the main thread; onPostExecute runs on it.
     */
    class DownloadFileTask extends AsyncTask<URL, Void, Boolean> 
    {
        /**
         * Carries a failure from the background thread to onPostExecute, which logs it.
         */
        private Exception exception;
        
        @Override
        protected Boolean doInBackground(URL... urls) 
        {    
            
        
            try 
            {
                URL url = urls[0];
                long startTime = System.currentTimeMillis();
                Logger.dbg(TAG, "download begins");
                Logger.dbg(TAG, "download url:" + url);
                Logger.dbg(TAG, "download file name:" + sDownloadedFileAbsPath);
                
                /* Open a connection to that URL. */
                URLConnection ucon = url.openConnection();
   
                /*
                 * Define InputStreams to read from the URLConnection.
                 */
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
   
                /*
                 * Read bytes to the Buffer until there is nothing more to read(-1).
                 */
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                // The whole response is read byte by byte into a growable buffer, starting at
                // capacity 50, before the output file is opened. A failure while reading therefore
                // leaves any earlier download untouched.
                int current = 0;
                while ((current = bis.read()) != -1) 
                {
                     baf.append((byte) current);
                }               
   
                
                //Write the whole byte buffer to a file
                
                FileOutputStream fos = new FileOutputStream(fileToDownload);
                // Overwrites any earlier download with the complete new content.
                fos.write(baf.toByteArray());
                fos.close();
                
                // Elapsed time in whole seconds by integer division; for example, 2500 ms logs 2.
                Logger.dbg(TAG, "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
                // Set only after the write and close succeeded, so true means the file on disk
                // holds the full response.
                useDownloadedFile = true;
            } 
            catch (Exception e) 
            {
                this.exception = e;
                useDownloadedFile = false;
            }
            
            // The returned value mirrors the flag, so onPostExecute and fillRecAppItemsFromXML see
            // the same outcome.
            return useDownloadedFile;
        }
    
        @Override
        protected void onPostExecute(Boolean result) 
        {
            if (exception!=null)
            {
                Logger.error(TAG, "Error while downloading:", exception);
            }
            
            if (result)
            {
                Logger.dbg(TAG, "download success");
            }
            else
            {
                Logger.dbg(TAG, "download failure");
            }
            
            GUIUtils.dismissPopup();
            
            // The screen is built on success and on failure alike. After a failure
            // useDownloadedFile is false, so parsing falls back.
            onResumeContinue();
        }
    }
    
    
    private void onResumeContinue()
    {
        downloadBeforeOnResume = false; //download over or cancelled: later resumes build the screen
        fillRecAppItemsFromXML();
        // Parsing must come first, because initializeGui reads both lists.
        initializeGui();
    }



    private void fillRecAppItemsFromXML()
    {
        try
        {
            
            XmlExtractor extractor = new XmlExtractor(this);
            InputStream inputstream;
            
            // A fresh download from this session wins. Otherwise a file left by an earlier run is
            // tried, and then the raw resource.
            if (useDownloadedFile)
            {                
                Logger.dbg(TAG, "initialise parsing of downloaded file");
                inputstream = openFileInput(sDownloadedFile);
            }
            else
            {               
                File localDir = getFilesDir();
                sDownloadedFileAbsPath = localDir+"/"+sDownloadedFile; 
                File f = new File(sDownloadedFileAbsPath);
                
                if (f.exists()) //then a previous download exists
                {
                    try 
                    {
                        Logger.dbg(TAG, "initialise parsing of previously downloaded file");
                        // If opening the earlier file fails, the raw resource is used instead, so
                        // only an error inside parsing reaches the outer catch.
                        inputstream = openFileInput(sDownloadedFile);
                    }
                    catch (Exception e)
                    {
                        Logger.dbg(TAG, "Failed to open previously downloaded file. Initialise parsing of local file");
                        inputstream = getResources().openRawResource(resRawFileId);
                    }
                }
                else
                {
                    Logger.dbg(TAG, "initialise parsing of local file");
                    inputstream = getResources().openRawResource(resRawFileId);
                }
            }
            
            extractor.fillListsOfRecApps(inputstream);
            recAppsInstalled = extractor.getRecAppsInstalled();
            recAppsNotYet    = extractor.getRecAppsNotYet();
        }
        catch (Exception e)
        {
            Logger.error(TAG, "Error while parsing XML", e);
            e.printStackTrace();
            // finish() does not stop this call chain. onResumeContinue still runs initializeGui
            // with the lists as they were.
            finish();
        }
    }
    
    private void initializeGui()
    {
        this.numAppsDone = recAppsInstalled.size();
        this.numAppsNotYet = recAppsNotYet.size();
        
        Logger.dbg(TAG, "numAppsDone = "+numAppsDone);
        Logger.dbg(TAG, "recAppsNotYet = "+recAppsNotYet);
        
        // The content view is replaced on every call, so the lists are always filled into fresh,
        // empty containers.
        setContentView(R.layout.telekom_recommended_apps_two_lists);
        
        txtMoreApps = (TextView) findViewById(R.id.tvw_appstodo);
        
        // Order matters here. hideRedundantViews runs afterwards and hides txtMoreApps when no
        // apps are left to install, which also hides the offline message.
        checkIfDeviceOnline();     
        
        hideRedundantViews();
        
        if (App.get()!=null)
        {
            App.get().initialiseTopMenu(this);  
        }       
        
        initializeButtons();
        
        fillListItems();
    }
    
    private void checkIfDeviceOnline()
    {
        boolean online = NetworkUtils.isOnline();
        
        if (online)
        {
            // Online: only the text changes, and the view keeps its layout visibility.
            txtMoreApps.setText(R.string.TELEKOM_RECOMMENDED_APPS_NOT_YET);
        }
        else
        {
            txtMoreApps.setVisibility(View.VISIBLE);
            txtMoreApps.setText(R.string.TELEKOM_RECOMMENDED_APPS_NEED_INTERNET);
        }
    }
    
    private void hideRedundantViews()
    {
       // The divider is hidden when either list is empty, so it shows only when both lists have
       // entries.
       if (this.numAppsDone==0)
       {
           findViewById(R.id.horizontalDividingBar).setVisibility(View.GONE);
           findViewById(R.id.tvw_appsdone).setVisibility(View.GONE);
       }
       
       
       if (this.numAppsNotYet==0)
       {
           txtMoreApps.setVisibility(View.GONE);
           findViewById(R.id.horizontalDividingBar).setVisibility(View.GONE);
       }
    }
    
    private void initializeButtons()
    {
        findViewById(R.id.header_btn_back).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void addItemsToList(LinearLayout linListView, ArrayList<RecommendedAppItem> allItems) 
    {       
        int nr = 0;         
        
        for (RecommendedAppItem curItem : allItems) 
        {     
            Logger.info(TAG, "adding item to list: "+curItem.sAppTitle);
            // Each item builds its own view, so no convertView or position is passed.
            View curView = curItem.getView(null, 0);

            linListView.addView(curView); 
            // With 3 items, nr reaches 3 on the third item, equal to allItems.size(), so only that
            // item's separator is hidden.
            nr++;
            
            //hide last item's divider in order not to get double divider
            if (nr==allItems.size())
            {    
                Logger.verb(TAG, "hiding divider of last list entry");
                curView.findViewById(R.id.txt_bottom_list_separator).setVisibility(View.GONE);
            }
        }
    }
            
    private void fillListItems()
    {
        
        // The not-yet list is filled first, then the installed list, each into its own container
        // from the layout.
        LinearLayout linListNotYet = (LinearLayout) findViewById(R.id.list_recommended_apps_notyet);      
        addItemsToList(linListNotYet, this.recAppsNotYet);
        
        LinearLayout linListDone = (LinearLayout) findViewById(R.id.list_recommended_apps_done);      
        addItemsToList(linListDone, this.recAppsInstalled);
       
        
    }       
}

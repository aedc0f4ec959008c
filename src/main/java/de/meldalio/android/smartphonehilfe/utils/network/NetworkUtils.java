package de.meldalio.android.smartphonehilfe.utils.network;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.IOUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class handles all the network utils functions
 * mainly get different infos from the WiFi-,GPS-,... modules 
 */
public class NetworkUtils 
{
    static private String TAG = "NetworkUtils";
    
    static public final String APN_DB_URL = "content://telephony/carriers";
    static public final String APN_PREFERRED_DB_URL = "content://telephony/carriers/preferapn";

    public static boolean isAirplaneModeOn()
    {
        // A missing setting counts as off.
        return Settings.System.getInt( App.get().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }
    
    /**
     * Enables/disables airplane mode
     * 
     * @param enable
     * @param gui
     */
    @SuppressWarnings("deprecation")
    public static void setAirplaneMode(boolean enable, Activity gui) 
    {
        // Below API 17 the setting is written directly and the change is broadcast. From API 17
        // the airplane setting lives in Settings.Global and apps cannot write it, so the user is
        // sent to the settings screen instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) // for below API 17
        {
            // toggle airplane mode
            Settings.System.putInt( App.get().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, enable ? 1 : 0);
            // Post an intent to reload
            final Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            // Receivers read the new mode from the "state" extra.
            intent.putExtra("state", enable);
            App.get().sendBroadcast(intent);
        }
        else
        {
            gui.startActivityForResult(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), 0);
        }
    }
    
    public static String IPToString(int nIP)
    {
        return Formatter.formatIpAddress(nIP);
    }
    
    /**
     * Checks if the mobile data connection is active
     * @return boolean if active
     */
    public static boolean isMobileDataConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED);
    }
    
    /**
     * Checks if there is any data connection
     * @return boolean if true
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
    
    /**
     * retrieves the boolean if the user enabled/disabled 
     * mobile data connection
     * @return boolean enabled or not
     */
    public static boolean isMobileDataEnabled() {
        ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Stays null if the reflective call fails, which counts as disabled.
        Boolean isMobileEnabled = null;
        try {
            final Class<?> c = Class.forName(cm.getClass().getName());
            // getMobileDataEnabled is not public API, so it is looked up and invoked by
            // reflection. Any failure is caught below.
            final Method m = c.getDeclaredMethod("getMobileDataEnabled");
            m.setAccessible(true);
            isMobileEnabled = (Boolean) m.invoke(cm);
            Logger.info("NetUtils", "isMobileEnabled: " + isMobileEnabled);
            
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("NetUtils", "failed to check if Mobile enabled");
        }

        boolean isEnabled = false;
        if (isMobileEnabled != null && isMobileEnabled) {
          isEnabled = true;
        }

        // A live mobile connection also counts as enabled, even when the reflective check failed.
        return isEnabled || isMobileDataConnected();
    }
    
    /**
     * Method checks the enabled/disabled status of the WiFi connection
     * @return boolean if enabled
     */
    public static boolean isWiFiEnabled() 
    {
        WifiManager wifiManager = (WifiManager) App.get().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    
    /**
     * This method checks if the GPS-feature is enabled
     * @return boolean of the gps-enabled state
     */
    public static boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * This method checks if the network location is enabled
     * @return boolean of the networkLocation enabled state
     */
    public static boolean isNetlocationEnabled()
    {
        LocationManager locationManager = (LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    
    /**
     * This method checks the enabled/disabled status of the
     * bluetooth connection 
     * @return boolean enabled/disabled
     */
    public static boolean isBlueToothEnabled()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bIsBlueToothEnabled = false;
        if (mBluetoothAdapter != null)
        {
            if (mBluetoothAdapter.isEnabled()) 
            {
                bIsBlueToothEnabled = true;
            }
            else
            {
                bIsBlueToothEnabled = false;
            }
      }
      else
      {
          bIsBlueToothEnabled = false;
      }
        return bIsBlueToothEnabled;
    }
    
    /**
     * Disables the WiFi feature
     * @return boolean wifi was disabled
     */
    public static boolean disableWiFi()
    {
        WifiManager wifiManager = (WifiManager) App.get().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.setWifiEnabled(false);
    }
    
    /**
     * Disables the bluetooth feature
     * @return always false
     */
    public static boolean disableBluetooth()
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.disable();
        return false;
    }
    
    /**
     * Disables the gps feature by sending a broadcast to the
     * settings widget provider
     */
    public static void disableGPS(Activity callingActivity)
    {
        if(isGPSEnabled())
        {
            Intent localIntent = new Intent();
            localIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            localIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
            localIntent.setData(Uri.parse("3"));
            App.get().sendBroadcast(localIntent);
        }
    }
    
    /**
     * Determines the WiFi Connection Status 
     * @return boolean for true/false
     */
    public static boolean isWifiConnected()
    {
        NetworkInfo info;
        info = ((ConnectivityManager) App.get().getSystemService( Context.CONNECTIVITY_SERVICE)).getNetworkInfo( ConnectivityManager.TYPE_WIFI);
        
        return info == null ? false :  info.isConnected();
    }
    
    /**
     * Determines the NFC Connection Status 
     * @return boolean for true/false
     */
    @SuppressLint("NewApi")
    public static boolean isNFCEnabled()
    {
        boolean bEnabled = false;
        
        // Below API 12 this always returns false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) // for API 12 and up
        {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(App.get());
            bEnabled = mNfcAdapter != null && mNfcAdapter.isEnabled();
        }
        
        return bEnabled;
    }
    
    /**
     * Toggles the NFC feature. 
     */
    public static void toggleNFC(final Activity gui)
    {
        // The popup question is chosen from the current NFC state. The OK button only opens a
        // settings screen.
        int qID = 0; // the message question in the popup
        if(isNFCEnabled())
            qID = R.string.BATTERY_DISABLE_NFC_DESC;
        else
            qID = R.string.BATTERY_ENABLE_NFC_DESC;

        
        GUIUtils.showPopupBtn2(gui,
                R.drawable.bg_popup_neutral, 0, qID, 0, R.string.CANCEL, R.drawable.button_neutral,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GUIUtils.dismissPopup();
                    }
                }, R.string.OK, R.drawable.button_neutral, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GUIUtils.dismissPopup();
                        // ACTION_NFC_SETTINGS exists from API 16. Older versions open the general
                        // wireless settings.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) // for API 16 and up
                        {
                            gui.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                        }
                        else
                        {
                            gui.startActivity(new Intent( Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }
                },
                false);
    }
    
    /**
     * Toggles the Mobile Data feature. 
     */
    public static void toggleMobileDataConnection(Activity gui)
    {
        gui.startActivityForResult(new Intent( Settings.ACTION_WIRELESS_SETTINGS), 0);
    }
    
    /**
     * Toggles the Bluetooth feature. 
     */
    public static void toggleBluetooth(Activity gui)
    {
        gui.startActivityForResult(new Intent( Settings.ACTION_WIRELESS_SETTINGS), 0);
    }
    
    /**
     * Sets the WiFi to enabled/disabled based on the given boolean
     * @param enabled
     */
    public static void setWifiEnabled(boolean enabled)
    {
        WifiManager wifi = (WifiManager)App.get().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled( enabled);
    }
    
    /**
     * Toggles the GPS feature. 
     */
    public static void toggleGPS(boolean activated, final Activity gui)
    {
        int qID = 0; // the message question in the popup
        // activated only picks the popup text. OK always opens the location settings.
        if(activated)
            qID = R.string.BATTERY_DISABLE_GPS_DESC;
        else
            qID = R.string.BATTERY_ENABLE_GPS_DESC;

        
        GUIUtils.showPopupBtn2(gui,
                R.drawable.bg_popup_neutral, 0, qID, 0, R.string.CANCEL, R.drawable.button_neutral,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GUIUtils.dismissPopup();
                    }
                }, R.string.OK, R.drawable.button_neutral, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GUIUtils.dismissPopup();
                        gui.startActivityForResult(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                    }
                },
                false);
    }
    
    /**
     * Sets the Bluetooth state of the user-phone to
     * on or off.
     * @param enable if on or off
     */
    public static void setBluetoothEnabled(boolean enable, Activity gui)
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
        {
            // Enabling goes through the system request dialog with request code 1. Disabling is
            // done directly. Without an adapter nothing happens.
            if (enable)
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                gui.startActivityForResult(enableBtIntent, 1);
            }
            else
            {
                mBluetoothAdapter.disable();
            }
        }
    }
    
    /**
     * Determines the local (mobile data) IP address
     **/
    public static String getMobileDataIp() {
        String ipAddress = null;
        try {
          // Walks every interface, not only the mobile one. The last non-loopback address found
          // wins, and it may be IPv6. Returns null if there is none or enumeration fails.
          for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
              InetAddress inetAddress = enumIpAddr.nextElement();
              if (!inetAddress.isLoopbackAddress()) {
                ipAddress = inetAddress.getHostAddress();
              }
            }
          }
        } catch (SocketException ex) {
          ipAddress = null;
        }

        return ipAddress;
    }
    
    public static String getWifiIp() 
    {
        String sIP = null;
        WifiManager wifiManager = (WifiManager) App.get().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) 
        {
            int nIP = wifiInfo.getIpAddress();
            sIP = Formatter.formatIpAddress(nIP);
        }
        return sIP;
    }
    
 

/**
 * Writes the entire APN database into the given file on SD card.
 */
public static void dumpAllAPNs(final String sDatabaseURL, final String sFileName)
{
    final String LOG_TAG = "WTG";
    
    Logger.dbg(LOG_TAG, "Started writing APN data...");

    Writer osw = null;
    Cursor cursor = null;
    try 
    {
        osw = IOUtils.startWritingFileToSDCard(sFileName);

        ContentResolver contentResolver = App.get().getContentResolver();
        cursor = contentResolver.query(Uri.parse(sDatabaseURL), null, null, null, null);
        
        String[] asColumnNames = cursor.getColumnNames();
        int i;
        int nColumns = cursor.getColumnCount();
        // Java assertions are off by default, so the same condition is also checked explicitly and
        // only logged.
        assert nColumns <= asColumnNames.length;
        if( !( nColumns <= asColumnNames.length ) )
            Logger.warn("NetworkUtils","! (nColumns <= asColumnNames.length)");
        
        /* write column names */
    
        for(i = 0; i < nColumns; ++i)
        {
            if(i > 0)
                osw.write("\t");
            osw.write(asColumnNames[i]);
        }
        
        /* write data rows */
    
        if(cursor.moveToFirst())
        {
            do
            {
                osw.write("\n");
                for(i = 0; i < nColumns; ++i)
                {
                    if(i > 0)
                        osw.write("\t");
                    // Null cells are written as the literal text NULL.
                    osw.write(cursor.isNull(i) ? "NULL" : cursor.getString(i));
                }
            } while(cursor.moveToNext());
        }
        
        osw.flush();
    }
    catch(Exception ex)
    {
        Logger.error(LOG_TAG, "ERROR: " + ex.getMessage());
        Toast.makeText(App.get(), "Writing APN data failed: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        return;
    }
    finally
    {
        if(cursor != null)
            cursor.close();
        if(osw != null)
            try
            {
                osw.close();
            }
            catch(IOException ioex)
            {
            }
    }
    
    Logger.dbg(LOG_TAG, "Finished writing APN data...");
    Toast.makeText(App.get(), "Writing APN data complete. Check apn_dump.txt file on your SD card", Toast.LENGTH_LONG).show();
    
}

public static float gsmSignalStrengthToDbm(int nCode)
{
    // Maps the code to dBm in 2 dB steps from -113. For example, code 10 gives -93 dBm. Code 99 is
    // treated as 1, giving -111 dBm.
    return -113f + 2 * (99 == nCode ? 1 : nCode);
}


public static ArrayList<Long> executeHttpRequestsSeries(int nRequests, float fWaitBetweenRequestSec, final float fTotalTimeoutSec, final String sHostName, Handler handler)
{
    // Each series gets its own result list, so parallel series do not mix. New results arrive
    // asynchronously, in completion order rather than request order.
    final ArrayList<Long> listPingResult = new ArrayList<Long>();
    float fSumDelaySec = 0f;
    for(int n = 1; n <= nRequests; ++n)
    {
        // Requests are posted at 0, wait, 2×wait and so on, only while the accumulated delay is
        // below the timeout. For example, 5 requests with a 1 s wait and a 3 s timeout post only 3
        // requests, at 0, 1 and 2 s.
        if(fSumDelaySec < fTotalTimeoutSec)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    pingInBackground(sHostName, listPingResult);
                    
                    Logger.dbg(TAG, "run http");
                }
            }, (long) (1000f * fSumDelaySec));
            fSumDelaySec += fWaitBetweenRequestSec;
        }
    }
    return listPingResult;
}

private static void pingInBackground(final String sHostName, final ArrayList<Long> listPingResult)
{
    // The blocking GET runs on its own thread. The Handler only delays the start.
    Runnable runGetRequest = new Runnable() 
    {
        @Override public void  run() 
        {
            final long nRequestDuration = getReplyToHttpGet(sHostName);
            // Worker threads append under the list's own monitor.
            synchronized(listPingResult)
            {
                listPingResult.add(nRequestDuration);
                Logger.dbg(TAG, "added element: " + nRequestDuration );
            }
        }
    };
    
    Thread worker = new Thread(runGetRequest);
    worker.start();
}

/**
 * The method sends a http request to the given host and returns 
 * the duration in ms. Since it is synchronously the method has
 * to executed in a thread
 * @return the duration of the request, -1 on error
 */
private static long getReplyToHttpGet(String sRequest)
{
    Logger.dbg(TAG, "sending request to " + sRequest);
    long duration = 0;
    // Timing starts before the client is built, so client setup is included. Clock-time
    // milliseconds are used.
    long start = System.currentTimeMillis();
    HttpClient client = new DefaultHttpClient();
    HttpGet request = new HttpGet(sRequest);
    ResponseHandler<String> responseHandler = new BasicResponseHandler();
    try
    {
         // BasicResponseHandler throws for status codes of 300 and above, so those also count as
         // failures (-1).
         client.execute(request, responseHandler);
         duration = System.currentTimeMillis()-start;
    }
    catch(Throwable e)
    {
        Logger.error(TAG, "error occured: ", e);
        duration = -1;
    }
    return duration;
}

/**
 * Takes all the values of the entire ping result set 
 * and calculates the loss percentage among those values
 * @param pingResults
 * @return ratio of failed requests
 */
public static float getLossPercentage(ArrayList<Long> pingResults)
{
    // Returns a ratio from 0 to 1, not a percentage. For example, [120, -1, 80, -1] gives 0.5. An
    // empty list gives NaN (0/0).
    float numEl = pingResults.size();
    float numFailed = 0;
    for(int i = 0; i < numEl; i++) 
    {
        if(pingResults.get(i) ==  -1L)
            numFailed++;
    }
    return numFailed/numEl;
}

/**
 * Goes through the entire array of results, extracts
 * all the latencies and sums them. The sum divided by
 * number of successful count returns the average 
 * @param pingResults
 * @return average latency of the successful requests
 */
public static float getLatency(ArrayList<Long> pingResults)
{
    // Failed entries (-1) are skipped. For example, [120, -1, 80] gives 100. If no request
    // succeeded the result is NaN (0/0).
    float numEl = pingResults.size();
    float numSuccess = 0;
    float totalLatency = 0;
    for(int i = 0; i < numEl; i++) 
    {
        long curLatency = pingResults.get(i);
        if(pingResults.get(i) !=  -1L)
        {
            numSuccess++;
            totalLatency += curLatency;
        }
    }
    return totalLatency/numSuccess;
}

/**
 * Checks if encryption is being used
 * @param ctx the app context
 * @return boolean whether WiFi-enc is used
 */
public static boolean getEncription(Context ctx)
{
    WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    List<ScanResult> networkList = wifiManager.getScanResults();

    boolean hasEnc = false; // no encryption
    if(networkList != null)
    {
        for (ScanResult result : networkList) 
        {
            // Matching uses contains, so the scan SSID also matches when the connected SSID is
            // wrapped in quotes or contains it.
            if (wifiInfo.getSSID().contains(result.SSID)) 
            {
                String capabilities = result.capabilities;

                // WEP, WPA or RSN among the capabilities counts as encrypted; an open network has only
                // flags like [ESS].
                if(capabilities != null && (capabilities.contains("WEP") || capabilities.contains("WPA") || capabilities.contains("RSN"))) 
                {
                    hasEnc = true;

                }                       
            }
        }
    }
    // The scan check above decides only for the network WiFi is connected to; without a
    // connection no encryption is in use.
    if(!isWiFiEnabled() || !isWifiConnected())
    {
        hasEnc = false;
    }
    return hasEnc;
}

}

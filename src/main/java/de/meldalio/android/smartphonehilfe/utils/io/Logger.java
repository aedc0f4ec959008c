/*
 * Routes log messages to logcat and, when enabled, appends them to a per-device text file in the
 * app's files directory. It also builds multi-line device diagnostic reports and logs them through
 * the same path. Each public level method checks App.get().logCatEnabled for logcat and
 * canLogToSDCard for the file. The file branch goes through writeToFile, which builds the file
 * name and File object on first use and keeps them in the shared static fields bFirstLine,
 * sFileName and logFile. writeUserInfoToLog calls the six report builders in a fixed order and
 * hands each string to dbg. Each builder catches its own exceptions and returns whatever it had
 * collected by then.
 */
package de.meldalio.android.smartphonehilfe.utils.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.os.PreferenceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utility class to log all sorts of stuff.
 * Writes to logcat and, if enabled, to a logfile in the app's files directory.
 * <br><br>
 * 
 * Log-Level:
 * <br><br>
 * d = DEBUG
 * <br>
 * e = ERROR
 * <br>
 * w = WARNING
 * <br>
 * i = INFO
 * <br>
 * v = VERBOSE
 * <br>
 * sens = INFO, only when App.logWLInfo is set
 */
public class Logger {

    /**
     * Tag for the logger's own messages about file handling and report building, kept apart from
     * the tags callers pass in.
     */
    private static String TAG = "SmartphoneHilfe / Debugger";
    /**
     * The trailing space separates the prefix from the text; error, warn and info add the prefix
     * to both tag and message, so a file line reads "<time>\tERROR MyTag: \t\tERROR msg".
     */
    private static String ERROR = "ERROR ";
    private static String WARN = "WARN ";
    private static String INFO = "INFO ";
    /**
     * Null until the first file write runs makeFileName, so getLogFilePath only gives a usable
     * path after at least one line has been written in this process.
     */
    private static String sFileName;
    private static File logFile;
    /**
     * True until the first writeToFile creates the File object; after that the file name is not
     * rebuilt for the rest of the process.
     */
    private static boolean bFirstLine = true;
    /**
     * Replaced on every write and closed before writeToFile returns, so no stream stays open
     * between log calls.
     */
    private static BufferedWriter writer;

    private static String getLogPrefix() {
        // For example, a MANUFACTURER of "Maker" and a MODEL of "M1" give "Maker_M1", which
        // makeFileName turns into "Log_Maker_M1.txt".
        return Build.MANUFACTURER + "_" + Build.MODEL;
    }


  /*
   * Current time string
   */

    private static String getCurrentTime() {
        long timeMillis1970 = System.currentTimeMillis();
        Date date = new Date(timeMillis1970);
        // A new formatter is created on each call; Locale.US keeps the digits ASCII whatever the
        // device locale is; the pattern is month-day and 24-hour time with milliseconds, with no
        // year.
        Format format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        return format.format(date);
    }


  /*
   * Whether logging to the logfile is enabled
   */

    private static boolean canLogToSDCard() {
        // Both the app-wide flag and the user preference must be true; if either is false, every
        // level method writes to logcat only.
        return App.get().bLogToFile && PreferenceUtils.getCanSendLogAttachment();
    }


  /*
   * Debug logging
   * logs to logcat if enabled in App class,
   * logs to the logfile if file logging is enabled
   */

    public static void dbg(String sTag, String sMessage) {
        // Logcat and file output are decided separately, so a message can go to either one, both
        // or neither.
        if (App.get().logCatEnabled) {
            Log.d(sTag, sMessage);
        }
        if (canLogToSDCard()) {
            writeToFile(sTag, sMessage);
        }
    }

    public static void dbg(String sMessage) {
        // Logs with an empty tag, so the file line has only the time, then ": " and the message.
        dbg("", sMessage);
    }


    /*
     * Error logging
     * logs to logcat if enabled in App class,
     * logs to the logfile with "ERROR" prefix if file logging is enabled
     */
    public static void error(String sTag, String sMessage) {


        if (App.get().logCatEnabled) {
            Log.e(sTag, sMessage);
        }

        if (canLogToSDCard()) {
            // The prefix is added to both tag and message, unlike dbg and verb, so errors can be
            // found in the file by searching the text.
            writeToFile(ERROR + sTag, ERROR + sMessage);
        }

    }

    public static void error(String sTag, String sMessage, Throwable e) {
        if (App.get().logCatEnabled) {
            // Only logcat gets the stack trace, through Log.e's Throwable argument; the file gets
            // the exception's messages but no trace.
            Log.e(sTag, sMessage, e);
        }

        if (canLogToSDCard()) {
            // With a non-null e this writes three lines: the prefixed message, the unprefixed
            // message with getMessage appended, and getLocalizedMessage alone; with a null e only
            // the first line is written.
            writeToFile(ERROR + sTag, ERROR + sMessage);
            //  Also write exception to file
            if (e != null) {
                writeToFile(sTag, sMessage + " ErrorMessage: " + e.getMessage());
                writeToFile(sTag, e.getLocalizedMessage());
            }
        }

    }


    /*
     * Warning logging
     * logs to logcat if enabled in App class,
     * logs to the logfile with "WARN" prefix if file logging is enabled
     */
    public static void warn(String sTag, String sMessage) {


        if (App.get().logCatEnabled) {
            Log.w(sTag, sMessage);
        }

        if (canLogToSDCard()) {
            // Same prefix scheme as error, using "WARN ".
            writeToFile(WARN + sTag, WARN + sMessage);
        }

    }


    /*
     * Info logging
     * logs to logcat if enabled in App class,
     * logs to the logfile with "INFO" prefix if file logging is enabled
     */
    public static void info(String sTag, String sMessage) {


        if (App.get().logCatEnabled) {
            Log.i(sTag, sMessage);
        }

        if (canLogToSDCard()) {
            // Same prefix scheme as error, using "INFO ".
            writeToFile(INFO + sTag, INFO + sMessage);
        }

    }


    /*
     * Verbose logging
     * logs to logcat if enabled in App class,
     * logs to the logfile if file logging is enabled
     */
    public static void verb(String sTag, String sMessage) {


        if (App.get().logCatEnabled) {
            Log.v(sTag, sMessage);
        }

        if (canLogToSDCard()) {
            // No prefix, so in the file verbose lines cannot be told apart from dbg lines.
            writeToFile(sTag, sMessage);
        }

    }


    /*
     * Logging that is additionally switched by App.logWLInfo
     */
    public static void sens(String sTag, String sMessage) {


        // logWLInfo gates both outputs; when it is false, nothing is logged anywhere, even with
        // logcat and file logging on.
        if (App.get().logCatEnabled && App.get().logWLInfo) {
            Log.i(sTag, sMessage);
        }

        if (canLogToSDCard() && App.get().logWLInfo) {
            writeToFile(sTag, sMessage);
        }

    }


    /*
     * Standardized method to get path of file
     */

    public static String getLogFilePath() {
        // Builds the same path as writeToFile does; if the directory or name scheme changes, both
        // places must change together.
        return App.get().getFilesDir() + "/" + sFileName;

    }


    /*
     * Builds the filename from device manufacturer and model
     */

    private static void makeFileName() {

        // Called only once per process, from the first writeToFile, so a device with different
        // Build values would still need a restart to get a new name.
        sFileName = "Log_" + getLogPrefix() + ".txt";

    }


    /*
     * Actual implementation of log to file logic
     */

    private static void writeToFile(String sTag, String sMessage) {
        // The inner try handles file I/O; this outer one covers makeFileName and the Log call
        // before it.
        try {


                if (bFirstLine == true) {

                    // Runs only while bFirstLine is set, which the block below clears on the same
                    // call.
                    makeFileName();

                    Log.d(TAG, "makeFileName");


                }


                try {


                    // create the file object for the logfile
                    if (bFirstLine == true || logFile == null) {

                        // The File is also rebuilt if logFile is null after the first write,
                        // reusing the file name that is already set.
                        String sAbsName = App.get().getFilesDir() + "/" + sFileName;

                        logFile = new File(sAbsName);

                        // Cleared only after logFile is set, so a failure earlier in this block
                        // makes the next call try again.
                        bFirstLine = false;

                        Log.w(TAG, "make file");

                    }


                    // FileWriter with append=true adds to an existing file or creates it; opening
                    // and closing for each line means every line is on disk as soon as the call
                    // returns.
                    writer = new BufferedWriter(new FileWriter(logFile, true));


                    // Line layout is time, a tab, the tag, a colon and two tabs, then the message;
                    // a null tag or message is written as the text "null".
                    writer.append(getCurrentTime() + "\t" + sTag + ": \t\t" + sMessage);
                    writer.newLine();


                    // close flushes the buffered line; chmod runs after it so the permissions
                    // apply to the file as written.
                    writer.close();

                    // 0600 is an octal Java literal (384 decimal), the POSIX owner read/write
                    // bits; if the reflective call throws, the inner catch logs a write failure
                    // even though the line was already saved.
                    chmod(logFile, 0600);

                } catch (Exception e) {

                    // Uses Log.e directly rather than a Logger method, so a failed file write does
                    // not call writeToFile again from here.
                    Log.e(TAG, "can't write line to logfile", e);

                }

        } catch (Exception e) {
            dbg(TAG, "Some error in Logging occured");

        }

    }

    /**
     * Set the file permissions via the hidden android.os.FileUtils.setPermissions
     */
    private static int chmod(File path, int mode) throws Exception {
        // The class and method are looked up by reflection on each call; a missing class or
        // signature throws, and the caller catches it.
        Class<?> fileUtils = Class.forName("android.os.FileUtils");
        Method setPermissions =
                fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
        // The receiver is null because setPermissions is static; the returned Integer is unboxed,
        // which assumes the call returned a non-null value.
        return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
    }


    /**
     * collect user info for logfile
     */

    public static void writeUserInfoToLog() {


        // Gated by logDeviceInfo; each dbg below is still subject to the logcat and file flags, so
        // the report can reach either output, both or neither.
        if (App.get().logDeviceInfo) {

            // Each section tag starts with two newlines and each builder's text starts with "\n",
            // so in the file every section begins after a blank gap and every field is on its own
            // line.
            Logger.dbg("\n\n ***** " + "SmartphoneHilfe Info", getAppVersion());
            Logger.dbg("\n\n ***** " + "Hardware Info", getHardwareInfo());
            Logger.dbg("\n\n ***** " + "Software Info", getOSInfo());
            Logger.dbg("\n\n ***** " + "SIM Info", getSimInfo());
            Logger.dbg("\n\n ***** " + "WiFi Status", getWiFiStatus());
            Logger.dbg("\n\n ***** " + "Mobile Data Status", getMobileDataStatus());

        }

    }


    private static String getAppVersion() {

        // The "?" and -1 defaults stay if any lookup throws, so the report always has these three
        // lines.
        String buf = "";

        String osVersion = "?";
        String versionName = "?";
        int versionCode = -1;

        try {

            osVersion = android.os.Build.VERSION.RELEASE;
            // getPackageInfo with flags 0 for the app's own package gives the versionName and
            // versionCode declared for this build.
            versionName = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0).versionName;
            versionCode = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), 0).versionCode;


        } catch (Exception e) {

            dbg(TAG, "can't read out user system info");

        }


        buf += "\nAndroid Version: " + osVersion;
        buf += "\nApp-Version: " + versionName;
        buf += "\nApp-Versionscode: " + versionCode;

        return buf;

    }


    /**
     * Create a nice list of hardware info
     */

    private static String getHardwareInfo() {

        // Lines are appended one at a time, so an exception part-way through keeps the lines
        // already added and drops the rest.
        String buf = "";

        try {

            TelephonyManager telManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception from these telephony calls ends the section early and is reported only
            // as a dbg line.
            buf += "\n" + App.get().getString(R.string.REPORT_IMEI) + "    " + telManager.getDeviceId();
            buf += "\n" + App.get().getString(R.string.REPORT_MODEL) + "    " + Build.MODEL;
            buf += "\n" + App.get().getString(R.string.REPORT_DEVICE_PRODUCT_NAME) + "    " + Build.PRODUCT;
            buf += "\n" + App.get().getString(R.string.REPORT_MANUFACTURER) + "    " + Build.MANUFACTURER;
            buf += "\n" + App.get().getString(R.string.REPORT_DEVICE_SOFTWARE_VERSION) + "    " + telManager.getDeviceSoftwareVersion();


        } catch (Exception e) {

            dbg(TAG, "can't read out hardware info");

        }


        return buf;


    }


    /**
     * Create a nice list of OS info
     */


    @SuppressLint("NewApi")
    private static String getOSInfo() {

        String buf = "";

        try {

            buf += "\n" + App.get().getString(R.string.REPORT_OS_RELEASE) + "     " + android.os.Build.VERSION.RELEASE;
            // Build.TIME is the build time in milliseconds since the epoch;
            // Formatting.convertTimeBuild turns it into the text shown here.
            buf += "\n" + App.get().getString(R.string.REPORT_OS_BUILD_DATE) + "     " + Formatting.convertTimeBuild(android.os.Build.TIME);
            buf += "\n" + App.get().getString(R.string.REPORT_OS_CODENAME) + "     " + Build.VERSION.CODENAME;
            buf += "\n" + App.get().getString(R.string.REPORT_OS_BOARD) + "     " + Build.BOARD;
            // Build.BOOTLOADER is read only on FROYO or later, which is why the method suppresses
            // the NewApi lint check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                buf += "\n" + App.get().getString(R.string.REPORT_OS_BOOTLOADER_VERSION) + "     " + Build.BOOTLOADER;
            }
            buf += "\n" + App.get().getString(R.string.REPORT_OS_BRANDING) + "     " + Build.BRAND;


        } catch (Exception e) {

            dbg(TAG, "can't read out OS info");

        }

        return buf;


    }


    /**
     * Create a nice list of SIM info
     */

    private static String getSimInfo() {

        String buf = "";

        try {


            TelephonyManager telephonyManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);

            buf += "\n" + App.get().getString(R.string.REPORT_IMSI) + "    " + telephonyManager.getSubscriberId();
            buf += "\n" + App.get().getString(R.string.REPORT_MSISDN) + "    " + telephonyManager.getLine1Number();
            buf += "\n" + App.get().getString(R.string.REPORT_ICCID) + "    " + telephonyManager.getSimSerialNumber();
            buf += "\n" + App.get().getString(R.string.REPORT_SUBSCRIBER_ID) + "    " + telephonyManager.getSubscriberId();

            int nSIMState = telephonyManager.getSimState();

            // In airplane mode the SIM state line is replaced by the airplane-mode text; otherwise
            // a SIM state not listed in the switch adds no state line at all.
            if (!NetworkUtils.isAirplaneModeOn()) {

                switch (nSIMState) {


                    case TelephonyManager.SIM_STATE_UNKNOWN:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_UNKNOWN);

                        break;


                    case TelephonyManager.SIM_STATE_ABSENT:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_ABSENT);

                        break;


                    case TelephonyManager.SIM_STATE_PIN_REQUIRED:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_PIN_REQUIRED);

                        break;


                    case TelephonyManager.SIM_STATE_PUK_REQUIRED:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_PUK_REQUIRED);

                        break;


                    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_NET_LOCKED);

                        break;


                    case TelephonyManager.SIM_STATE_READY:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_OK);

                        break;


                }


            } else {

                // The SIM fields above and the operator fields below are still added in airplane
                // mode; only the state line changes.
                buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_AIRPLANE_MODE);

            }


            buf += "\n" + App.get().getString(R.string.REPORT_SIM_OPERATOR) + "    " + telephonyManager.getSimOperator();
            buf += "\n" + App.get().getString(R.string.REPORT_SERVICE_PROVIDER_NAME) + "    " + telephonyManager.getSimOperatorName();
            buf += "\n" + App.get().getString(R.string.REPORT_SIM_SERIAL_NUMBER) + "    " + telephonyManager.getSimSerialNumber();
            buf += "\n" + App.get().getString(R.string.REPORT_VOICE_MAIL_NUMBER) + "    " + telephonyManager.getVoiceMailNumber();
            buf += "\n" + App.get().getString(R.string.REPORT_VOICE_MAIL_ALPHA_TAG) + "    " + telephonyManager.getVoiceMailAlphaTag();


        } catch (Exception e) {

            dbg(TAG, "can't read out SIM info");

        }

        return buf;


    }


    /**
     * Create a nice list of wifi info
     */

    private static String getWiFiStatus() {

        String buf = "";

        try {

            buf += "\n" + App.get().getString(R.string.REPORT_WIFI_STATUS);

            WifiManager wifiManager = (WifiManager) App.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            //  Wifi enabled

            buf += "\n" + (wifiManager.isWifiEnabled() ? "Status_OK" : "Status_Warning") + "     " + App.get().getString(R.string.REPORT_IS_ENABLED) + "     " + GUIUtils.yesNo(wifiManager.isWifiEnabled());

            // With no network joined, the connection info still exists but has network id -1;
            // setting it to null makes the later checks treat that case as not connected.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Without a network joined the info is there too, but with no network id
            if (wifiInfo != null && wifiInfo.getNetworkId() == -1)
                wifiInfo = null;

            //  Wifi connected

            buf += "\n" + ((wifiInfo != null) ? "Status_OK" : "Status_Warning") + "     " + App.get().getString(R.string.REPORT_IS_CONNECTED) + "    " + GUIUtils.yesNo(wifiInfo != null);


            // IP, BSSID, speed, MAC, network id and signal strength are listed only while a
            // network is joined.
            if (wifiInfo != null) {

                buf += "\n" + App.get().getString(R.string.REPORT_IP) + "    " + NetworkUtils.IPToString(wifiInfo.getIpAddress());

                buf += "\n" + App.get().getString(R.string.REPORT_BSSID) + "    " + wifiInfo.getBSSID();

                //  SSID broadcast

                buf += "\n" + App.get().getString(R.string.REPORT_IS_SSID_BROADCASTED) + "    " + GUIUtils.yesNo(!wifiInfo.getHiddenSSID());

                //  Speed

                int nWifiSpeed = wifiInfo.getLinkSpeed();

                // getLinkSpeed is in Mbps; for example 72 passes the 54 threshold and is marked
                // Status_OK, while 24 is marked Status_Warning.
                buf += "\n" + (nWifiSpeed >= 54 ? "Status_OK" : "Status_Warning") + "     " + App.get().getString(R.string.REPORT_SPEED) + "    " + nWifiSpeed + "Mbps";

                //  Mac

                buf += "\n" + App.get().getString(R.string.REPORT_MAC_ADDRESS) + "    " + wifiInfo.getMacAddress();

                //  NetworkID

                buf += "\n" + App.get().getString(R.string.REPORT_NETWORK_ID) + "    " + Integer.toString(wifiInfo.getNetworkId());

                //  Signal strength

                int nSignalStrength = wifiInfo.getRssi();

                // getRssi is in dBm, where values closer to zero are stronger; -70 is marked
                // Status_OK, while -90 is below -85 and is marked Status_Warning.
                buf += "\n" + (nSignalStrength >= -85 ? "Status_OK" : "Status_Warning") + "     " + App.get().getString(R.string.REPORT_RSSI) + "    " + Integer.toString(nSignalStrength);


            }


            //  List of remembered hotspots

            buf += "\n" + App.get().getString(R.string.REPORT_REMEMBERED_HOTSPOTS);
            buf += "\n" + App.get().getString(R.string.REPORT_SSID) + "    " + App.get().getString(R.string.REPORT_STATUS);

            // This list can be null, so the check skips the loop and leaves only the two header
            // lines.
            List<WifiConfiguration> wifiHotspots = wifiManager.getConfiguredNetworks();

            if (wifiHotspots != null) {

                for (WifiConfiguration wifiHotspot : wifiHotspots) {

                    String sStatus = "";

                    // A status other than CURRENT, ENABLED or DISABLED leaves sStatus empty, so
                    // that hotspot's line shows only its SSID.
                    if (wifiHotspot.status == WifiConfiguration.Status.CURRENT) {

                        sStatus = App.get().getString(R.string.REPORT_DIAGNOSTICS_HOTSPOT_CONNECTED);

                    } else if (wifiHotspot.status == WifiConfiguration.Status.ENABLED) {

                        sStatus = App.get().getString(R.string.REPORT_DIAGNOSTICS_HOTSPOT_AUTOCONNECT);

                    } else if (wifiHotspot.status == WifiConfiguration.Status.DISABLED) {

                        sStatus = App.get().getString(R.string.REPORT_DIAGNOSTICS_HOTSPOT_DISABLED);

                    }


                    buf += "\n" + wifiHotspot.SSID + "    " + sStatus;

                }

            }


        } catch (Exception e) {

            dbg(TAG, "can't read out WiFI status");

        }

        return buf;


    }


    /**
     * Create a nice list of mobile data info
     */
    private static String getMobileDataStatus() {

        String buf = "";

        try {


            // Uses the application context here, while getSimInfo and getHardwareInfo call
            // getSystemService on App.get() directly.
            TelephonyManager telephonyManager = (TelephonyManager) App.get().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            buf += "\n" + App.get().getString(R.string.REPORT_MOBILE_DATA_STATUS);

            boolean bIsAirplaneModeOn = NetworkUtils.isAirplaneModeOn();

            boolean bIsMobileDataConnected = NetworkUtils.isMobileDataConnected();


            //  Connection state and airplane mode

            buf += "\n" + App.get().getString(R.string.REPORT_IS_CONNECTED) + "    " + GUIUtils.yesNo(bIsMobileDataConnected);
            // The status marker is reversed from the WiFi lines: airplane mode on gives
            // Status_Warning, off gives Status_OK.
            buf += "\n" + (bIsAirplaneModeOn ? "Status_Warning" : "Status_OK") + "     " + App.get().getString(R.string.REPORT_IS_AIRPLANE_MODE) + "    " + GUIUtils.yesNo(bIsAirplaneModeOn);


            //  Operator

            String sOperator = telephonyManager.getNetworkOperatorName();

            sOperator = telephonyManager.getSimOperatorName();

            buf += "\n" + App.get().getString(R.string.REPORT_OPERATOR) + "    " + sOperator;


            //  Operator Id

            buf += "\n" + App.get().getString(R.string.REPORT_OPERATOR_NUMERIC) + "    " + telephonyManager.getNetworkOperator();


            int nSIMState = telephonyManager.getSimState();


            // Same SIM state mapping as in getSimInfo, repeated here; a change to one switch
            // should be made in the other too.
            if (!bIsAirplaneModeOn) {

                switch (nSIMState) {


                    case TelephonyManager.SIM_STATE_UNKNOWN:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_UNKNOWN);

                        break;


                    case TelephonyManager.SIM_STATE_ABSENT:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_ABSENT);

                        break;


                    case TelephonyManager.SIM_STATE_PIN_REQUIRED:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_PIN_REQUIRED);

                        break;


                    case TelephonyManager.SIM_STATE_PUK_REQUIRED:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_PUK_REQUIRED);

                        break;


                    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_NET_LOCKED);

                        break;


                    case TelephonyManager.SIM_STATE_READY:

                        buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_SIM_OK);

                        break;


                }


            } else {

                buf += "\n" + App.get().getString(R.string.REPORT_SIM_STATE) + "    " + App.get().getString(R.string.REPORT_AIRPLANE_MODE);

            }


            //  Country code

            buf += "\n" + App.get().getString(R.string.REPORT_NETWORK_COUNTRY_ISO) + "    " + telephonyManager.getNetworkCountryIso();


            //  SIM country code

            buf += "\n" + App.get().getString(R.string.REPORT_SIM_PROVIDER_COUNTRY_ISO) + "    " + telephonyManager.getSimCountryIso();


            //  Net type

            String sNetworkType = "--";

            int nNetworkType = telephonyManager.getNetworkType();

            // Starts as true and only CDMA, EDGE and GPRS set it to false, so unknown and unlisted
            // network types are still marked Status_OK; for example GPRS gives "Status_Warning ...
            // GPRS".
            boolean bIsNetworkTypeOk = true;


            switch (nNetworkType) {


                case TelephonyManager.NETWORK_TYPE_1xRTT:

                    sNetworkType = "1xRTT";

                    break;


                case TelephonyManager.NETWORK_TYPE_CDMA:

                    sNetworkType = "CDMA";

                    bIsNetworkTypeOk = false;

                    break;


                case TelephonyManager.NETWORK_TYPE_EDGE:

                    sNetworkType = "EDGE";

                    bIsNetworkTypeOk = false;

                    break;


                case TelephonyManager.NETWORK_TYPE_EVDO_0:

                    sNetworkType = "EVDO 0";

                    break;


                case TelephonyManager.NETWORK_TYPE_EVDO_A:

                    sNetworkType = "EVDO A";

                    break;


                case TelephonyManager.NETWORK_TYPE_GPRS:

                    sNetworkType = "GPRS";

                    bIsNetworkTypeOk = false;

                    break;


                case TelephonyManager.NETWORK_TYPE_HSDPA:

                    sNetworkType = "HSDPA";

                    break;


                case TelephonyManager.NETWORK_TYPE_HSPA:

                    sNetworkType = "HSPA";

                    break;


                case TelephonyManager.NETWORK_TYPE_HSUPA:

                    sNetworkType = "HSUPA";

                    break;


                case TelephonyManager.NETWORK_TYPE_IDEN:

                    sNetworkType = "IDEN";

                    break;


                case TelephonyManager.NETWORK_TYPE_UMTS:

                    sNetworkType = "UMTS";

                    break;


                case TelephonyManager.NETWORK_TYPE_UNKNOWN:

                    sNetworkType = App.get().getString(R.string.REPORT_NETWORK_TYPE_UNKNOWN);

                    break;

                // Any network type constant not listed above, such as NETWORK_TYPE_LTE, falls here
                // and is shown with the "too new" string.
                default:

                    sNetworkType = App.get().getString(R.string.REPORT_NETWORK_TYPE_TOO_NEW);

                    break;


            }


            buf += "\n" + (bIsNetworkTypeOk ? "Status_OK" : "Status_Warning") + "     " + App.get().getString(R.string.REPORT_NETWORK_TYPE) + "    " + sNetworkType;


            //  Voice radio type

            String sVoiceRadioType = "--";

            // getPhoneType gives the voice radio; a value other than CDMA, GSM or NONE falls to
            // the default and is shown with the "too new" string.
            int nVoicePhoneType = telephonyManager.getPhoneType();

            switch (nVoicePhoneType) {


                case TelephonyManager.PHONE_TYPE_CDMA:

                    sVoiceRadioType = "CDMA";

                    break;


                case TelephonyManager.PHONE_TYPE_GSM:

                    sVoiceRadioType = "GSM";

                    break;


                case TelephonyManager.PHONE_TYPE_NONE:

                    sVoiceRadioType = "--";

                    break;

                default:

                    sVoiceRadioType = App.get().getString(R.string.REPORT_VOICE_RADIO_TYPE_TOO_NEW);

                    break;


            }


            buf += "\n" + App.get().getString(R.string.REPORT_VOICE_RADIO_TYPE) + "    " + sVoiceRadioType;


            // Trailing blank lines separate the end of the last section from the next log line in
            // the file.
            buf += "\n\n\n\n";

        } catch (Exception e) {

            // As in the other builders, the lines added before the failure are still returned.
            dbg(TAG, "can't read out Mobile Data status");

        }


        return buf;


    }


}

/*
 * Makes sure WiFi is on, reporting success at once if it already is. Otherwise it registers a
 * receiver for WiFi state changes on the DiagnosticsActivity, asks WifiManager to enable WiFi and
 * starts a 20-second timer. An ENABLED broadcast reports success and the timer reports failure.
 * Each report first runs cleanUp(), which cancels the timer, unregisters the receiver and nulls
 * the fields, so the other path finds nothing left to act on. abort() runs the same cleanup
 * without reporting.
 */
package de.meldalio.android.smartphonehilfe.fixes.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.FixProcedure;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.Attributes;

public class WiFiOffFixProcedure extends FixProcedure {
    private static final long serialVersionUID = -7549871889504124006L;

    /**
     * Kept so the receiver is unregistered from the same context it was registered with.
     */
    private transient Context context = null;
    private transient BroadcastReceiver brWifiStateReceiver = null;
    private transient Timer timer;

    @Override
    public void initialize(Attributes attrs) throws ConfigurationException {
    }

    @Override
    public void verify() throws ConfigurationException {
    }

    @Override
    public void run() {
        WifiManager wifiManager = (WifiManager) App.get().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            reportResult(Solution.SUCCESS);
        } else {
            // register a broadcast listener so that we can detect when we've succeeded or failed
            context = DiagnosticsActivity.get();
            brWifiStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentAction = intent.getAction();
                    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intentAction)) {
                        // A missing extra counts as DISABLED; every state other than ENABLED, such
                        // as ENABLING, is ignored and the wait continues.
                        int nWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                        if (nWifiState == WifiManager.WIFI_STATE_ENABLED) {
                            reportResult(Solution.SUCCESS);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // Registered before setWifiEnabled so the resulting state broadcast cannot arrive
            // before the receiver exists.
            context.registerReceiver(brWifiStateReceiver, filter);

            // enable WiFi
            wifiManager.setWifiEnabled(true);

            // set up a timer in case it doesn't work
            timer = new Timer();
            // Fires after 20000 ms (20 s) on the Timer's own thread if WiFi has not reported
            // ENABLED by then; the failure is reported on the UI thread, which updates the screen,
            // unless the success (or an abort) has cleaned up in between.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    DiagnosticsActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null timer means cleanUp() already ran after a success or abort,
                            // so a failure posted late is dropped.
                            if (timer != null) {
                                reportResult(Solution.FAILURE);
                            }
                        }
                    });
                }
            }, 20000);
        }
    }

    /**
     * Repeated calls do nothing more because each resource is released only while its field is
     * still set.
     */
    private void cleanUp() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (context != null && brWifiStateReceiver != null) {
            context.unregisterReceiver(brWifiStateReceiver);
        }
        context = null;
        brWifiStateReceiver = null;
    }

    private void reportResult(int nResultStatus) {
        cleanUp();
        // Always reports null details, with the status as the only information.
        fix.onFixProcedureCompleted(nResultStatus, null);
    }

    @Override
    protected void initializeTransientFields() {
    }

    @Override
    protected void abort() {
        // Stops the timer and the receiver without reporting any result.
        cleanUp();
    }
}

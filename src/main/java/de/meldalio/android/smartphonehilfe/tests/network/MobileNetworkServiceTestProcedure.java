/*
 * Decides whether the phone is registered on a mobile network. run registers a PhoneStateListener
 * for service-state changes. The first callback maps the ServiceState value to a pass flag and a
 * message. completetest then unregisters the listener and reports the result. The listener is an
 * inner class that writes the procedure's own fields, so all state lives in the outer instance.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * @purpose : Test procedure to test the SIM network status.
 */
public class MobileNetworkServiceTestProcedure extends TestProcedure {

    private static final long serialVersionUID = -5594294896001446070L;

    /**
     * Transient, so it is not serialized; it is kept so cleanUp can unregister the same instance.
     */
    private transient MyPhoneStateListener myPhonestateListener;
    /**
     * Written by the listener just before completetest reads it; false until a handled state
     * arrives.
     */
    private boolean bServiceState;
    private int nServiceState;
    /**
     * Message for the current state, set in the same switch case as bServiceState.
     */
    private String sServiceStatusMsg;

    @Override
    protected boolean isConfigurationObligatory() {
        return false;
    }

    @Override
    public void initialize(final Attributes atts) {}

    @Override
    protected void onNestedXMLElementStarted(final String localName, final Attributes atts) {}

    @Override
    protected void onNestedXMLElementEnded(final String localName) {}

    @Override
    protected void verify() throws ConfigurationException {}

    @Override
    public void run() {
        // run only registers the listener; the result arrives later through MyPhoneStateListener.
        TelephonyManager teleManager = (TelephonyManager) DiagnosticsActivity.get().getSystemService(
                Context.TELEPHONY_SERVICE);

        myPhonestateListener = new MyPhoneStateListener();
        teleManager.listen(myPhonestateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

    }

    public class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {

            // States other than the four handled cases leave bServiceState and sServiceStatusMsg
            // at their previous values, which are false and null before any callback.
            nServiceState = serviceState.getState();
            Logger.dbg("DiagnosticsModel", "SimServiceState :" + nServiceState);

            // Out-of-service and emergency-only give false, as neither is registered on a network.
            // In-service and powered-off count as OK.
            switch (nServiceState) {
                case ServiceState.STATE_IN_SERVICE:
                    bServiceState = true;
                    sServiceStatusMsg = App.get().getString(R.string.MOBILE_NETWORK_SERVICE_OK);
                    break;

                case ServiceState.STATE_OUT_OF_SERVICE:

                    bServiceState = false;
                    sServiceStatusMsg = App.get().getString(R.string.MOBILE_NETWORK_SERVICE_NOTREG);
                    break;

                case ServiceState.STATE_EMERGENCY_ONLY:
                    bServiceState = false;
                    sServiceStatusMsg = App.get().getString(R.string.MOBILE_NETWORK_SERVICE_NOTREG);
                    break;

                case ServiceState.STATE_POWER_OFF:
                    bServiceState = true;
                    sServiceStatusMsg = App.get().getString(R.string.MOBILE_NETWORK_SERVICE_OK);
                    break;
            }
            // Completing on the first callback means the test reports whichever state is delivered
            // first.
            completetest(bServiceState);

        }

    }

    /**
     * Unregisters before reporting, so later state changes no longer reach the listener.
     */
    public void completetest(final boolean bServiceState) {
        cleanUp();
        TestResult result = new TestResult();

        result.data = bServiceState;
        // Concatenating an empty string gives the text "null" if no handled state has set the
        // message.
        result.comment = sServiceStatusMsg + "";
        test.onCompleted(result);
    }

    private void cleanUp() {
        // Skipped when run never registered a listener; LISTEN_NONE detaches it otherwise.
        if (myPhonestateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) DiagnosticsActivity.get().getSystemService(
                    Context.TELEPHONY_SERVICE);
            telephonyManager.listen(myPhonestateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void abort() {}

    @Override
    protected void initializeTransientFields() {}
}

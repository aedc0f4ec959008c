/*
 * Measures mobile signal strength in dBm and grades it against a configured threshold. On API 17
 * and later, run first reads the cell-info list: the first GSM, CDMA or LTE entry's bar level
 * becomes an ASU value, is converted to dBm and is reported at once. If that list is unavailable,
 * and on older releases, a PhoneStateListener collects GSM readings for the configured duration,
 * and a delayed handler task reports their average. endMeasurement is the single reporting point
 * and calls cleanUp first, which detaches the listener and drops pending handler tasks.
 * initializeTransientFields must have created the handler before run posts to it.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * @purpose : Test procedure for Mobile Signal Strength.
 */
public class MobileNetworkSignalTestProcedure extends TestProcedure {

    private static final long serialVersionUID = -3557265195682147104L;

    /**
     * Length of the listener-based sampling window; set from measurement_duration_msec and checked
     * by verify to be positive.
     */
    private long nMeasurementDurationMsec = 2000;
    /**
     * Readings at or above this dBm value count as OK; with the default, -93.0 is OK and -93.5 is
     * weak.
     */
    private float thresholdSignalDBMOK = -93.0F;
    /**
     * Text result of the cell-info path: the dBm value followed by its evaluation. The default
     * text stays if no GSM, CDMA or LTE entry was found.
     */
    private String resultForLTEAndVersHigherThan17="Could not read signal strength.";
    /**
     * Numeric dBm result of the cell-info path, reported as data; keeps its default when no
     * matching entry was found.
     */
    private double resultForLTEAndVersHigherThan17D=72;
    /**
     * Cleared when the cell-info list is unavailable, which makes endMeasurement average the
     * listener readings instead.
     */
    private boolean isCellInfoAvailable=true;

    private transient MySignalStateListener mySignalStateListener;
    /**
     * Transient and recreated by initializeTransientFields; run's delayed task and cleanUp both
     * rely on it.
     */
    private transient Handler handler;
    /**
     * GSM dBm readings added by the listener; endMeasurement averages them on the listener path.
     */
    private ArrayList<Float> measuredSignalStrengthValues = new ArrayList<>();


    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }

    @Override
    public void initialize(final Attributes atts) {
        // Long.valueOf and Float.valueOf throw NumberFormatException if the attribute text is not
        // a number.
        nMeasurementDurationMsec = Long.valueOf(XMLUtils.getAttribute(atts, "measurement_duration_msec",
                "TestMobileNetworkSignal"));
        thresholdSignalDBMOK = Float.valueOf(XMLUtils.getAttribute(atts, "threshold_signal_dbm_ok",
                "TestMobileNetworkSignal"));
    }

    @Override
    protected void onNestedXMLElementStarted(final String localName, final Attributes atts) {}

    @Override
    protected void onNestedXMLElementEnded(final String localName) {}

    @Override
    protected void verify() throws ConfigurationException {
        // Only the duration is checked; the threshold accepts any value.
        if (nMeasurementDurationMsec <= 0) {
            throw new ConfigurationException(
                    "measurement_duration_msec must be > 0 in TestMobileNetworkSignal");
        }
    }

    @Override
    public void run() {
        // getAllCellInfo exists from API 17, so older releases go straight to the listener path.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

            try {
                TelephonyManager tm = (TelephonyManager) DiagnosticsActivity.get().getSystemService(Context.TELEPHONY_SERVICE);

                // getAllCellInfo is called twice, once for the null check and again for the loop.
                if ( tm != null && tm.getAllCellInfo()!=null)

                {
                    // The first GSM, CDMA or LTE entry gives the reading; other entry types are
                    // passed over. The result is reported once, after the loop, so an empty list
                    // reports the unknown default.
                    for (CellInfo info : tm.getAllCellInfo()) {
                        if (info instanceof CellInfoGsm) {
                            CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                            Logger.dbg("MobileNetworkSignalTest","gsm level: " + gsm.getLevel());

                            int level = gsm.getLevel();
                            // Example: level 3 maps to ASU 9, which gsmSignalStrengthToDbm then
                            // converts to dBm.
                            int asu = getStrengthFromSignalBar(level);
                            float fDbM = NetworkUtils.gsmSignalStrengthToDbm(asu);

                            StringBuilder sb = new StringBuilder();
                            sb.append(fDbM).append(" ").append(getSignalStrengthEvaluation(fDbM));
                            resultForLTEAndVersHigherThan17=sb.toString();
                            resultForLTEAndVersHigherThan17D=NetworkUtils.gsmSignalStrengthToDbm(asu);
                            break;
                        } else if (info instanceof CellInfoCdma) {
                            CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                            Logger.dbg("MobileNetworkSignalTest","cdma level: " + cdma.getLevel());

                            int level = cdma.getLevel();
                            int asu = getStrengthFromSignalBar(level);
                            float fDbM = NetworkUtils.gsmSignalStrengthToDbm(asu);

                            StringBuilder sb = new StringBuilder();
                            sb.append(fDbM).append(" ").append(getSignalStrengthEvaluation(fDbM));
                            resultForLTEAndVersHigherThan17=sb.toString();
                            resultForLTEAndVersHigherThan17D=NetworkUtils.gsmSignalStrengthToDbm(asu);
                            break;
                        } else if (info instanceof CellInfoLte){
                            CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                            int level = lte.getLevel();
                            Logger.dbg("MobileNetworkSignalTest","LTE level: " + level);

                            int asu = getStrengthFromSignalBar(level);
                            float fDbM = NetworkUtils.gsmSignalStrengthToDbm(asu);

                            StringBuilder sb = new StringBuilder();
                            sb.append(fDbM).append(" ").append(getSignalStrengthEvaluation(fDbM));
                            resultForLTEAndVersHigherThan17=sb.toString();
                            resultForLTEAndVersHigherThan17D=NetworkUtils.gsmSignalStrengthToDbm(asu);
                            break;

                        }
                    }
                    // Runs after the loop whether or not an entry matched, so the cell-info result
                    // is reported at once.
                    endMeasurement();
                }else{

                    // Marks the cell-info path as unavailable, so endMeasurement averages the
                    // listener readings.
                    isCellInfoAvailable=false;
                    TelephonyManager teleManager = (TelephonyManager) DiagnosticsActivity.get()
                            .getSystemService(Context.TELEPHONY_SERVICE);

                    mySignalStateListener = new MySignalStateListener();
                    teleManager.listen(mySignalStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                    // The delayed task closes the sampling window after nMeasurementDurationMsec;
                    // cleanUp removes it if the test ends earlier.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            endMeasurement();
                        }
                    }, nMeasurementDurationMsec);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.dbg("MobileNetworkSignalTest","Unable to obtain cell signal information");
                // Any exception ends the test at once; if it was thrown before the fallback
                // cleared isCellInfoAvailable, endMeasurement reports the stored cell-info values.
                endMeasurement();

            }

        } else{

            TelephonyManager teleManager = (TelephonyManager) DiagnosticsActivity.get()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            mySignalStateListener = new MySignalStateListener();
            // Same listener-and-timer sampling as the fallback branch above.
            teleManager.listen(mySignalStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);


            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endMeasurement();
                }
            }, nMeasurementDurationMsec);

        }

    }

    public class MySignalStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            Logger.info("sigStrength", signalStrength.toString());
            // Only GSM readings are stored; other updates are logged and then ignored.
            if (signalStrength.isGsm()) {
                int asu = getStrengthAsu(signalStrength);
                float fDbM = NetworkUtils.gsmSignalStrengthToDbm(asu);
                measuredSignalStrengthValues.add(fDbM);
            }
            super.onSignalStrengthsChanged(signalStrength);

        }
    }

    /* Falls back to the signal bar when the GSM signal strength is unknown (99) */
    private int getStrengthAsu(final SignalStrength signalStrength) {
        int asu = signalStrength.getGsmSignalStrength();
        if (asu == 99) {
            asu = getStrengthFromSignalBar(signalStrength);
        }
        return asu;
    }

    /* Maps a signal bar level to an ASU value */
    private int getStrengthFromSignalBar(final int nSignalBar) {
        // Mapping: 4 or more bars give ASU 18, 3 give 9, 2 give 3, 1 gives 1, and 0 or a negative
        // level gives 0.
        int asu = 0;
        if (nSignalBar >= 4) {
            asu = 18;
        } else if (nSignalBar == 3) {
            asu = 9;
        } else if (nSignalBar == 2) {
            asu = 3;
        } else if (nSignalBar == 1) {
            asu = 1;
        }
        return asu;

    }

    private int getStrengthFromSignalBar(final SignalStrength signalStrength) {
        Integer valueSignalBar = -1;
        try {
            // Looks up getGsmSignalBar by reflection; if the method is missing or the call throws,
            // the exception is swallowed and the bar stays -1, which maps to ASU 0.
            Method m = SignalStrength.class.getMethod("getGsmSignalBar");

            valueSignalBar = (Integer) m.invoke(signalStrength);

            Logger.info("Value signal Bar", "" + valueSignalBar);
        } catch (Exception e) {
        }
        int asu = 0;
        // Same bar-to-ASU mapping as the int overload above.
        if (valueSignalBar >= 4) {
            asu = 18; //strong
        } else if (valueSignalBar == 3) {
            asu = 9;
        } else if (valueSignalBar == 2) {
            asu = 3;
        } else if (valueSignalBar == 1) {
            asu = 1; //weak
        }
        return asu;

    }

    @Override
    public void abort() {
        // Abort only detaches the listener and cancels the pending timer; it reports no result.
        cleanUp();
    }

    public void endMeasurement() {
        // Cleaning up first stops further readings and cancels the timer, so the result is
        // reported only once per measurement.
        cleanUp();
        TestResult result = new TestResult();
        // Cell-info path: the stored dBm becomes the data and the stored text the readable result,
        // with no comment.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && isCellInfoAvailable) {
            if(resultForLTEAndVersHigherThan17.length()>10)
                result.data = resultForLTEAndVersHigherThan17D;
            else
                result.data = resultForLTEAndVersHigherThan17D;
            result.readableResult=resultForLTEAndVersHigherThan17;
        }else {
            float averageSignalStrength = getAverageSignalStrength();
            // Listener path with no GSM readings: the result is reported as impossible with the
            // unknown-signal message instead of completing.
            if (measuredSignalStrengthValues.isEmpty()) {
                test.onResultImpossible(App.get().getString(R.string.MOBILE_NETWORK_SIGNAL_UNKNOWN));
                return;
            }
            // Example: readings -90 and -100 average to -95.0; with threshold -93 this is graded
            // weak, and $DBM and $EVALUATION in both strings become -95.0 and the weak text.
            result.data = (double) averageSignalStrength;
            String sEvaluation = getSignalStrengthEvaluation(averageSignalStrength);
            result.comment = App.get().getString(R.string.MOBILE_NETWORK_SIGNAL_COMMENT).
                replace("$DBM", "" + averageSignalStrength).replace("$EVALUATION", sEvaluation);
            result.readableResult = App.get().getString(R.string.MOBILE_NETWORK_SIGNAL_READABLE_RESULT).
                replace("$DBM", "" + averageSignalStrength).replace("$EVALUATION", sEvaluation);
        }
        test.onCompleted(result);
    }

    /**
     * Returns the mean of the collected readings, or 0 when there are none; endMeasurement tests
     * for emptiness separately.
     */
    private float getAverageSignalStrength() {
        float sum = 0;
        if (measuredSignalStrengthValues.isEmpty()) {
            return sum;
        } else {
            for (Float value : measuredSignalStrengthValues) {
                sum += value;
            }
            return (sum / measuredSignalStrengthValues.size());
        }
    }

    private String getSignalStrengthEvaluation(final float valueDBM) {
        // The comparison is inclusive, so a reading equal to the threshold is graded OK.
        return valueDBM >= thresholdSignalDBMOK ? App.get().getString(R.string.MOBILE_NETWORK_SIGNAL_OK) :
            App.get().getString(R.string.MOBILE_NETWORK_SIGNAL_WEAK);
    }

    private void cleanUp() {
        if (mySignalStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) DiagnosticsActivity.get().getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mySignalStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // the delayed endMeasurement task.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void initializeTransientFields() {
        // new Handler() binds to the Looper of the calling thread, so the delayed endMeasurement
        // runs on that thread; this must happen before run.
        handler = new Handler();
    }


}

/*
 * Measures round-trip latency over mobile data against a configured list of URLs and reports the
 * average across the URLs that completed. initialize reads the attributes,
 * onNestedXMLElementStarted collects one URL per url element, and verify checks the settings
 * before run. Without a mobile data connection, run fails at once. Otherwise it starts a
 * CountDownTimer that drives the popup progress bar and an AsyncTask that starts one thread per
 * URL, joins them, and decides the outcome in onPostExecute. The threads add into
 * fTotalRoundtripMsec and nSuccessfulURLs, and the outcome goes out through failTest, skipTest or
 * completeTest, all of which call cleanUp first.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * Procedure for test of "MobileLatencyTest"
 */
public class MobileDataLatencyTestProcedure extends TestProcedure {
    private static final long serialVersionUID = 508410922158129572L;
    private final String TAG = "DataLatencyTest";
    private int nPacketCount;
    private int nPacketSize;
    /**
     * Derived in initialize. It sets the length of the progress timer and how long each ping
     * thread sleeps before reading its results.
     */
    private long nTotalWaitTimeMsec;
    private float fWaitBetweenPingsSec;
    /**
     * Parsed with Long.parseLong, so timeout_sec must be a whole number. A value like 2.5 makes
     * initialize throw NumberFormatException.
     */
    private long fPingseriesTimeoutSec;

    private ArrayList<String> lsPingURLs = new ArrayList<>();
    /**
     * Summed by the ping threads. completeTest divides it by nSuccessfulURLs to get the average.
     */
    private float fTotalRoundtripMsec = 0;
    private int nSuccessfulURLs = 0;
    /**
     * onPostExecute checks it. verify ensures it is no larger than the number of URLs.
     */
    private int nMinSuccessfulURLs = 0;

    /**
     * Java serialization skips transient fields, and initializeTransientFields does not restore
     * them.
     */
    private transient ArrayList<Thread> pingThreads;
    private transient CheckPingStatus taskPing;
    private transient CountDownTimer progressBarTimer;
    /**
     * Tick length in milliseconds for the progress timer and the tick counts derived from it.
     */
    private long updateInterval = 100;
    /**
     * The Skip button, onCancelled and onPostExecute can all reach the dismiss path, so this flag
     * lets the popup close only once.
     */
    private boolean bPopupClosed = false;

    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }


    @Override
    public void initialize(Attributes atts) {
        nPacketCount = Integer.parseInt(XMLUtils.getAttribute(atts, "packet_count", "MobileLatencyTest"));
        nPacketSize = Integer.parseInt(XMLUtils.getAttribute(atts, "packet_size", "MobileLatencyTest"));

        fPingseriesTimeoutSec = Long.parseLong(XMLUtils.getAttribute(atts, "timeout_sec", "MobileLatencyTest"));

        nMinSuccessfulURLs = Integer.parseInt(XMLUtils.getAttribute(atts, "min_successful_ping_urls", "MobileLatencyTest"));

        fWaitBetweenPingsSec = Float.parseFloat(XMLUtils.getAttribute(atts, "wait_between_pings_sec", "MobileLatencyTest"));

        // Both factors are cast to long before multiplying. For example, packet_count 5 and
        // timeout_sec 3 give 5 * 3 * 1000 = 15000 ms.
        nTotalWaitTimeMsec = (long) nPacketCount * (long) fPingseriesTimeoutSec * 1000;
    }


    @Override
    public void onNestedXMLElementStarted(String localName, Attributes atts) {
        // Only url elements are collected. Duplicate values are kept and pinged once per entry.
        if (localName.equals("url")) {
            final String sURL = XMLUtils.getAttribute(atts, "value", "url");
            lsPingURLs.add(sURL);
        }
    }


    @Override
    public void onNestedXMLElementEnded(String localName) {
    }


    @Override
    public void verify() throws ConfigurationException {
        if (nPacketCount <= 0)
            throw new ConfigurationException("packet_count must be >0!");
        if (nPacketSize <= 0)
            throw new ConfigurationException("packet_size must be >0!");
        if (fPingseriesTimeoutSec <= 0)
            throw new ConfigurationException("timeout_sec must be >0!");

        // A minimum of 0 passes with any list, including an empty one.
        if (nMinSuccessfulURLs > lsPingURLs.size())
            throw new ConfigurationException("MobileLatencyTest requires more successful pings (" + nMinSuccessfulURLs + ") than" +
                    " there are specified URLs! (" + lsPingURLs.size() + ")");
    }

    @Override
    public void run() {
        // On this path neither the timer nor the task is created, so the cleanUp inside failTest
        // has nothing to cancel.
        if (!NetworkUtils.isMobileDataConnected()) {
            failTest(App.get().getString(R.string.MOBILE_LATENCY_NOCONNECTION));
        } else {
            progressBarTimer = new CountDownTimer(nTotalWaitTimeMsec, updateInterval){
                public void onTick(long millisUntilFinished) {
                    // taskPing is null before it is assigned and again after onCancelled, and
                    // ticks at those times are dropped.
                    if(taskPing != null) {
                        // Example: with 15000 ms total and 6000 ms left, this gives (15000 - 6000)
                        // / 100 = 90 ticks out of 150.
                        int numberOfTicks = (int) ((nTotalWaitTimeMsec - millisUntilFinished) / updateInterval);
                        int totalTicks = (int) (nTotalWaitTimeMsec / updateInterval);
                        taskPing.doPublishProgress(numberOfTicks, totalTicks);
                    }
                }

                public void onFinish() {
                    if(taskPing != null) {
                        // At the end the bar is set to 100 of 100, whatever the tick count was.
                        taskPing.doPublishProgress(100, 100);
                    }
                }
            }.start();

            taskPing = new CheckPingStatus();
            // doInBackground never reads the passed activity.
            taskPing.execute(DiagnosticsActivity.get());
        }
    }


    private void measureLatency(final String hostName, final Handler handler) throws Exception {
        final ArrayList<Long> pingresult = NetworkUtils.executeHttpRequestsSeries(nPacketCount, fWaitBetweenPingsSec, fPingseriesTimeoutSec, hostName, handler);
        try {
            // This series' own result list is read only after the whole nTotalWaitTimeMsec has
            // passed.
            Thread.sleep(nTotalWaitTimeMsec);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns without adding to the totals, so an
            // interrupted URL counts as neither a success nor an error.
            Thread.currentThread().interrupt();
            return;
        }

        // The loss percentage is only logged. The latency is what feeds the total.
        final float fPacketLossPercent = NetworkUtils.getLossPercentage(pingresult);
        final float fPacketLatency = NetworkUtils.getLatency(pingresult);

        Logger.info(TAG, "packetloss: " + fPacketLossPercent + "  latency: " + fPacketLatency);

        // Each URL that gets here adds its average once. An exception from the series skips both
        // lines and is caught in the ping thread. The URL threads add under one lock, so none of
        // their updates is lost.
        synchronized (this) {
            fTotalRoundtripMsec += fPacketLatency;
            nSuccessfulURLs += 1;
        }
    }


    private void completeTest() {
        cleanUp();

        // Compute average latency:
        final double dLatency = ((double) fTotalRoundtripMsec / this.nSuccessfulURLs);

        // Register result:
        final TestResult result = new TestResult();
        result.data = dLatency;
        test.onCompleted(result);
    }

    private void failTest(String sMessage) {
        cleanUp();
        test.onResultImpossible(sMessage);
    }

    private void skipTest() {
        cleanUp();
        test.onSkipped();
    }


    /**
     * Cancels the ping task and the progress timer and drops the list of ping threads.
     */
    private void cleanUp() {
        if (taskPing != null)
            taskPing.cancel(true);

        if (progressBarTimer != null) {
            progressBarTimer.cancel();
            progressBarTimer = null;
        }

        pingThreads = null;
    }


    @Override
    public void abort() {
        // The live threads are interrupted before cleanUp, because cleanUp sets pingThreads to
        // null.
        if (pingThreads != null) {
            for (Thread thread : pingThreads) {
                if (thread.isAlive()) {
                    thread.interrupt();
                }
            }
        }
        cleanUp();
    }


    @Override
    protected void initializeTransientFields() {
        // Nothing so far
    }


    private class CheckPingStatus extends AsyncTask<Context, Integer, Exception> {

        /**
         * Created in onPreExecute on the UI thread and handed to every ping thread.
         */
        private transient Handler handler;
        /**
         * Only the first exception is kept for onPostExecute. Later ones are only logged.
         */
        private Exception exceptionInThread;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            GUIUtils.showPopupProgress(DiagnosticsActivity.get(),
                    R.drawable.bg_popup_neutral,
                    0,
                    R.string.MOBILE_LATENCYLEVEL_CHECKING,
                    0,
                    R.string.SKIP,
                    R.drawable.button_neutral,
                    // Skip button:
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling first keeps onPostExecute from running, so the test is
                            // reported as skipped rather than completed.
                            taskPing.cancel(true);
                            if (!bPopupClosed) {
                                bPopupClosed = true;
                                GUIUtils.dismissPopup();
                                Logger.verb(TAG, "close popup onClick at Skip");
                            }
                            skipTest();
                        }
                    }
            );
            // A Handler built without arguments uses the current thread's Looper, which here is
            // the UI thread that runs onPreExecute.
            handler = new Handler();
        }


        @Override
        protected Exception doInBackground(Context... params) {
            // abort reads this list from the UI thread to interrupt the threads.
            pingThreads = new ArrayList<Thread>();

            for (String sURL : lsPingURLs) {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            measureLatency(sURL, handler);
                        } catch (Exception e) {
                            Logger.error("MobileLatencyTest", "Error: " + e.getMessage());
                            if (exceptionInThread == null) {
                                exceptionInThread = e;
                            }
                        }
                    }
                });
                pingThreads.add(thread);
                thread.start();
            }

            // Waits for every thread. An interrupted join is ignored and the loop goes on to the
            // next thread.
            final Iterator<Thread> it = pingThreads.iterator();
            while (it.hasNext()) {
                final Thread thread = it.next();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                }
            }
            // AsyncTask passes this to onPostExecute unless the task was cancelled.
            return exceptionInThread;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The first value is the ticks done and the second is the total ticks.
            GUIUtils.setProgressInPopup(values[0], values[1]);
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!bPopupClosed) {
                bPopupClosed = true;
                GUIUtils.dismissPopup();
                Logger.verb(TAG, "close popup onCancelled");
            }
            // Clearing this stops the timer callbacks from publishing further progress.
            taskPing = null;
        }


        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            if (!bPopupClosed) {
                bPopupClosed = true;
                GUIUtils.dismissPopup();
                Logger.verb(TAG, "close popup onPostExecute");
            }

            // Any thread exception fails the test, however many URLs succeeded. Example: 3 URLs, a
            // minimum of 2 and 1 success put $FAILED = 2 and $TOTAL = 3 in the message.
            if (e != null)
                failTest("Error: " + e.getMessage());
            else if (nSuccessfulURLs < nMinSuccessfulURLs) {
                String sMessage = App.get().getString(R.string.MOBILE_LATENCY_TOO_MANY_FAILED);
                sMessage = sMessage.replace("$FAILED", "" + (lsPingURLs.size() - nSuccessfulURLs))
                        .replace("$TOTAL", "" + lsPingURLs.size());
                failTest(sMessage);
            } else
                completeTest();
        }


        /**
         * publishProgress is protected in AsyncTask, so the timer, defined outside this class,
         * calls it through this method.
         */
        public void doPublishProgress(int numberOfTicks, int totalTicks) {
            publishProgress(numberOfTicks, totalTicks);
        }
    }
}

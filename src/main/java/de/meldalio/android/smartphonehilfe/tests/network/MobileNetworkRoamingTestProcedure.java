/*
 * Reports whether the phone is currently in a roaming network. run reads the state once through
 * SIMUtils and completes the test straight away with that boolean and a matching roaming or
 * home-network message. No configuration is read, and run finishes synchronously without listeners
 * or timers.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.network.SIMUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class MobileNetworkRoamingTestProcedure extends TestProcedure {

    private static final long serialVersionUID = -2030187853093132939L;

    /**
     * Last value read by run; it becomes the result data.
     */
    private boolean isNetworkRoaming;

    boolean bIsRoaming = false;

    @Override
    protected boolean isConfigurationObligatory() {
        // Returns false: this test needs no XML configuration.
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
        isNetworkRoaming = SIMUtils.isNetworkRoaming();

        // Both branches build the same kind of result; only the comment differs, the roaming text
        // for true and the home-network text for false.
        if (isNetworkRoaming) {
            TestResult result = new TestResult();

            result.data = isNetworkRoaming;
            result.comment = App.get().getString(R.string.MOBILE_INROAMINGNETWORK);

            test.onCompleted(result);
        } else {
            TestResult result = new TestResult();

            result.data = isNetworkRoaming;
            result.comment = App.get().getString(R.string.MOBILE_HOMENETWORK);

            test.onCompleted(result);
        }
    }

    @Override
    public void abort() {}

    @Override
    protected void initializeTransientFields() {}
}

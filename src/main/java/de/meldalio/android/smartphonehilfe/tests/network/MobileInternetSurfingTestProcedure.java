/*
 * Configures and launches the mobile-internet surfing test. The URL comes from the XML attribute
 * "url". run shows a question popup whose OK button opens MobileInternetSurfingActivity, which
 * reads sTestUrl and reports the outcome through this procedure's test. The hooks for nested XML
 * elements, verification, abort and transient fields do nothing.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class MobileInternetSurfingTestProcedure extends TestProcedure {

    private static final long serialVersionUID = -6151347522266133770L;
    /**
     * Request code passed with startActivityForResult for the surfing activity.
     */
    private static final int REQUEST_MOBILE_SURFING_TEST = 333;

    /**
     * Package-private so the activity in this package can read it; initialize replaces it with the
     * configured value.
     */
    String sTestUrl = "pass.provider.example";

    @Override
    public void run() {
        // The diagnostics activity both hosts the popup and starts the surfing activity.
        Activity gui = DiagnosticsActivity.get();

        GUIUtils.showPopupBtn1(gui, R.drawable.bg_popup_neutral, 0, R.string.TEST_MOBILE_INTERNET_SURFING_Q, 0,
            R.string.OK, R.drawable.button_neutral,
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Dismisses the popup first, then starts the surfing activity from the
                    // diagnostics activity.
                    GUIUtils.dismissPopup();
                    gui.startActivityForResult(new Intent(gui, MobileInternetSurfingActivity.class),
                        REQUEST_MOBILE_SURFING_TEST);
                }
            });
    }

    @Override
    protected boolean isConfigurationObligatory() {
        // Returns true: this test expects an XML configuration that supplies the url attribute.
        return true;
    }

    @Override
    public void initialize(final Attributes atts) {
        // String.valueOf turns whatever getAttribute returns into the URL string that the activity
        // later loads.
        sTestUrl = String.valueOf(XMLUtils.getAttribute(atts, "url", "TestMobileInternetSurfing"));
    }

    @Override
    protected void onNestedXMLElementStarted(final String localName, final Attributes atts) {}

    @Override
    protected void onNestedXMLElementEnded(final String localName) {}

    @Override
    protected void verify() throws ConfigurationException {}

    @Override
    public void abort() {}

    @Override
    protected void initializeTransientFields() {}
}

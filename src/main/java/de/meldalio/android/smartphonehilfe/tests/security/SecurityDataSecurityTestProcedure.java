/*
 * Reads "security_feature_data" configuration elements into APIFeatureInfo entries, runs a named
 * check on each and shows the results in the security info list. Calls must come in order:
 * initialize clears the list, then onNestedXMLElementStarted appends one entry per matching
 * element, and run checks each entry. Each entry's title, info and link texts come from string
 * resource names given as attributes, resolved against the app's package. Checks are methods of a
 * checks class that is loaded by name and called by reflection. After checking, run publishes the
 * list and this procedure through the diagnostics model and moves the controller to the list
 * state.
 */
package de.meldalio.android.smartphonehilfe.tests.security;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.control.StateShowingSecurityInfosList;
import de.meldalio.android.smartphonehilfe.engine.APIFeatureInfo;
import de.meldalio.android.smartphonehilfe.engine.APIFeatureInfo.Field;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsController;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class SecurityDataSecurityTestProcedure extends TestProcedure {
    private static final long serialVersionUID = -2595312878000641684L;
    /**
     * Holds the entries in configuration order. It is emptied by initialize, appended to during
     * parsing and walked by run.
     */
    private List<APIFeatureInfo> featuresToCheck = new ArrayList<APIFeatureInfo>();

    @Override
    protected boolean isConfigurationObligatory() {
        return true;
    }

    @Override
    public void initialize(Attributes atts) {
        // Clearing here stops a second parse from adding to the entries of an earlier
        // configuration.
        featuresToCheck.clear();
    }

    @Override
    public void onNestedXMLElementStarted(String localName, Attributes atts) {
        // Elements with any other name leave the list unchanged. Each text starts empty and keeps
        // that value wherever no resource is used.
        if (localName.equals("security_feature_data")) {
            String info = "";
            String infoOn = "";
            String infoOff = "";
            String linkText = "";
            String linkOffText = "";

            APIFeatureInfo data = new APIFeatureInfo(
                    atts, "security_feature_data");

            String toggleMethod = data.values[Field.TOGGLE_METHOD];
            String statusMethod = data.values[Field.METHOD];
            String infoTitleId = data.values[Field.INFO_TITLE];
            // getIdentifier returns 0 for an unknown name, and getString(0) throws, so a missing
            // title resource stops parsing of this element.
            int resId = App.get().getResources()
                    .getIdentifier(infoTitleId, "string",
                            App.get().getPackageName());
            String infoTitle = App.get().getResources().getString(resId);

            String infoId = data.values[Field.INFO_ON];
            resId = App.get().getResources()
                    .getIdentifier(infoId, "string", App.get().getPackageName());

            // A zero id means no on-text exists, so the entry uses one INFO text and leaves infoOn
            // and infoOff empty. With a non-zero id, both the on and off texts are read, so the
            // INFO_OFF name must resolve too.
            if (resId == 0) {
                infoId = data.values[Field.INFO];// Alternativ
                resId = App.get().getResources()
                        .getIdentifier(infoId, "string", App.get().getPackageName());
                info = App.get().getResources().getString(resId);
            } else {
                infoOn = App.get().getResources().getString(resId);// Ein
                String infoOffId = data.values[Field.INFO_OFF];
                resId = App.get().getResources()
                        .getIdentifier(infoOffId, "string", App.get().getPackageName());
                infoOff = App.get().getResources().getString(resId);// Aus
            }

            String infoLinkTextId = data.values[Field.LINK_TEXT];
            // The link text is taken only for a non-empty name whose resource exists, and only
            // while shouldAddMarketingLinks is true. Otherwise it stays empty.
            if (infoLinkTextId.length() > 0) {
                resId = App.get().getResources()
                        .getIdentifier(infoLinkTextId, "string", App.get().getPackageName());// Ein

                if (resId != 0 && shouldAddMarketingLinks()) {
                    linkText = App.get().getResources().getString(resId);// Ein
                }
            }

            String infoLinkOffTextId = data.values[Field.LINK_OFF_TEXT];
            if (infoLinkOffTextId.length() > 0) {
                resId = App.get().getResources()
                        .getIdentifier(infoLinkOffTextId, "string",
                                App.get().getPackageName());

                if (resId != 0 && shouldAddMarketingLinks()) {
                    linkOffText = App.get().getResources()
                            .getString(resId);
                }
            }


            // The status method is the METHOD attribute; checkFeatureForSecurity looks up the same
            // attribute to find the check.
            data.setInfoTitle(infoTitle);
            data.setInfo(info);
            data.setInfoOn(infoOn);
            data.setInfoOff(infoOff);
            data.setLinkText(linkText);
            data.setLinkOffText(linkOffText);
            data.setStatusMethod(statusMethod);
            data.setToggleMethod(toggleMethod);

            featuresToCheck.add(data);
        }
    }

    /**
     * With languageFlavour fixed at "hungary", only the first clause can be true. The result is
     * true exactly when the default locale string contains "hu": "hu_HU" gives true, "en_US" gives
     * false.
     */
    private boolean shouldAddMarketingLinks() {
        // Language flavour of this build
        String languageFlavour = "hungary";

        if (Locale.getDefault().toString().contains("hu") && languageFlavour.equals("hungary") ||
                Locale.getDefault().toString().contains("ro") && languageFlavour.equals("romania") ||
                Locale.getDefault().toString().contains("mk") && languageFlavour.equals("macedonia") ||
                Locale.getDefault().toString().contains("sk") && languageFlavour.equals("slovakia") ||
                languageFlavour.equals("normal")) {

            return true;
        }
        return false;
    }

    @Override
    public void onNestedXMLElementEnded(String localName) {

    }

    @Override
    public void verify() throws ConfigurationException {

    }

    @Override
    public void run() {
        // Each entry is checked in list order. The return value of checkFeatureForSecurity is not
        // kept, so the model receives the objects created during parsing.
        Iterator<APIFeatureInfo> itr = featuresToCheck.iterator();
        while (itr.hasNext()) {
            APIFeatureInfo feature = itr.next();
            checkFeatureForSecurity(feature);
        }
        // The list and this procedure are stored before switching state, so both are set when the
        // list state begins.
        DiagnosticsModel.get().setAPIFeaturesList(featuresToCheck);
        DiagnosticsModel.get().setCurrenSecurityTest(this);
        DiagnosticsController.get().switchToState(
                StateShowingSecurityInfosList.class);
    }

    @Override
    public void abort() {

    }

    @Override
    protected void initializeTransientFields() {

    }

    /**
     * Loads the checks class by name, creates it through its no-argument constructor and calls its
     * declared method named by the METHOD attribute with the entry. The result is cast to
     * APIFeatureInfo and returned.
     */
    private APIFeatureInfo checkFeatureForSecurity(APIFeatureInfo infoObject) {
        try {
            Class<?> checksClass = Class
                    .forName("de.meldalio.android.smartphonehilfe.utils.os.APIFeatureChecks");

            // Must return Object since we don't know what class it is.
            Object checks = checksClass.newInstance();
            // The explicit Class and Object arrays fill the varargs of getDeclaredMethod and
            // invoke, matching a method with exactly one APIFeatureInfo parameter.
            Method method = checksClass.getDeclaredMethod(infoObject.values[Field.METHOD],
                    new Class[]{APIFeatureInfo.class});
            infoObject = (APIFeatureInfo) method.invoke(checks,
                    new Object[]{infoObject});

        } catch (NoSuchMethodException e) {
            // Every reflection failure, including an unknown method name, is only printed. The
            // method then returns the entry it was given.
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return infoObject;
    }

    /**
     * Dismisses the popup, then builds a TestResult carrying bResult. The readable result and
     * comment are set only when bResult is true, and the result goes to the owning test's
     * onCompleted.
     */
    void completeTest(boolean bResult) {
        GUIUtils.dismissPopup();

        TestResult result = new TestResult();
        result.data = bResult;
        if (bResult) {
            result.readableResult = App.get().getString(
                    R.string.MOBILE_ENABLED_IN_SETTINGS);
            result.comment = App.get().getString(
                    R.string.MOBILE_ENABLED_IN_SETTINGS_LONG);
        }

        test.onCompleted(result);
    }
}

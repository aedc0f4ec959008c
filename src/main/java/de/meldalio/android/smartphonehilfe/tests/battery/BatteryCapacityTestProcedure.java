/*
 * Battery test procedure that reads the charge level and charging state through BatteryUtils. The
 * level goes into the result as data and into a comment, with a charging note appended while the
 * device is charging. The level is also kept in percentCharged, so the details screen can draw a
 * pie chart of charge left and used when App's bShowBatteryLoadPiechart flag is set.
 */
package de.meldalio.android.smartphonehilfe.tests.battery;

import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.battery.BatteryUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.PieChartUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class BatteryCapacityTestProcedure extends TestProcedure {
	private static final long serialVersionUID = -8546120965458845278L;
	
	boolean bIsCharging;
	private double percentCharged;


	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	public void initialize(Attributes atts) {
	}

	@Override
	protected void initializeTransientFields() {
	}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {
	}

	@Override
	protected void verify() throws ConfigurationException {
	}

	@Override
	public void abort() {
	}

	@Override
	public void run() {		
		// Called first, before readBatteryCapacity asks BatteryUtils for the level and charging
		// state.
		BatteryUtils.processforFetchingBatteryValues();
		readBatteryCapacity();
	}
	
	/***
	 * Reads current battery capacity level 
	 */
	void readBatteryCapacity()
	{
		int nBatteryChargeLevel = BatteryUtils.getBatteryChargelevel();//in percentage
		// Kept so getResultsDetailsView can draw the chart after the run has finished.
		percentCharged = nBatteryChargeLevel;
		bIsCharging = BatteryUtils.isMobileCharging();		
		completeTest(nBatteryChargeLevel);
	}
	
	/**
	 * Report result
	 * 
	 * @param nBatteryLevel
	 */
	void completeTest(int nBatteryLevel) 
	{		
		TestResult result = new TestResult();
		result.data = (double) nBatteryLevel;
		// "$LEVEL" is replaced by the percentage: a level of 73 puts "73" in the message.
		String sCommentMessage = App.get().getString(R.string.BATTERY_CAPACITY_MESSAGE).replace("$LEVEL", String.valueOf(nBatteryLevel));

		if (bIsCharging) {
			sCommentMessage += " " + App.get().getString(R.string.BATTERY_CHARGING);
		}							
		result.comment=sCommentMessage;
		
		test.onCompleted(result);
		GUIUtils.dismissPopup();
	}


	@Override
	protected View getResultsDetailsView(TestResultDetailsActivity testResultDetailsActivity) throws Exception {
		
		// Returning null means TestResultDetailsActivity adds no graph.
		if (App.get().bShowBatteryLoadPiechart){
			// Build Pie Chart
			String[] legend = {App.get().getString(R.string.BATTERY_CHARGE_LEFT), App.get().getString(R.string.BATTERY_CHARGE_USED)};
			// The two slices always add up to 100: a charge of 73 gives 73 left and 27 used.
			double[] values = {percentCharged, 100.0 - percentCharged};
			return PieChartUtils.buildTelekomPieChartView(legend, values, testResultDetailsActivity);
		}
		else
			return null;
	}
}

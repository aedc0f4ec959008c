/*
 * Checks whether internal storage has enough free space, measured both in bytes and as a
 * percentage of the total, and reports synchronously from run. Both thresholds come from the
 * required XML configuration, with 50 MB and 10 percent as field defaults. The computed percentage
 * is kept in a field so the details view can draw a free/used pie chart later.
 */
package de.meldalio.android.smartphonehilfe.tests.software;

import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.PieChartUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Formatting;
import de.meldalio.android.smartphonehilfe.utils.os.MemoryUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class InternalMemoryTestProcedure extends TestProcedure {

	/**
	 * Set by run and read by the details view, so it is 0 before the first run.
	 */
	private double percentMemoryFree;

	private double minFreeInternalMemoryMB = 50;
	private double minPercentInternalMemoryFree = 10;

	private static final long serialVersionUID = 471036054167922210L;

	@Override
	protected boolean isConfigurationObligatory() {
		// initialize parses both attributes with Double.valueOf, which throws
		// NumberFormatException on text that is not a number.
		return true;
	}

	@Override
	public void initialize(Attributes atts) {
		minFreeInternalMemoryMB = Double.valueOf(XMLUtils.getAttribute(atts,
				"min_free_internal_memory_megabytes", "TestInternalMemory"));
		minPercentInternalMemoryFree = Double.valueOf(XMLUtils.getAttribute(
				atts, "min_percent_internal_memory_free",
				"TestInternalMemory"));
	}
	
	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {
		// no child elements allowed
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {
		// no child elements allowed
	}
	@Override
	protected void verify() throws ConfigurationException{
		//nothing to verify
	}

	@Override
	public void run() {

		long nTotalMemory = MemoryUtils.getTotalInternalMemoryBytes();
		long nAvailableMemory = MemoryUtils.getAvailableInternalMemoryBytes();

		// E.g. 2 GB free of 16 GB gives 12.5; a total of 0 would give NaN or Infinity.
		percentMemoryFree = ((double) nAvailableMemory / (double) nTotalMemory) * 100.0;		
		String sPercentValue = Formatting.doubleToString(percentMemoryFree, 1);
		

		TestResult result = new TestResult();

		// The result data is a pass/fail Boolean rather than a measured number.
		result.data = isResultOk(nAvailableMemory, nTotalMemory,
				percentMemoryFree);
		result.comment = getResultComment(nAvailableMemory, nTotalMemory,
				sPercentValue);

		result.readableResult = App.get().getString(R.string.PERCENT_FREE)
				.replace("$VALUE", sPercentValue);

		test.onCompleted(result);
	}

	private Boolean isResultOk(long nAvailableMemory, long nTotalMemory,
			double percentInternalMemoryFree) {

		boolean bRes = true;

		// Megabytes to bytes with 1024 * 1024; e.g. 50 gives 52,428,800 bytes.
		long minFreeInternalMemoryBytes = (long) (minFreeInternalMemoryMB * 1024.0 * 1024.0);

		// Failing either limit fails the test; e.g. 40 MB free of 200 MB is 20 percent but still
		// below 50 MB.
		if (nAvailableMemory < minFreeInternalMemoryBytes
				|| percentInternalMemoryFree < minPercentInternalMemoryFree) {
			bRes = false;
		}
		return bRes;
	}

	private String getResultComment(long nAvailableMemory, long nTotalMemory,
			String sPercentValue) {

		String sTotalMemory = Formatting.printBytesReadably(nTotalMemory);
		String sAvailableMemory = Formatting
				.printBytesReadably(nAvailableMemory);

		String sLine = App.get()
				.getString(R.string.INTERNAL_MEMORY_PERCENT_FREE)
				.replace("$VALUE", sPercentValue);
		String sLineAvailOfTotal = App
				.get()
				.getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL)
				.replace("$VALUE_FREE", sAvailableMemory)
				.replace("$VALUE_TOTAL", sTotalMemory);

		// The percentage line and the free-of-total line are joined with a colon and a line break.
		return sLine + ":\n " + sLineAvailOfTotal;
	}

	@Override
	public void abort() {
		// Nothing runs in the background, so there is nothing to stop.
		return;
	}

	@Override
	protected void initializeTransientFields() {

	}
	
	@Override
	protected View getResultsDetailsView(TestResultDetailsActivity testResultDetailsActivity) throws Exception {

		String[] legend = {App.get().getString(R.string.MEMORY_FREE), App.get().getString(R.string.MEMORY_USED)};
		// Free and used shares add up to 100, as the pie chart needs.
		double[] values = {percentMemoryFree, 100 - percentMemoryFree};
		return PieChartUtils.buildTelekomPieChartView(legend, values, testResultDetailsActivity);
	}
}

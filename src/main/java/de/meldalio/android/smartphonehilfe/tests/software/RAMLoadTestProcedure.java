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

import java.text.DecimalFormat;

import org.xml.sax.Attributes;

/**
 * 
 * Tests the amount of free RAM on the device.
 * 
 */
public class RAMLoadTestProcedure extends TestProcedure
{
	private static final long serialVersionUID = 785125942836660723L;

	private double percentRAMFree;

	/**
	 * Initialize test procedure before using it
	 * 
	 * This test currently does not have any configuration parameters.
	 */
	@Override
	public void initialize(Attributes atts) {}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {}

	@Override
	protected void onNestedXMLElementEnded(String localName) {}

	@Override
	protected void verify() throws ConfigurationException {}

	@Override
	public void run()
	{
		try
		{
			// Any exception from the memory queries goes to onException instead of producing a
			// result.
			long nAvailableRAM = MemoryUtils.getAvailableRAMBytes();
			long nTotalRAM = MemoryUtils.getTotalRAMBytes();
			completeTest(nAvailableRAM, nTotalRAM);
		}
		catch(Exception ex)
		{
			// hand the exception to the test so it can finish properly
			test.onException(ex);
		}
	}

	@Override
	public void abort() {}

	@Override
	protected boolean isConfigurationObligatory() {return false;}

	/**
	 * Finish the test and inform the result to it's parent
	 */
	private void completeTest(long nAvailableRAM, long nTotalRAM)
	{
		// calculate the percentage of RAM usage for this test
		float fUsage = (float)(nTotalRAM - nAvailableRAM) / nTotalRAM;
		// Example: 1000 total and 250 available give a usage of 0.75 and 25.0 percent free. The
		// division is in float, so a total of zero gives NaN or infinity, not an exception.
		percentRAMFree = (1-fUsage) * 100.f;

		TestResult result = new TestResult();
		// data holds the free percentage as a number; this test applies no pass/fail threshold.
		result.data = percentRAMFree;

		// "#.#" keeps at most one decimal and drops a trailing zero (25.0 shows as "25", 33.33 as
		// "33.3"). The decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#.#");
		String sPercentValue = df.format(percentRAMFree);
		result.comment = getResultComment(nAvailableRAM, nTotalRAM, sPercentValue);
		result.readableResult = App.get().getString(R.string.PERCENT_FREE).replace("$VALUE", sPercentValue);

		test.onCompleted(result);
	}

	/**
	 * returns the detailed test comment for this test, telling
	 * about total memory size, available memory and free percentage
	 */
	private String getResultComment(long nAvailableMemory, long nTotalMemory, String sPercentValue)
	{
		String sTotalMemory = Formatting.printBytesReadably(nTotalMemory);
		String sAvailableMemory = Formatting.printBytesReadably(nAvailableMemory);

		// create comment as free percentage
		String sLine = App.get().getString(R.string.RAMLOAD_PERCENT_FREE).replace("$VALUE", sPercentValue);

		// create comment as memory available vs. total amount of memory
		String sLineAvailOfTotal = App.get().getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL)
				.replace("$VALUE_FREE", sAvailableMemory)
				.replace("$VALUE_TOTAL", sTotalMemory);

		// The headline and the bytes line are joined by a colon, a line break and one space.
		return sLine + ":\n " + sLineAvailOfTotal;
	}

	@Override
	protected void initializeTransientFields()
	{
	}

	@Override
	protected View getResultsDetailsView(TestResultDetailsActivity testResultDetailsActivity) throws Exception {

		String[] legend = {App.get().getString(R.string.MEMORY_FREE), App.get().getString(R.string.MEMORY_USED)};
		// The values follow the legend order (free, then used) and add up to 100. Before run()
		// completes, free is 0.0.
		double[] values = {percentRAMFree, 100.0 - percentRAMFree};

		return PieChartUtils.buildTelekomPieChartView(legend, values, testResultDetailsActivity);
	}
}

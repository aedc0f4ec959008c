package de.meldalio.android.smartphonehilfe.tests.software;

import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.PieChartUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Formatting;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.os.MemoryUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

/**
 * 
 * Tests the amount of free SD memory on the device.
 * 
 */
public class SDMemoryTestProcedure extends TestProcedure
{
	private static final long serialVersionUID = -7798810567214510803L;

	private double percentMemoryFree;

	//The default minimum threshold is 512MB
	private double minFreeSDMemoryMB = 512;

	//Less than 10 percent of free SD memory will be informed as a test anomaly
	private double minPercentSDMemoryFree = 10; //is a percent value

	/**
	 * Initialize test procedure before using it
	 * 
	 * XML attribute min_free_sd_memory_megabytes defines the
	 * necessary minimum of free memory on the SD-Card,
	 * min_percent_sd_memory_free the minimum free percentage,
	 * needed to pass the test.
	 *
	 */
	@Override
	public void initialize(Attributes atts)
	{
		// Both attributes are parsed as doubles and replace the field defaults. A non-numeric
		// value makes Double.valueOf throw NumberFormatException.
		minFreeSDMemoryMB = Double.valueOf(XMLUtils.getAttribute(atts, "min_free_sd_memory_megabytes", "TestSDMemory"));
		minPercentSDMemoryFree = Double.valueOf(XMLUtils.getAttribute(atts, "min_percent_sd_memory_free", "TestSDMemory"));
	}

	/**
	 * After opening an additional XML tag inside the test definition,
	 * e.g. "<tag></tag>" inside "<TestSDMemory>...</TestSDMemory>"
	 * 
	 * Nested XML tags are ignored by this test.
	 */
	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {}

	@Override
	protected void onNestedXMLElementEnded(String localName) {}

	@Override
	protected void verify() throws ConfigurationException {}

	@Override
	public void run()
	{
		// Without external storage there is no result, and percentMemoryFree keeps its previous
		// value.
		if(MemoryUtils.isExternalStorageAvailable())
		{
			long nTotalMemory = MemoryUtils.getTotalSDCardBytes();
			long nAvailableMemory = MemoryUtils.getAvailableSDCardBytes();

			// Example: 2 GB available of 8 GB total gives 25.0. A total of zero gives NaN or
			// infinity, because the division is in double.
			percentMemoryFree = (double)nAvailableMemory / nTotalMemory * 100;

			//Create the result to be sent to the user interface
			String sPercentValue = Formatting.doubleToString(percentMemoryFree, 1);
			TestResult result = new TestResult();
			// Unlike the RAM test, data here is a pass/fail Boolean, and the percentage only goes
			// into the text fields.
			result.data = isResultOk(nAvailableMemory, nTotalMemory, percentMemoryFree);
			result.comment = getResultComment(nAvailableMemory, nTotalMemory, sPercentValue);
			result.readableResult = App.get().getString(R.string.PERCENT_FREE).replace("$VALUE", sPercentValue);

			//Inform the parent test about the result
			test.onCompleted(result);
		}
		else
			test.onResultImpossible(App.get().getString(R.string.ERROR_NO_SD));
	}

	/**
	 * Verifies if the test result is 'ok', i.e. if there is enough memory
	 * in the SD card to make the test to be considered as passed.
	 */
	private Boolean isResultOk(long nAvailableMemory, long nTotalMemory, double percentSDMemoryFree)
	{
		boolean bRes = true;
		// Converts with 1024*1024, e.g. 512 MB becomes 536,870,912 bytes. The cast drops any
		// fraction of a byte.
		long minFreeSDMemoryBytes = (long) (minFreeSDMemoryMB * 1024 *1024);

		Logger.dbg("SDMemoryTest: ", "minFreeSDMemoryMB=" + minFreeSDMemoryMB + ", minPercentSDMemoryFree=" + minPercentSDMemoryFree);

		// The test passes only if both the absolute and the percentage threshold are met; falling
		// short of either one fails it.
		if((nAvailableMemory < minFreeSDMemoryBytes) || (percentSDMemoryFree < minPercentSDMemoryFree))
			bRes = false;

		return bRes;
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
		String sLine = App.get().getString(R.string.SD_MEMORY_PERCENT_FREE).replace("$VALUE", sPercentValue);

		// create comment as memory available vs. total amount of memory
		String sLineAvailOfTotal = App.get().getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL)
				.replace("$VALUE_FREE", sAvailableMemory)
				.replace("$VALUE_TOTAL", sTotalMemory);

		return sLine + ":\n " + sLineAvailOfTotal;
	}

	@Override
	public void abort() {}

	@Override
	protected boolean isConfigurationObligatory() {return true;}

	@Override
	protected void initializeTransientFields()
	{
	}

	@Override
	protected View getResultsDetailsView(TestResultDetailsActivity testResultDetailsActivity) throws Exception {

		String[] legend = {App.get().getString(R.string.MEMORY_FREE), App.get().getString(R.string.MEMORY_USED)};
		double[] values = {percentMemoryFree, 100.0 - percentMemoryFree};

		// Availability is checked again when the view is built, so if the card is missing at that
		// point no chart is shown, whatever run() found.
		return MemoryUtils.isExternalStorageAvailable()?
				PieChartUtils.buildTelekomPieChartView(legend, values, testResultDetailsActivity) : null;
	}
}

package de.meldalio.android.smartphonehilfe.tests.software;

import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

/**
 * 
 * Check if the android device is rooted
 * 
 */
public class RootedDeviceTestProcedure extends TestProcedure
{
	private static final long serialVersionUID = 168645708763331286L;

	/**
	 * Initialize test procedure before using it
	 * 
	 * So far this test does not have any configuration parameters.
	 */
	@Override
	public void initialize(Attributes atts) {}

	/**
	 * After opening an additional XML tag inside the test definition,
	 * e.g. "<tag></tag>" inside "<TestRootedDevice>...</TestRootedDevice>"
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
		// The check runs synchronously on the calling thread.
		boolean isRooted = OSUtils.isDeviceRooted();

		TestResult result = new TestResult();
		// true means the device was detected as rooted; this test stores only the flag and no
		// comment.
		result.data = Boolean.valueOf(isRooted);
		test.onCompleted(result);
	}

	@Override
	protected void initializeTransientFields()
	{
	}

	@Override
	public void abort() {}

	@Override
	protected boolean isConfigurationObligatory() {return false;}
}

/*
 * Checks whether a mobile data connection is up and, if not, waits up to a configurable timeout
 * for one to appear while a progress popup offers a skip button. run either completes at once with
 * true or calls waitForChange, which starts a CountDownTimer that polls NetworkUtils every 2000 ms
 * and shows the popup. The timer callbacks, skip and abort share bIsWaitingForMobileData and
 * waitTimer; clearing the flag through cancelTimer is what stops a later tick or onFinish from
 * reporting a second result.
 */
package de.meldalio.android.smartphonehilfe.tests.network;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class MobileDataConnectedTestProcedure extends TestProcedure {
	private static final long serialVersionUID = 223768498096716338L;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Configuration
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean bIsWaitingForMobileData;
	/**
	 * Used when no configuration is read; with the 2000 ms tick, 10000 ms gives about five
	 * connectivity checks.
	 */
	private long nTimeoutMsec = 10000;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Transient Fields
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	private transient CountDownTimer waitTimer;

	@Override
	protected void initializeTransientFields() {
		// waitTimer is already null
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Test Procedure Framework
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// XML Configuration
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void initialize(Attributes atts) {
		// Long.valueOf throws NumberFormatException for a non-numeric attribute, and a zero or
		// negative value parses but is then rejected by verify.
		nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(atts, "timeout_msec", "MobileDataConnected"));
	}

	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts) {
	}

	@Override
	public void onNestedXMLElementEnded(String localName) {
	}

	@Override
	public void verify() throws ConfigurationException {
		if (nTimeoutMsec <= 0)
			throw new ConfigurationException("'timeout_msec' in MobileDataEnabledTest must be >0!");
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// Generics
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void run() {
		boolean isDataConnected = NetworkUtils.isMobileDataConnected();

		if (isDataConnected)
			completeTest(true);
		else
			waitForChange(R.string.MOBILE_DATA_CONNECTION_ESTABLISHING_MESSAGE);
	}

	private void waitForChange(int nWaitingMsg) {
		// Set before the timer starts, because the tick and finish callbacks read it to decide
		// whether they may still report a result.
		bIsWaitingForMobileData = true;

		waitTimer = new CountDownTimer(nTimeoutMsec, 2000) {
			public void onTick(long millisUntilFinished) {
				// The flag check makes a tick that arrives after skip or abort a no-op;
				// onMobileDataConnected already clears the flag through cancelTimer, so the next
				// assignment only repeats that.
				if (NetworkUtils.isMobileDataConnected() && bIsWaitingForMobileData) {
					onMobileDataConnected();
					bIsWaitingForMobileData = false;
				}
			}

			public void onFinish() {
				// Fails only if no tick found a connection and the user neither skipped nor
				// aborted, since each of those clears the flag.
				if (bIsWaitingForMobileData)
					completeTest(false);
			}
		}.start();

		GUIUtils.showPopupIndeterminateProgress(DiagnosticsActivity.get(), R.drawable.bg_popup_neutral,
				R.string.PLEASE_WAIT, nWaitingMsg, 0, R.string.SKIP,
				R.drawable.button_neutral, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						skipTest();
					}
				});
	}

	private void onMobileDataConnected() {
		// Cancelling first stops the remaining ticks and the pending onFinish, so the failure
		// branch cannot run after this success.
		cancelTimer();
		Toast.makeText(DiagnosticsActivity.get(),
				App.get().getString(R.string.MOBILE_DATA_SUCCESS), Toast.LENGTH_SHORT).show();
		completeTest(true);
	}

	void cancelTimer() {
		if (waitTimer != null) {
			waitTimer.cancel();
			waitTimer = null;
		}
		bIsWaitingForMobileData = false;
	}

	void completeTest(boolean bResult) {
		GUIUtils.dismissPopup();

		TestResult result = new TestResult();
		result.data = bResult;
		test.onCompleted(result);
	}

	private void skipTest() {
		GUIUtils.dismissPopup();
		cancelTimer();
		test.onSkipped();
	}

	@Override
	public void abort() {
		// Stops polling and hides the popup without calling test, so an aborted run reports no
		// result.
		cancelTimer();
		GUIUtils.dismissPopup();
	}
}

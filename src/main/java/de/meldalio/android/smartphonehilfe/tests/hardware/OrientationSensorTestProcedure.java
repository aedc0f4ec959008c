/*
 * Checks whether the device lists an orientation sensor. If it does, the instructions are shown
 * and their Continue button starts the sensor activity for a result. Without such a sensor the
 * test ends as impossible at once. The verdict is not taken in onActivityResult, which only logs.
 * It is taken in doAfterActivityDestroyed, which reads the shared bRotationDetected flag that
 * runTest clears at the start of every run.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Test procedure that checks for an orientation sensor and launches OrientationSensorTestActivity.
 * It passes if bRotationDetected is set by the time that activity is gone, and asks the user
 * otherwise, unless the user skipped the test there.
 */
public class OrientationSensorTestProcedure extends TelekomTestProcedure {

	private static final long serialVersionUID = -5107573455795967828L;
	/**
	 * Passed with the launch in runTest and compared in onActivityResult to recognise the result
	 * of the sensor activity.
	 */
	private static final int REQUEST_CODE = 2003;

	/**
	 * Replaced by the orientation_timeout attribute in initialize; verify rejects zero or negative
	 * values.
	 */
	long nTimeoutMsec = 10000;
	boolean bRotationDetected = false;
	protected int imgIconId = R.drawable.test_orientation;

	private String TAG = "OrientationSensorTestProcedure";

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}

	@Override
	public void initialize(Attributes atts) {
		// A non-numeric attribute value makes Long.valueOf throw NumberFormatException; zero or
		// negative values pass here and are rejected later by verify.
		this.nTimeoutMsec = Long.valueOf(XMLUtils.getAttribute(atts,
				"orientation_timeout", "TestOrientation"));
	}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) {
	}

	@Override
	protected void onNestedXMLElementEnded(String localName) {
	}

	@Override
	protected void verify() throws ConfigurationException {
		if (this.nTimeoutMsec <= 0)
			throw new ConfigurationException("orientation_timeout must be >0!");
	}

	@Override
	protected void runTest() {
		// Cleared on each run so that a detection from an earlier run cannot pass this one.
		bRotationDetected = false;

		if (this.isOrientationSensorSupported()) {

			showInstructions(R.string.ORIENTATION_TEST_INSTRUCTIONS_MESSAGE,
					imgIconId, R.string.CONTINUE, new View.OnClickListener() {
						public void onClick(View v) {
							gui.startActivityForResult(new Intent(gui,
									OrientationSensorTestActivity.class),
									REQUEST_CODE);
						}
					});

		} else {
			this.onResultImpossible(App.get().getString(
					R.string.ORIENTATION_SENSOR_NOT_FOUND));
		}

	}

	@Override
	protected void skipTest() {
		test.onSkipped();
		cleanUp();
		gui.finish();
	}

	protected void resultImpossible() {
		test.onResultImpossible(App.get().getString(
				R.string.ORIENTATION_SETTING_ABSENT));
	}

	@Override
	protected void initializeTransientFields() {
		
		
	}

	/**
	 * Walks the whole sensor list and stops at the first sensor of the orientation type; an empty
	 * list yields false.
	 */
	private boolean isOrientationSensorSupported() {

		SensorManager sensorManager = (SensorManager) App.get()
				.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> listOfSensors = sensorManager.getSensorList(
				Sensor.TYPE_ALL);

		boolean isSupported = false;
		for (Sensor sensor : listOfSensors) {
			if (Sensor.TYPE_ORIENTATION == sensor.getType()) {
				isSupported = true;
				break;
			}
		}

		return isSupported;

	}

	@Override
	protected void onActivityResult(int requestCode, Intent data) {

		// Only logs; the pass or fail decision is left to doAfterActivityDestroyed.
		if (REQUEST_CODE == requestCode) {
			Logger.dbg(TAG, "onActivityResult");
		}

	}

	/**
	 * Decides the outcome once the sensor activity is gone. A detected rotation passes after a
	 * short delay; otherwise the user is asked whether it worked, with skip still possible.
	 */
	void doAfterActivityDestroyed() {
		if (this.bRotationDetected) {
			this.completeTestAfterMs(true, 200);
		} else {
			askUserFeedbackSkipOrBad(R.string.ORIENTATION_USER_FEEDBACK_INSTRUCTION, R.string.NO, R.string.YES);
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the main thread; completeTest then runs there after msDelay, which is 200 ms in
	 * the passing case.
	 */
	private void completeTestAfterMs(final boolean bRes, final long msDelay) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				completeTest(bRes);
			}
		}, msDelay);
	}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}
	
}

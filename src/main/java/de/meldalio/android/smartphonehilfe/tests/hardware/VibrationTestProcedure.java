/*
 * Vibrates the device for a configured time and then asks the user whether they felt it. Tapping
 * the instruction button disables that button, starts the vibration and queues the yes/no question
 * on a Handler to appear after the same duration, which is 2000 ms by default. cleanUp drops any
 * still-queued question and stops the vibrator. The Handler is transient, so
 * initializeTransientFields or the lazy null check in showFeebackQAfterDelay rebuilds it.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import org.xml.sax.Attributes;

public class VibrationTestProcedure extends TelekomTestProcedure {

	private transient Handler handler;
	/**
	 * Replaced by the vibration_duration_msec attribute; used both as the vibration length and as
	 * the delay before the question.
	 */
	private long nVibrationDurationMsec = 2000; //default value
	private static final long serialVersionUID = -5628033301652626090L;
	
	protected int imgIconId = R.drawable.test_vibration;

	@Override
	protected boolean isConfigurationObligatory() {
		return true;
	}
	
	@Override
	public void initialize(Attributes atts) {
		this.nVibrationDurationMsec = Long.valueOf(XMLUtils.getAttribute(atts,
				"vibration_duration_msec", "VibrationTest"));
	}

	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts) {
	}
	
	@Override
	public void onNestedXMLElementEnded(String localName) {		
	}
	
	@Override
	public void verify() throws ConfigurationException {
		if (this.nVibrationDurationMsec <= 0)
			throw new ConfigurationException("vibration_duration_msec must be > 0!");
	}

	@Override
	protected void runTest() {

		showInstructions(R.string.VIBRATION_CHECK_MESSAGE, imgIconId,
				R.string.VIBRATION_VIBRATE, new View.OnClickListener() {
					public void onClick(View v) {
						// Disabled so that repeated taps cannot start extra vibrations and queue
						// extra questions.
						gui.btnContinue.setEnabled(false);
						vibrate();
						showFeebackQAfterDelay();
					}
				});
		
	}
	
	private void vibrate() {
		Vibrator vibrator = (Vibrator) App.get().getSystemService(Context.VIBRATOR_SERVICE);

		AudioManager audioManager =(AudioManager) DiagnosticsActivity.get().getSystemService(Context.AUDIO_SERVICE);
		
		// Saves the ringer and notification vibrate settings, forces both on around the call to
		// vibrate, then writes the saved values back.
		int nPrevVibrationSettingRinger = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		int nPrevVibrationSettingNotification = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
		
		vibrator.vibrate(nVibrationDurationMsec);
		
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, nPrevVibrationSettingRinger);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, nPrevVibrationSettingNotification);
	}

	private void showFeebackQAfterDelay() {
		if (handler == null) {
			handler = new Handler();
		}

		// Posting with a delay equal to the vibration length makes the question appear once the
		// vibration has run its course.
		handler.postDelayed(new Runnable() {
			public void run() {
				askUserFeedbackGoodOrBad(R.string.VIBRATION_Q, R.string.YES,
						R.string.NO);
			}
		}, nVibrationDurationMsec);
	}

	@Override
	protected void cleanUp() {
		if (handler != null) {
			// A null token removes every pending callback on this handler, so a queued question
			// cannot appear after cleanup.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		Vibrator vibrator = (Vibrator) App.get().getSystemService(
				Context.VIBRATOR_SERVICE);
		vibrator.cancel();
	}

	@Override
	protected void initializeTransientFields()
	{
		handler = new Handler();
	}

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}

}

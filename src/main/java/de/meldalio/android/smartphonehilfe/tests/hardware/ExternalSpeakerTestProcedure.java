/*
 * Tests the loudspeaker by playing a bundled clip at 75% of the music stream's maximum volume and
 * asking the user after 4 seconds whether it was heard. A plugged-in wired headset first hides the
 * test screen and shows a popup again and again until the headset is removed or the test is
 * skipped. The music volume read before playback is restored in cleanUp, which also releases the
 * player and drops pending callbacks.
 */
package de.meldalio.android.smartphonehilfe.tests.hardware;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TelekomTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;

import org.xml.sax.Attributes;

public class ExternalSpeakerTestProcedure extends TelekomTestProcedure {	
	
	private static final long serialVersionUID = 623104464570978831L;
	/**
	 * The music-stream volume read before playback is kept here so that cleanUp can restore it;
	 * unlike the player and handler, it is not transient.
	 */
	private int nOriginalVolume;
	protected int imgIconId = R.drawable.test_loudspeaker;
	private transient MediaPlayer mediaPlayer;
	private transient Handler handler;

    @Override
    public void initialize(Attributes atts){	
    }

	@Override
	protected boolean isConfigurationObligatory(){
		return false;
	}
    
    @Override
    protected void onNestedXMLElementStarted(String localName, Attributes atts) {
    }

    @Override
	protected void onNestedXMLElementEnded(String localName){
    }    
	
    @Override
    protected void verify() throws ConfigurationException {
    }

	@Override
	protected void runTest() {
		
		AudioManager audioManager = (AudioManager) App.get().getSystemService(Context.AUDIO_SERVICE);
		// The volume is read here and again in playSoundFile, so restoreOriginalVolume has a value
		// even if playback never starts.
		nOriginalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(isHeadsetPluggedIn()) {
			// Everything is hidden so that only the headset popup can be used; showInstructions
			// makes these views visible again.
			gui.btnClose.setVisibility(View.INVISIBLE);
			gui.btnSkip.setVisibility(View.INVISIBLE);
			gui.btnContinue.setVisibility(View.INVISIBLE);
			gui.imgCentralIcon.setVisibility(View.INVISIBLE);
			gui.txtTestMessage.setVisibility(View.INVISIBLE);
			showRemoveHeadsetDialog();
		} else 
			showInstructions();
	}

	private void showInstructions() {
		gui.btnClose.setVisibility(View.VISIBLE);
		gui.btnSkip.setVisibility(View.VISIBLE);
		gui.btnContinue.setVisibility(View.VISIBLE);
		gui.imgCentralIcon.setVisibility(View.VISIBLE);
		gui.txtTestMessage.setVisibility(View.VISIBLE);
		showInstructions(R.string.EXTERNAL_SPEAKER_INSTRUCTIONS, imgIconId, R.string.EXTERNAL_SPEAKER_PLAY, new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				gui.btnContinue.setEnabled(false);
				playSoundAndAskFeedbackAfterDone();
			}
		});
	}

	private void showRemoveHeadsetDialog() {
		
		GUIUtils.showPopupBtn2(gui, R.drawable.bg_popup_neutral, 0, R.string.EXTERNAL_SPEAKER_UNPLUG_HEADSET, 0,
				R.string.SKIP, R.drawable.button_neutral, new View.OnClickListener() {
			public void onClick(View v) {
				GUIUtils.dismissPopup();
				skipTest();
			}
			}, R.string.CONTINUE, R.drawable.button_neutral, new View.OnClickListener() {
			public void onClick(View v) {
				// Each Continue tap checks again, and the dialog is shown anew while a headset is
				// still plugged in.
				if(isHeadsetPluggedIn()) showRemoveHeadsetDialog();
				else {
					GUIUtils.dismissPopup();
					showInstructions();
				}		
			}
			}, false);
	}

	private boolean isHeadsetPluggedIn() {
		AudioManager aMgr = (AudioManager) App.get().getSystemService(Context.AUDIO_SERVICE);
		return aMgr.isWiredHeadsetOn();
	}

	private void playSoundAndAskFeedbackAfterDone() {
		playSoundFile();
		// A null player means playSoundFile has already reported the test as impossible, so no
		// question is scheduled.
		if (mediaPlayer == null) return;
		
		// The handler is created lazily because cleanUp sets it to null.
		if (handler == null)  handler = new Handler();
		
		// Once the media player was created, the question always follows after 4 s, whatever the
		// clip length.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				askUserFeedbackGoodOrBad(R.string.EXTERNAL_SPEAKER_Q, R.string.YES, R.string.NO);
			}
		}, 4000);
	}
	
	public void playSoundFile(){

		AudioManager audioManager = (AudioManager) App.get().getSystemService(Context.AUDIO_SERVICE);
		
		nOriginalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);  
		// Example: a maximum of 15 gives (int)(15 * 0.75) = 11; the flags value 0 requests no
		// volume UI or sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.75), 0);
		mediaPlayer = MediaPlayer.create(App.get(), R.raw.test_sound_external_speaker);		

		if (mediaPlayer == null) {
			onResultImpossible(App.get().getString(R.string.EXTERNAL_SPEAKER_MEDIA_PLAYER_CREATION_FAILED));
		} else {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player is released as soon as the clip ends; cleanUpMediaPlayer checks
					// for null, so the later call from cleanUp does nothing.
					cleanUpMediaPlayer();
				}
			});
			mediaPlayer.start();
		}
	}
	
	@Override
	protected void cleanUp() {
		cleanUpMediaPlayer();
		restoreOriginalVolume();
		
	    if(handler != null){
	    	handler.removeCallbacksAndMessages(null);
	    	handler = null;
	    }
	}

	public void cleanUpMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Uses the application context of the diagnostics activity; cleanUp calls this after releasing
	 * the player.
	 */
	private void restoreOriginalVolume() {
		((AudioManager)DiagnosticsActivity.get().getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, nOriginalVolume, 0); 
	}
	
	@Override
	protected void initializeTransientFields() {
		// The handler is transient and is not serialized, so it is recreated here.
		handler = new Handler();
    }

	@Override
	public int getTestImgIconId() {
		return imgIconId;
	}

}

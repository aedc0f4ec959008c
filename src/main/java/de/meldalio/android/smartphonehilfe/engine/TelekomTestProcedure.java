package de.meldalio.android.smartphonehilfe.engine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.tests.hardware.CameraImageTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * General TestProcedure class for all Telekom tests
 * 
 */
public abstract class TelekomTestProcedure extends TestProcedure {
	private static final long serialVersionUID = -5992187427585147745L;
	
	private String TAG = "TelekomTestProcedure";
	
	/**
	 * reference to the associated gui containing the common testscreen
	 */
	protected transient TelekomTestProcedureActivity gui;
	
	/**
	 * resource id of the default symbol belonging to this test
	 */
	protected int imgIconId;
	
	/**
	 * flag indicating, whether the symbol representing this test may
	 * be reloaded by the testscreen
	 */
	boolean mayReloadTestIcon = true;

	/**
	 * symbol resource id for the test that was chosen by the test procedure
	 * (these may change over time so this currently chosen one is recorded here)
	 */
	int otherIconId = 0;
	
	/**
	 * set this to true if the result cannot be reliably determined
	 */
	public boolean isResultImpossible = false;
	
	/**
	 * text explaining why the test result is invalid; only displayed if isResultImpossible is true
	 */
	public String sWhyImpossible = null;
	
	/**
	 * resource id of the title that is shown in a popup window
	 */
	public int nPopupTitleId = R.string.ERROR_TEST_GENERIC_TITLE;
	
	/**
	 * resource id of the description that is shown in a popup window
	 */
	public int nPopupBodyId = R.string.ERROR_TEST_GENERIC_BODY;

	/**
	 * Subclasses should call this within their runTest()-method
	 * to prevent the testscreen from reloading the test specific icon
	 */
	protected void forbidToReloadIcon() {
		// The activity reads this flag in onResume; once it is false, the icon chosen by the test
		// is not overwritten when the screen returns. The repeat link sets it back to true.
		mayReloadTestIcon = false;
	}
	
	/**
	 * standard Test 
	 */
	@Override
	public final void run() {
		
		// deallocate memory to get ready for opening new activity
		System.gc(); 
		
		// call activity with our testmanager
		final Intent intent = new Intent(DiagnosticsActivity.get(), TelekomTestProcedureActivity.class);
		// The counter is raised before the activity starts so that its title reads "N/M"; the
		// third run() since the last reset shows 3. The activity resets it to 0 when it finds no
		// running procedure.
		TelekomTestProcedureActivity.currentTextIdx++;
		// The activity's onCreate picks up the running procedure, assigns gui and calls runTest(),
		// so gui is null until then and run() itself never calls runTest().
		DiagnosticsActivity.get().startActivity(intent);

		System.gc(); // get ready for opening new activity  

	}

	/**
	 * Cleans up at the end of a test
	 */
	@Override
	public void abort() {
		// This only releases resources. Unlike the completion paths below, it reports no result
		// and does not finish gui.
		cleanUp();
	}
	
	/**
	 * Indicate the successful ending of a test
	 * @param success whether the test was successful or not
	 */
	protected void completeTest(boolean success){
		TestResult result= new TestResult();
		result.data = success;
		// The result is reported first, then cleanUp() runs, then the screen closes. skipTest,
		// onResultImpossible and onException keep the same order, and all of them need gui to be
		// set.
		test.onCompleted(result);
		cleanUp();
		gui.finish();
	}

	/**
	 * Overwrite this if you need to perform some action when the test is finished
	 */
	protected void cleanUp() {
	    // may be overridden in order to 
		// perform some cleanup (like unregister location listeners ...) 
		// note the test is going to stop!
	}
	
	/**
	 * Indicate that the user does not want to perform the test
	 */
	protected void skipTest(){
		test.onSkipped();
		cleanUp();
		gui.finish();
	}
	
	/**
	 * Overwrite to process data from finished android activities (e.g. process photo-taking and stored photo id)
	 * @param requestCode requestCode which was send when this activity was started
	 * @param data result intent of the finished activity
	 */
	protected void onActivityResult(int requestCode, Intent data) {
		// overwrite this
	}
	
	/**
	 * Indicate that the severals conditions required 
	 * for a reliable result determination are not fulfilled;  
	 * @param whyNot textual reason why the result cannot be determined
	 */
	protected void onResultImpossible(String whyNot) {
		test.onResultImpossible(whyNot);
		cleanUp();
		gui.finish();
	}
	
	/**
	 * Indicates that an exception has occured during the test
	 * @param e the exception
	 */
	protected void onException(Exception e) {
		test.onException(e);
		cleanUp();
		gui.finish();
	}
	
	/**
	 * Displays instructions to the user and provides an action button
	 * @param nMessageResId resource id of the message to display
	 * @param nIconResId resource id of the icon to display in the middle
	 * @param nButtonLabelResId resource id of the label on the continue-button
	 * @param onClickListner listener which gets called by pressing the continue button
	 */
	protected final void showInstructions(
			int nMessageResId,
			int nIconResId,
			int nButtonLabelResId,
			OnClickListener onClickListner) {
		gui.txtTestMessage.setVisibility(View.VISIBLE);
		// The message goes to txtTestCounter, the top description view, not to txtTestMessage.
		gui.txtTestCounter.setText(nMessageResId);
		if(gui.imgCentralIcon!=null)
			GFXUtils.setImageResourceSaveMem(gui.imgCentralIcon, nIconResId);
		
		final TextView txtCont = (TextView) gui.btnContinue
				.findViewById(R.id.relbottomtitle);
		txtCont.setText(nButtonLabelResId);
		gui.btnContinue.setVisibility(View.VISIBLE);
		gui.btnContinue.setEnabled(true);
		gui.btnContinue.setOnClickListener(onClickListner);
		
		gui.displayCommonTestData();
	}
	
	/**
	 * Displays instruction to the user without an action button, removes existing one
	 * @param nMessageResId - String to show the user and tell what to do before continueing
	 * @param nIconResId resource id of the icon to display in the middle
	 */
	protected final void showInstructionsWithoutActionButton(
			int nMessageResId,
			int nIconResId) {
		
		GFXUtils.setImageResourceSaveMem(gui.imgCentralIcon, nIconResId);
		// Continue must be hidden before initCommonButtons(), which shows the skip button's shadow
		// only when continue is not visible.
		gui.btnContinue.setVisibility(View.GONE);

		gui.displayCommonTestData();
		gui.initCommonButtons();
		gui.txtTestCounter.setText(nMessageResId);
	}

	/**
	 *  Asks the user to state if something was good or bad
	 * @param nMessageResId resource id of the message text
	 * @param nGoodAnswerResId resource id of the text that should be displayed on the "good" button
	 * @param nBadAnswerResId resource id of the text that should be displayed on the "bad" button
	 */
	protected final void askUserFeedbackGoodOrBad(
			int nMessageResId,
			int nGoodAnswerResId,
			int nBadAnswerResId) {
		askUserFeedback(nMessageResId, nBadAnswerResId, 
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						completeTest(false);
					}
				},
				nGoodAnswerResId,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.verb(TAG, "completeTest(true), askUserFeedbackGoodOrBad - yes");
						completeTest(true);
					}
				});
	}
	
	
	/**
	 * Ask user if result is as expected or if he wants to skip testing
	 * @param nMessageResId resource id of the message text
	 * @param nSkipAnswerResId resource id of the text which should be displayed on the "skipTest" button
	 * @param nBadAnswerResId resource id of the text which should be displayed on the "bad" button
	 */
	protected final void askUserFeedbackSkipOrBad(int nMessageResId, int nSkipAnswerResId, int nBadAnswerResId) {
		askUserFeedback(nMessageResId, nBadAnswerResId, 
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						completeTest(false);
					}
				},
				nSkipAnswerResId, 
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						skipTest();
					}
				});
		
	}

	/**
	 * Ask user a question and respond with two listeners
	 * @param nMessageResId resource id of the message text
	 * @param nLeftAnswerResId resource id of the text which should be displayed on the left button
	 * @param onClickLeft Onclicklistener which should be added to the left button
	 * @param nRightAnswerResId resource id of the text which should be displayed on the right button
	 * @param onClickRight Onclicklistener which should be added to the right button
	 */
	private final void askUserFeedback(
			int nMessageResId,
			int nLeftAnswerResId,
			OnClickListener onClickLeft,
			int nRightAnswerResId,
			OnClickListener onClickRight) {
		Logger.verb(TAG, "set question mark icon");
		if(gui.imgCentralIcon!=null)
			GFXUtils.setImageResourceSaveMem(gui.imgCentralIcon, 
					getTestImgIconId());
		gui.txtTestMessage.setVisibility(View.VISIBLE);
		gui.txtTestCounter.setText(nMessageResId);

		// in case of camera test, set back the default icon
		ImageView imgCam = (ImageView) gui.findViewById(R.id.img_camera_preview);
		// When the camera preview is showing, the central icon is left as it is.
		if(imgCam.getVisibility() != View.VISIBLE) {
			if(gui.imgCentralIcon!=null)
				gui.imgCentralIcon.setVisibility(View.VISIBLE);
		}

		
		final TextView txtSkip = (TextView) gui.btnSkip
				.findViewById(R.id.relbottomtitle);
		// The left answer labels btnSkip and the right answer labels btnContinue.
		txtSkip.setText(nLeftAnswerResId);
		((ImageView) gui.btnSkip.findViewById(R.id.relbottomicon))
				.setImageResource(R.drawable.status_problem_white);
		
		if(gui.btnContinue.getVisibility() == View.VISIBLE) {
			//if Continue Button is dispalye the shadow from the Skip Button left bottom needs to 
			//be removed
			gui.btnSkip.findViewById(R.id.relbottomshadow)
			.setVisibility(View.INVISIBLE);
		}
		else {
			gui.btnSkip.findViewById(R.id.relbottomshadow)
			.setVisibility(View.VISIBLE);
		}
		
		final TextView txtCont = (TextView) gui.btnContinue
				.findViewById(R.id.relbottomtitle);
		txtCont.setText(nRightAnswerResId);
		((ImageView) gui.btnContinue.findViewById(R.id.relbottomicon))
				.setImageResource(R.drawable.status_ok_white);

		gui.btnContinue.setBackgroundResource(R.drawable.selector_bottom_button_green);
		gui.btnSkip.setBackgroundResource(R.drawable.selector_bottom_button_grey);

		// The left listener goes to the header close button and to btnSkip, which shows the left
		// answer; btnContinue shows the right answer and gets the right listener.
		gui.btnClose.setOnClickListener(onClickLeft);
		gui.btnSkip.setOnClickListener(onClickLeft);
		gui.btnContinue.setOnClickListener(onClickRight);
		gui.btnContinue.setVisibility(View.VISIBLE);
		gui.btnContinue.setEnabled(true);

		final TextView txtRepeat = (TextView) gui.findViewById(R.id.test_repeat);
		txtRepeat.setVisibility(View.VISIBLE);
		// OR keeps the existing paint flags and only adds underlining.
		txtRepeat.setPaintFlags(txtRepeat.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG); // enable underline

		txtRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting both fields lets getCurrentImgIconId() fall back to the default icon
				// and lets onResume reload it, as on a fresh start.
				TelekomTestProcedure.this.otherIconId = 0;
				TelekomTestProcedure.this.mayReloadTestIcon = true;
				// The previous photo is recycled and hidden before the test runs again.
				hidePhotoFromCameraTest();
				TelekomTestProcedure.this.runTest();
				// This runs after runTest(), so its defaults (continue label and icon, skip
				// listener, hidden repeat link) replace any that runTest() set.
				gui.initCommonButtons();
				if (gui.imgCentralIcon != null) {
					gui.imgCentralIcon.setVisibility(View.VISIBLE);
				}
			}
		});
		
		App.get().initialiseTopMenu(gui);
	}

	/**
	 * Camera handling for properly taking and displaying the camera picture
	 */
	private void hidePhotoFromCameraTest()
	{
		// Only the camera test leaves a photo in the preview; for other tests this does nothing.
		if (gui.getTestProcedure() instanceof CameraImageTestProcedure)
		{
			Logger.verb(TAG, "CameraImageTestProcedure currently running");
			gui.findViewById(R.id.layout_img_test_central_icon)
					.setVisibility(View.VISIBLE);
			final ImageView imgCam = (ImageView) gui
					.findViewById(R.id.img_camera_preview);
			// The bitmap is recycled while still attached, and the view is hidden right after so
			// it is not drawn again; drawing a recycled bitmap throws.
			tryToRecycleBitmap(imgCam);
			imgCam.setVisibility(View.GONE);
		}
	}

	/**
	 * try to recycle bitmap
	 * @param imgCam ImageView containing the bitmap which should be recycled 
	 */
	private void tryToRecycleBitmap(ImageView imgCam) {
		// A missing view or a drawable without a bitmap ends in an exception that is only logged,
		// so the caller carries on.
		try {
			Drawable drawable = imgCam.getDrawable();
			if(drawable instanceof BitmapDrawable) { 
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
                bitmap.recycle();
                System.gc();
                Logger.verb(TAG, "recycled bitmap");
			}
		}
		catch(Exception e){
			Logger.error(TAG, "Error recycling CameraImg bitmap", e);
		}
	}

	/**
	 * If the underlying test needs to know if a key is pressed, this method can be overwritten.
	 * @param keyCode integer identifying the key
	 * @return return true if your actvity handled the key, else return false
	 */
	protected boolean onKeyDown(int keyCode) {
		// Returning false lets the activity pass the key on to its default handling.
		return false; // return false for the parent to handle it
	}

	/**
	 * Returns the resouce id of the currently used symbol representing this test
	 * @return resource id denoting symbol
	 */
	public int getCurrentImgIconId() {
		// 0 means the test chose no icon, so 0 can never act as an override. With otherIconId 0,
		// the default from getTestImgIconId() is returned.
		final int ans = (this.otherIconId==0) ? getTestImgIconId() : this.otherIconId;
		Logger.verb(TAG,  "getCurrentImgIconId =  " + ans);
		return ans;
	}

	
    /**
     * Tries to create a bitmap of the given size (width and height)
     * and returns it, or null if memory is low 
     * (records error state in that case)
     * @param bmpCover ignored
     * @param width image width
     * @param height image height
     * @param config Bitmap-Config
     * @return new Bitmap with specified dimensions or null of memory is low
     */
	public Bitmap tryToCreateBitmap(final Bitmap bmpCover, final int width, final int height, Bitmap.Config config) {
		Bitmap result = null;
		
		 try {
			
			// createBitmap throws IllegalArgumentException for a width or height of 0 or less;
			// that lands in the generic branch below.
			result = Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			Logger.error(TAG, "failed to create Bitmap, out of Memory", e);

			// The popup ids stay set to these values after any later successful call, since
			// nothing here resets them.
			nPopupTitleId = R.string.ERROR_TEST_OUT_OF_MEMORY_TITLE;
			nPopupBodyId =  R.string.ERROR_TEST_OUT_OF_MEMORY_BODY;
			
			result = null;
		} catch (Throwable e) {
			Logger.error(TAG, "failed to create Bitmap, some error occured", e);

			nPopupTitleId = R.string.ERROR_TEST_GENERIC_TITLE;
			nPopupBodyId =  R.string.ERROR_TEST_GENERIC_BODY;
			
			result = null;
		}
		return result;
	}

	/**
	 * subclasses have to implement this
	 * @return resource id of the symbol representing this test
	 */
	public abstract int getTestImgIconId();

	/**
	 * subclasses have to implement this
	 */
	protected abstract void runTest();
}

package de.meldalio.android.smartphonehilfe.engine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.gfx.GFXUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * A central activity that is shown when running a TestProcedure.<br>
 * Test results are displayed asynchronously!
 * 
 */
public final class TelekomTestProcedureActivity extends TestProcedureActivity {
	private String TAG = "TelekomTestProcedureActivity";

	/** ref to the executed procedure */
	private TelekomTestProcedure telekomTestProcedure;

	/** top title displaying test name */
	public TextView txtTopBigTitle;

	/** symbol image of the test */
	public ImageView imgTestSymbol;

	/** current text of X test in Y bottom text */
	public TextView txtTestTitle;

	/** currenttest counter */
	public static int currentTextIdx = 0;

	/** test counter text to display */
	TextView txtTestCounter;

	/** status output text */
	public TextView txtTestMessage;

	/**	icon image view in the centre below the status output */
	public ImageView imgCentralIcon;

	/** close button in the header */
	public LinearLayout btnClose;

	/** blurred button for skip the currently running test */
	public RelativeLayout btnSkip;

	/** clear button for continueing and starting the next test */
	public RelativeLayout btnContinue;

	/** true until the first onResume after creation */
	boolean justCreated = true;

	/**
	 * Called when the activity is first created or returned to without reusable instance 
	 * @param savedInstanceState saved state, if any
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The procedure's run() sets this before starting the activity. It is null when the
		// activity is created with no test running.
		this.telekomTestProcedure = (TelekomTestProcedure) Test.getCurrentlyRunningTestProcedure();
		
		
		if (this.telekomTestProcedure == null){
			// there is no valid test running as of now, so close
			finish();
			// Numbering restarts so the next run() counts from 1.
			currentTextIdx = 0;
			// Returning before setContentView leaves every view field null; onStop checks
			// imgCentralIcon for that reason.
			return;
		}
		
		// set main layout
		setContentView(R.layout.telekom_test_screen);

		// prepare all GUI elements
		initGUI();
		
		// set ref to activity in telekom test
		this.telekomTestProcedure.gui = this;


		// finally really run the test
		this.telekomTestProcedure.runTest();
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		// The first resume follows onCreate, whose runTest() already set the icon, so only later
		// resumes reload it.
		if(!justCreated) {
    		if (telekomTestProcedure.mayReloadTestIcon) {
    	    	Logger.verb(TAG, "reloading gui icon");
    	        // The runnable reads the icon id when it runs, 100 ms later, not when it is
    	        // posted.
    	        new Handler().postDelayed(new Runnable(){
    				@Override
    				public void run() {
    					int imgIconId = telekomTestProcedure.getCurrentImgIconId();
    					imgCentralIcon.setImageResource(imgIconId);
    					GFXUtils.setImageResourceSaveMem(imgCentralIcon,
    							telekomTestProcedure.getCurrentImgIconId());
    				}
    	        }, 100);

    		}
		} else 
			justCreated = false;
	}
	
	@Override
	public void onStop() {
		Logger.verb(TAG, "onStop");
		// This is null when onCreate returned early.
		if(imgCentralIcon!=null){
			Drawable drawable = imgCentralIcon
					.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					Logger.verb(TAG,
							"recycled bitmap onStop");

				}
			}
		}
		super.onStop();
		
	}

	/**
	 * initialise GUI elements of the telekom test activity
	 */
	private void initGUI (){
		this.btnClose = (LinearLayout) findViewById(R.id.header_btn_back);
		this.btnContinue = (RelativeLayout) findViewById(R.id.btn_continue);
		this.btnSkip = (RelativeLayout)findViewById(R.id.btn_skip);
		this.btnSkip.setBackgroundResource(R.drawable.selector_bottom_button_grey);
		
		this.txtTopBigTitle = (TextView) findViewById(R.id.reltoptitle);
		// Both title fields point to the same view, so in displayCommonTestData the second setText
		// wins and the counter text replaces the plain title.
		this.txtTestTitle = (TextView) findViewById(R.id.reltoptitle);
		this.txtTestTitle.setTypeface(App.fontCommon, Typeface.BOLD);
		this.txtTestCounter = (TextView) findViewById(R.id.reltopdesc);
		this.txtTestMessage = (TextView) findViewById(R.id.test_central_text);
		this.imgCentralIcon = (ImageView) findViewById(R.id.reltopicon);
		( (TextView) findViewById(R.id.header_txt_title) )
			.setText( DiagnosticsModel.get().getFirstSelectedGroup().getTitle() );
		
		App.get().initialiseTopMenu(this);

		// displays specific test data, like name and image
		displayCommonTestData();

		// (re)set up basic button functionality that is common to most of the tests
		initCommonButtons();
	}

	/**
	 * displays specific test data, like name of test and image
	 */
	void displayCommonTestData() {
		final Test test = this.telekomTestProcedure.test;
		final String title = test.getTitle();
		this.txtTopBigTitle.setText(title);
		// With currentTextIdx 3 and seven tests in the group, this reads TEST_TEXT followed by "
		// 3/7: " and the title.
		this.txtTestTitle.setText( getString(R.string.TEST_TEXT)+ " " + currentTextIdx + "/" + test.getTestGroup().getNumTests() + ": " + title);
	}
	
	/**
	 * Sets up basic test navigation functionality (like Exit and Skip buttons)<br/> 
	 * that is common to most of the tests. <br/>
	 * @see TelekomTestProcedure#showInstructions(int, int, int, OnClickListener)
	 */
	void initCommonButtons() {
		// skip button
		((TextView) (this.btnSkip.findViewById(R.id.relbottomtitle))).setText(R.string.SKIP_TESTS);
		
		this.btnContinue.setBackgroundResource(R.drawable.selector_bottom_button_magenta);
		
		// skip button click handling
		this.btnSkip.setOnClickListener(new OnClickListener() {
			//using this and checking if button clicked long enough can prevent crash bug
			//when clicking button exactly while test already going to end because test finished first
			boolean canClick = true;
			
			@Override
			public void onClick(final View v) {
				
				// canClick belongs to this listener instance, so each initCommonButtons() call
				// allows one skip again. Later clicks on the same listener are ignored.
				if (this.canClick) {
					Logger.dbg("skipTest", "called");
					btnSkip.setEnabled(false);
					btnSkip.setClickable(false);
					TelekomTestProcedureActivity.this.telekomTestProcedure.skipTest();
				}
				this.canClick = false;
			}
		});
		
		((ImageView) (this.btnSkip.findViewById(R.id.relbottomicon))).setImageResource(R.drawable.skip);
				
		((ImageView) (this.btnContinue.findViewById(R.id.relbottomicon))).setImageResource(R.drawable.arrow_highlighted);
		((TextView) (this.btnContinue.findViewById(R.id.relbottomtitle))).setText(R.string.CONTINUE);
		final TextView txtShadow = (TextView) this.btnSkip.findViewById(R.id.relbottomshadow);
		// Continue's visibility is read at call time; if a caller changes it afterwards, the
		// shadow keeps the state set here.
		if(this.btnContinue.getVisibility() == View.VISIBLE) {
			//if Continue Button is displayed the shadow from the Skip Button left bottom needs to 
			//be removed
			txtShadow.setVisibility(View.INVISIBLE);
		}
		else
			txtShadow.setVisibility(View.VISIBLE);
		
		( (ImageView)findViewById(R.id.header_back_img) ).setImageResource(R.drawable.close);
		findViewById(R.id.test_repeat).setVisibility(View.GONE);
		
		findViewById(R.id.header_btn_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				DiagnosticsActivity.get().showAbortDiagnosticsQ(TelekomTestProcedureActivity.this);
			}
		});
	}
	
	/**
	 * Called when an android activity has finished 
	 */
	@Override
	protected void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		// check result
		if (resultCode == RESULT_ABORT_DIAGNOSTICS) {
			// special result code, ignored
			return;
		}
		// call process method of subclass to interpret and handle results
		this.telekomTestProcedure.onActivityResult(requestCode, data);
		
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
		// The procedure sees each key first; the default handling runs only when it returns false.
		return this.telekomTestProcedure.onKeyDown(keyCode) || super.onKeyDown(keyCode, evt);
	}

	/**
	 * helper to get the test procedure belonging to this activity
	 * @return current procedure
	 */
	TelekomTestProcedure getTestProcedure() {
		// The procedure uses this to check whether the camera test is running.
		return telekomTestProcedure;
	}

}

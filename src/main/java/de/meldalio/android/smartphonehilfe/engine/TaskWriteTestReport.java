/*
 * Writes the current diagnostics results into a private HTML file as an AsyncTask while a progress
 * popup is shown, then shows the user a result popup. onPreExecute names the file and opens the
 * popup on the UI thread. doInBackground calls writeReport, which streams these parts through a
 * buffered writer: the head with inlined styles, the heading and date, a hardware table, an OS
 * table and one results table per run group. Between sections it pauses to animate the progress
 * bar via publishProgress. A failure deletes the partial file and hands the exception to
 * onPostExecute for an error popup; success shows a popup that either closes or opens the report
 * list, and OnCompletedListener is told when the flow ends.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.TestReportsListActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Formatting;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * NewApi lint checks are suppressed for the whole class; the version-dependent parts below are
 * guarded by explicit Build.VERSION.SDK_INT checks.
 */
@SuppressLint("NewApi")
public class TaskWriteTestReport extends AsyncTask<Activity, Integer, Exception> {

    private String TAG = "TelekomHilfe - TaskWriteReport";

    public static final String REPORT_FILE_PREFIX = "Report_";
    public static final String sHtmlStylesFile = "file:///android_res/raw/styles_for_test_report.htm";

    /**
     * Pause after each one-step progress update; with the 0..100 scale used by writeReportHTML
     * this adds at least about 100 × 20 ms = 2 s to every report, however fast the writing itself
     * is.
     */
    private long msWaitBetweenProgressbarUpdates = 20;
    /**
     * Last published progress value; reset by onPreExecute on the UI thread, then only ever
     * increased by publishProgressAndSleep on the background thread, so the bar never moves
     * backwards.
     */
    private int nProgressBarLastValue = 0;

    private OnCompletedListener onCompletedListener;
    private Activity context;
    /**
     * Set in onPreExecute and read on the background thread by writeReport and by the cleanup in
     * doInBackground; AsyncTask runs onPreExecute first, so it is set before either reads it.
     */
    String fileName;

    public TaskWriteTestReport(Activity context, OnCompletedListener onCompletedListener) {
        super();
        this.context = context;
        this.onCompletedListener = onCompletedListener;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // Prefix, current epoch milliseconds and the running title of the first selected group,
        // ending in .html; the timestamp keeps two reports of the same group apart unless they
        // start in the same millisecond.
        fileName = REPORT_FILE_PREFIX + System.currentTimeMillis() + "."
        		+ DiagnosticsModel.get().getFirstSelectedGroup().getTitleWhileRunning() + ".html";
        // Popup starts with zero progress values; onProgressUpdate fills them in as the background
        // work advances.
        GUIUtils.showPopupProgress(context, R.drawable.bg_popup_neutral, R.string.PLEASE_WAIT, R.string.REPORT_PROGRESS_MESSAGE, 0, 0, 0, null);
        nProgressBarLastValue = 0;
    }

    @Override
    protected Exception doInBackground(Activity... param) {
        // Returning the exception instead of throwing lets onPostExecute on the UI thread choose
        // the popup; null means the report was written.
        Exception e = null;
        try {
            writeReport();

        } catch (Exception e1) {
            e = e1;
            // A partly written report is not kept.
            context.deleteFile(fileName);
            Logger.error(TAG, "Error: ");
            if (e != null) {
                Logger.error(TAG, "--->: " + e.getMessage(), e);
            }
        }
        return e;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the current step and values[1] the maximum, in the order
        // publishProgressAndSleep passes them.
        GUIUtils.setProgressInPopup(values[0], values[1]);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute after a cancel, so the progress popup is closed and the
        // listener notified here.
        super.onCancelled();
        GUIUtils.dismissPopup();
        onCompletedListener.onCompleted();
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        GUIUtils.dismissPopup();
        if (e != null) {// error
        	Logger.error(TAG, Log.getStackTraceString(e));
            // The $ERROR placeholder in the localized message is replaced by the exception's
            // toString, a line break, then its message.
            GUIUtils.showPopupBtn1(context, R.drawable.bg_popup_bad, App.get().getString(R.string.ERROR),
                    App.get().getString(R.string.REPORT_CREATION_ERROR_MESAGE)
                            .replace("$ERROR", (e.toString() + "\n" + e.getMessage())),
                    R.drawable.status_problem, App.get().getString(R.string.CLOSE), R.drawable.button_neutral,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            GUIUtils.dismissPopup();
                            onCompletedListener.onCompleted();
                        }
                    });

        } else { // success
            // Two buttons: Close ends the flow through the listener, the history button opens the
            // report list via openTestReport.
            GUIUtils.showPopupBtn2(context, R.drawable.bg_popup_neutral, R.string.REPORT_SAVED_HEADER,
                    R.string.REPORT_SAVED_MESSAGE, R.drawable.status_ok, R.string.CLOSE, R.drawable.button_neutral,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            GUIUtils.dismissPopup();
                            onCompletedListener.onCompleted();
                            
                        }
                    }, R.string.TEST_HISTORY, R.drawable.button_neutral, new View.OnClickListener() {
                public void onClick(View v) {
                	openTestReport();
                }
            }, false);
        }
    }

    
    private void openTestReport()
    {
    	// Scheduled before the popup closes and the list activity starts; the Handler is bound to
    	// this UI thread, so the delayed work runs there after 200 ms.
    	changeButtonsAndTextDelayed(200);

    	Logger.dbg(TAG, "opening report");
    	
    	GUIUtils.dismissPopup();
    	// The list is started from the DiagnosticsActivity singleton rather than from context, so
    	// that activity instance must still exist.
    	DiagnosticsActivity gui = DiagnosticsActivity.get();
    	Intent intent = new Intent(gui, TestReportsListActivity.class);
    	gui.startActivity(intent);
    }

    private void changeButtonsAndTextDelayed(long ms)
    {
        new Handler().postDelayed(new Runnable() {
            public void run() {// run on UI thread
                // With bShowTestgroupStatusAfterWritingReport set the listener is not called on
                // this path; the caller's report buttons are changed instead.
                if(App.get().bShowTestgroupStatusAfterWritingReport)
                    changeButtonsAndText();
                else 
                	onCompletedListener.onCompleted();
            }

        }, ms);
    }
    
    private void changeButtonsAndText()
    {
    	// Expects both report buttons in the context activity's layout; the yes button is removed
    	// from layout (GONE) and the no button is relabelled CONTINUE.
    	context.findViewById(R.id.btn_writing_report_yes).setVisibility(View.GONE);
        ((Button)context.findViewById(R.id.btn_writing_report_no)).setText(R.string.CONTINUE);
    }
    
    private void writeReport() throws Exception {
        // MODE_PRIVATE stores the file in the app's internal files directory, overwriting any file
        // of the same name.
        OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        // OutputStreamWriter uses the platform default charset, UTF-8 on Android, which matches
        // the charset declared in the meta tag.
        OutputStreamWriter osw = new OutputStreamWriter(os);
        Writer wr = new BufferedWriter(osw);
        try {
            writeReportHTML(wr);
            wr.flush();
        } finally {
            // Closing in finally releases the file even when writing throws; the exception still
            // reaches doInBackground, which then deletes the file.
            wr.close();
        }
    }

    private void writeReportHTML(Writer osw) throws Exception {
        // Each checkpoint advances the bar one step at a time from its last value to the given
        // one, so sections get a share of the bar by the gap between checkpoints.
        publishProgressAndSleep(0, 100);
        writeHeaderAndStyles(osw);
        publishProgressAndSleep(5, 100);
        
        writeHeadingAndDate(osw);
        writeHardwareInfoHTML(osw);
        publishProgressAndSleep(15, 100);
        
        writeOSInfoHTML(osw);
        publishProgressAndSleep(25, 100);
        
        writeTestsResultsHTML(osw);
        publishProgressAndSleep(40, 100);
        
        // The 70 and 100 checkpoints write nothing and only finish the bar animation: 60 more
        // steps, about 1.2 s, before the closing tags.
        publishProgressAndSleep(70, 100);
        
        publishProgressAndSleep(100, 100);

        
        osw.append("\n<br><br><br>\n\t</body>\n</html>");  // end tag
    }

    private void publishProgressAndSleep(int nCurrent, int nMax)
    {
        // Step is one hundredth of nMax, at least 1; nMax 100 gives 1, while nMax 250 would give
        // 2, so going from 0 to 5 would publish 2, 4, 6 and overshoot by one.
        int nIncr = Math.max(1, nMax / 100);
        // A target at or below the last value, such as the first call with 0, publishes nothing.
        while (nProgressBarLastValue < nCurrent) {
            nProgressBarLastValue += nIncr;
            publishProgress(nProgressBarLastValue, nMax);

            try {
                Thread.sleep(msWaitBetweenProgressbarUpdates);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }        
    }
    
    private void writeHeaderAndStyles(Writer osw)throws Exception
    {
    	// Write header
    	osw.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 4.01//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">");
        osw.append("\n<html>");
        osw.append("\n\t<head>");
        osw.append("\n\t\t<meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">");
        // Page title is the localized diagnostics report title.
        osw.append("\n\t\t<title>").append(App.get().getString(R.string.REPORT_TITLE_DIAGNOSTICS)).append("</title>");
        //gets html styles from file
        writeHtmlStylesFromFile(osw);
        // end header
        osw.append("\n\t</head>");
        osw.append("\n\t<body lang=DE>");
        // Body content is wrapped in a div fixing font family and a 10 pt size.
        osw.append("\n\t<div style=\"font-family: Tele-GroteskNor, Helvetica, sans-serif;font-size:10.0pt\"> ");
    }

    private void writeHeadingAndDate(Writer osw)throws Exception
    {
        osw.append("\n\n<h1>");
        // GINGERBREAD_MR1 is API level 10; below it the heading is written without the top image
        // tag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        	osw.append(App.get().sTestReportImgTopTag);

        
        osw.append(App.get().getString(R.string.app_name));
        osw.append("\n<br>\n<span style='color:#A6A6A6'>");
        // Group title is shown in grey under the app name inside the same h1.
        osw.append(getTestGroupTitle() + "</span></h1>");
        
        osw.append("<br><br>\n\n");
        osw.append("<h2>" + App.get().getString(R.string.TEST_REPORT_DATE));
        osw.append( ": " + getTestDate() + "</h2>\n\n");
    }

    private String getTestDate() {
        Date date = new Date(System.currentTimeMillis());
        // Pattern gives day and month zero-padded to two digits and a four-digit year,
        // dot-separated, in the device's default time zone.
        Format format = new SimpleDateFormat("dd.MM.yyyy");
        return format.format(date).toString();
    }

    private void writeHtmlStylesFromFile(Writer osw) throws Exception 
    {
        osw.append(getHtmlStylesFromFile());
    }
    
    private String getHtmlStylesFromFile() throws Exception
    {
	    // Styles are read through DiagnosticsActivity's resources, so that activity must exist
	    // while the task runs; the text is inlined into the head.
	    InputStream inputStream = DiagnosticsActivity.get().getResources().openRawResource(R.raw.styles_for_test_report);
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	
	    // Bytes are copied one at a time until read returns -1 at end of stream.
	    int i = inputStream.read();
	    while(i != -1)
	    {
	        byteArrayOutputStream.write(i);
	        i = inputStream.read();
	    }
	    inputStream.close();
	    // toString decodes the collected bytes with the platform default charset.
	    return byteArrayOutputStream.toString();    	
    }
    
    private String getTestGroupTitle()  {
    	// Same title used for the file name in onPreExecute.
    	return DiagnosticsModel.get().getFirstSelectedGroup().getTitleWhileRunning();
    }
    
    private void writeTestsResultsHTML(Writer osw) throws Exception {
    	int nTestGroup;
    	int nTest;  
    	int nNumTestGroups;
    	int nNumTests;
    	TestGroup testGroup;
    	Test test;
    	// Both arrays are indexed by a test's integer evaluation and must keep the same eight
    	// entries in order: 0 not-run style with skipped text, 1 and 2 skipped, 3 impossible, 4
    	// ok, 5 warning, 6 problem, 7 configuration error. An evaluation outside 0..7 throws
    	// ArrayIndexOutOfBoundsException, aborting the report and deleting the file.
    	String[] asRowStart = {
    			ROW_NOT_RUN_NOT_SELECTED,
    			ROW_SKIPPED,
    			ROW_SKIPPED,
    			ROW_RESULT_IMPOSSIBLE,
    			ROW_OK,
    			ROW_WARNING,
    			ROW_PROBLEM,
    			ROW_CONFIG_ERROR,
    	};
    	String[] asTestResultStatus = {
    			App.get().getString(R.string.REPORT_TEST_SKIPPED),
    			App.get().getString(R.string.REPORT_TEST_SKIPPED),
    			App.get().getString(R.string.REPORT_TEST_SKIPPED),
    			App.get().getString(R.string.REPORT_TEST_RESULT_IMPOSSIBLE),
    			App.get().getString(R.string.REPORT_TEST_OK),
    			App.get().getString(R.string.REPORT_TEST_WARNING),
    			App.get().getString(R.string.REPORT_TEST_PROBLEM),
    			App.get().getString(R.string.REPORT_TEST_CONFIG_ERROR),
    	};
    	

    	DiagnosticsModel diagnosticsModel = DiagnosticsModel.get();
    	nNumTestGroups = diagnosticsModel.getNumTestGroups();
        
    	for (nTestGroup = 0; nTestGroup<nNumTestGroups; ++nTestGroup) {
    		testGroup = diagnosticsModel.getTestGroupByIndex(nTestGroup);
    		// Only groups whose overall evaluation differs from NOT_RUN_NOT_SELECTED get a
    		// section; if no group ran, the report has no results tables.
    		if(testGroup.getResultEvaluation() != TestResult.Evaluation.NOT_RUN_NOT_SELECTED) {  // Skip groups that were not run
	    		osw.append("\n<br><br><br>\n\t\t<h2>").append(App.get().getString(R.string.REPORT_TEST_RESULTS));
	    		osw.append(" " + testGroup.getTitle()).append("</h2>");
	    		
	    		// Five header columns follow: name, details, evaluation, recommendation,
	    		// optimisation; every test row below must also write exactly five cells.
	    		osw.append(TABLE_TAG); // Padding 10
	    		osw.append("<td><h3>").append(App.get().getString(R.string.REPORT_TEST_NAME)).append("</h3></td>");
	    		osw.append("<td><h3>").append(App.get().getString(R.string.REPORT_TEST_RESULTDETAILS)).append("</h3></td>");
	    		osw.append("<td><h3>").append(App.get().getString(R.string.REPORT_TEST_EVALUATION)).append("</h3></td>");	    		
	    		osw.append("<td><h3>").append(App.get().getString(R.string.REPORT_TEST_RECOMMENDATION)).append("</h3></td>");
	    	    osw.append("<td><h3>").append(App.get().getString(R.string.REPORT_TEST_OPTIMISATION)).append("</h3></td>");
	    	    osw.append("</tr>");
	    		int nResultEvaluation;
	   
	    		nNumTests = testGroup.getNumTests();
	    		
	    		for (nTest = 0; nTest<nNumTests;++nTest) {
	    			test = testGroup.getTestByIndex(nTest); 
	    			nResultEvaluation = test.getResultEvaluation();
	    			String sResultMessage = test.getResultMessage();
	    			if(sResultMessage == null)
	    				sResultMessage = " "; // Otherwise "null" would be written into the cell
	    			// CRLF and LF both become HTML breaks, e.g. a\r\nb becomes a<br />b; \r\n is
	    			// listed first so it matches as one break instead of leaving a stray \r.
	    			sResultMessage=sResultMessage.replaceAll("(\r\n"+ "|\n)", "<br />");
                    Logger.dbg(TAG, test.getTitle() + " nResultEvaluation = " + nResultEvaluation);	    			
	    			Logger.dbg(TAG, test.getTitle() + " sResultMessage = " + sResultMessage);

	    			// Row opener picks the CSS class for the evaluation and leaves the first cell
	    			// open for the title.
	    			osw.append(asRowStart[nResultEvaluation]).append(test.getTitle()).append("</td>");
	    			osw.append("<td>").append(sResultMessage).append("</td>");
	
	        	    osw.append("<td>").append(asTestResultStatus[nResultEvaluation]).append("</td>");
	        	    
	        	    Solution solution = test.getProposedSolution();
		    		// A test without a proposed solution still gets two empty cells so the row
		    		// keeps five columns.
		    		if (solution == null){
		        		osw.append("<td></td><td></td>"); 
		        	}  else if (solution.getSolutionResult() == Solution.SUCCESS) {
		        		osw.append(CELL_FIX_SUCCESS).append(solution.getDesription()).append("</td>");
		        		osw.append(CELL_FIX_SUCCESS).append(App.get().getString(R.string.REPORT_FIX_SUCCESS)).append("</td>");
		        		
		        	} else if (solution.getSolutionResult() == Solution.SKIPPED) {
		        		osw.append(CELL_FIX_SKIPPED).append(solution.getDesription()).append("</td>");
		        		osw.append(CELL_FIX_PARTIAL_SUCCESS).append(App.get().getString(R.string.REPORT_FIX_SKIPPED)).append("</td>");
		        		
		        	} else if (solution.getSolutionResult() == Solution.PARTIAL_SUCCESS) {
		        		osw.append(CELL_FIX_PARTIAL_SUCCESS).append(solution.getDesription()).append("</td>");
		        		osw.append(CELL_FIX_PARTIAL_SUCCESS).append(App.get().getString(R.string.REPORT_FIX_PARTIAL_SUCCESS)).append("</td>");
		        		
		        	}  else{
		        		osw.append(CELL_FIX_FAIL).append(solution.getDesription()).append("</td>");
		        		osw.append(CELL_FIX_FAIL).append(App.get().getString(R.string.REPORT_FIX_FAIL)).append("</td>");
		        	}
	        	    osw.append("</tr>");
	        	    

	    		}
	    		// Footer rows go inside the table, before its closing tag.
	    		writeTelekomLogoOnTheRightOfTable(osw);
	    		osw.append("\n\t\t</table>");
	    		
    		}
    	}
    }
    
    /**
     * Results tables use cellpadding 10; the NO_PADDING variant used by the hardware and OS tables
     * still pads by 5.
     */
    private static final String TABLE_TAG = "\n\t\t<table class=MsoNormalTable border=0 cellspacing=0 cellpadding=10 width=\"101%\" style='width:101.48%;border-collapse:collapse'>\n\n";
    private static final String TABLE_TAG_NO_PADDING = "\n\t\t<table class=MsoNormalTable border=0 cellspacing=0 cellpadding=5 width=\"101%\" style='width:101.48%;border-collapse:collapse'>\n\n";
    
    private void writeHardwareInfoHTML(Writer osw) throws Exception {
    	osw.append("\n<br><br>\n\t\t<h2>").append(App.get().getString(R.string.REPORT_HARDWARE_INFO)).append("</h2>");
    	osw.append(TABLE_TAG_NO_PADDING);
    	// getDeviceId needs the phone-state permission and can return null, e.g. without
    	// telephony; Writer.append writes a null value as the text null.
    	TelephonyManager tManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
    	osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_IMEI)); 
    	osw.append(TD2 ).append( tManager.getDeviceId()).append("</td></tr>");
    	
    	osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_MODEL)); 
    	osw.append(TD2).append( Build.MODEL).append("</td></tr>");
    	
    	osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_DEVICE_PRODUCT_NAME)); 
    	osw.append(TD2).append( Build.PRODUCT).append("</td></tr>");
    	
    	osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_MANUFACTURER)); 
    	osw.append(TD2).append( Build.MANUFACTURER).append("</td></tr>");
    	
    	
    	osw.append("\n\t\t</table>");
    }

    /**
     * Label and value cells each span 3 columns at 50% width; a row is ROW_NEUTRAL_HEADER, label,
     * TD2, value, then the closing cell and row tags.
     */
    private static final String ROW_NEUTRAL_HEADER = "\n\t\t\t<tr>\n<td width=\"50%\" colspan=3 valign=top style='width:50%'>";
    private static final String TD2 = "</td><td width=\"50%\" colspan=3 valign=top style='width:50%'>";
    private void writeOSInfoHTML(Writer osw) throws Exception {
    	osw.append("\n<br><br>\n\t\t<h2>").append(App.get().getString(R.string.REPORT_OS_INFO)).append("</h2>");
    	osw.append(TABLE_TAG_NO_PADDING);
    	
    	osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_OS_RELEASE)); 
    	osw.append(TD2).append( Build.VERSION.RELEASE).append("</td></tr>");
    	osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_OS_BUILD_DATE)); 
    	// Build.TIME holds the build time in epoch milliseconds; Formatting.convertTimeBuild turns
    	// it into the text shown.
    	osw.append(TD2).append(Formatting.convertTimeBuild(Build.TIME)).append("</td></tr>");
    	
    	// Build.BOOTLOADER exists from API level 8 (FROYO), so the row is left out on older
    	// devices.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    	{
    		osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_OS_BOOTLOADER_VERSION)); 
    		osw.append(TD2).append( Build.BOOTLOADER).append("</td></tr>");
    	}
    	osw.append(ROW_NEUTRAL_HEADER).append(App.get().getString(R.string.REPORT_OS_BRANDING)); 
    	osw.append(TD2).append( Build.BRAND).append("</td></tr>");
   
    	osw.append("\n\t\t</table>");
    }

    
    private void writeTelekomLogoOnTheRightOfTable(Writer osw) throws Exception
    {
         // Three five-cell rows with the ok class are added, with the image in the last cell of
         // the last row, putting it at the table's bottom right; below API level 10 only a debug
         // line is logged.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
        	 String imgTag = App.get().sTestReportImgBottomTag;
	         osw.append("<tr class=\"diagnostics_ok\"><td>  </td><td> </td><td>  </td><td></td><td>    </td></tr>");
	         osw.append("<tr class=\"diagnostics_ok\"><td>  </td><td> </td><td>  </td><td></td><td>    </td></tr>");
	         osw.append("<tr class=\"diagnostics_ok\"><td>  </td><td> </td><td>  </td><td></td><td>" + imgTag + "</td></tr>");
	     }else{
        	Logger.dbg(TAG, "Can't add image to footer, SDK < 10");
        }
   }

    /**
     * Called on the UI thread when the flow ends: on cancel, on Close in either popup, or after
     * opening the report list when bShowTestgroupStatusAfterWritingReport is false.
     */
    public interface OnCompletedListener {
        void onCompleted();
    }

    
    /**
     * Each opener ends inside an open first cell; writeTestsResultsHTML appends the test title and
     * closes it.
     */
    private static final String ROW_NOT_RUN_NOT_SELECTED = "\n\t\t\t<tr class=\"diagnostics_not_run_not_selected\"><td>";
    private static final String ROW_SKIPPED              = "\n\t\t\t<tr class=\"diagnostics_skipped\"><td>";
    private static final String ROW_RESULT_IMPOSSIBLE    = "\n\t\t\t<tr class=\"diagnostics_result_impossible\"><td>";
    private static final String ROW_OK                   = "\n\t\t\t<tr class=\"diagnostics_ok\"><td>";
    private static final String ROW_WARNING              = "\n\t\t\t<tr class=\"diagnostics_warning\"><td>";
    private static final String ROW_PROBLEM              = "\n\t\t\t<tr class=\"diagnostics_problem\"><td>";
    private static final String ROW_CONFIG_ERROR         = "\n\t\t\t<tr class=\"diagnostics_config_error\"><td>";
    
	/**
	 * Fix-outcome cell openers; only success has its own class, the other three share the problem
	 * class.
	 */
	private static final String CELL_FIX_SUCCESS         = "<td class=\"diagnostics_ok\">";
	private static final String CELL_FIX_SKIPPED         = "<td class=\"diagnostics_problem\">";
	private static final String CELL_FIX_PARTIAL_SUCCESS = "<td class=\"diagnostics_problem\">";
	private static final String CELL_FIX_FAIL         = "<td class=\"diagnostics_problem\">";
}

/*
 * Scans the device log dump for processes that hit a fatal exception and ranks the installed,
 * non-system apps that started those processes. run starts a background task that reads "logcat
 * -d" line by line, keeping activity manager process-start lines and the PIDs of fatal exception
 * lines. It then matches the two to count crashes per package in a TreeMap keyed by package name.
 * The map is filtered in a fixed order: uninstalled apps, this app itself, whitelisted packages
 * (when enabled), apps with no crashes and system apps are removed. On the main thread the report
 * and the highest crash count go to the test, or an error message if any step threw.
 */
package de.meldalio.android.smartphonehilfe.tests.software;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.gui.TestResultDetailsActivity;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;

/**
 * Uses LogCat to look for bad apps. A bad app is an app which throws fatal exceptions.
 */
public class AppsCrashesTestProcedure extends TestProcedure {
	
	private static final long serialVersionUID = 4170998447754670397L;
	/**
	 * Keyed by package name; each filter step swaps in a new TreeMap, so the map handed to the
	 * result holds only the entries that survived every filter.
	 */
	private Map<String, AppLogCatData> appsLogCatData = new TreeMap<String, AppLogCatData>();
	private String TAG = "SmartphoneHilfe / AppCrashesTest";
	
	/**
	 * Start lines are kept whole because a crash line for a PID can appear after its start line,
	 * so matching has to wait until the whole log has been read.
	 */
	private ArrayList<String> packNameLines = new ArrayList<String>();
	private ArrayList<String> fatalPackageNames = new ArrayList<String>();
	private ArrayList<Integer> pidsFatalException = new ArrayList<Integer>();
	/**
	 * Stored lowercased so the lookup in removeWhitelistedAppsFromList, which lowercases too,
	 * ignores case.
	 */
	private ArrayList<String> whitelistedPackageNames = new ArrayList<String>();	//default to exclude from testing
	
	/**
	 * With a step of 1 the progress is reported after every line.
	 */
	private int updateIntProgressBar = 1;
	private static final int ESTIMATED_LINES_IN_LOGCAT = 5000;
	
	private String sAppsReport;
	/**
	 * Not serialized with the procedure; it is null whenever no parse is running, being cleared in
	 * abort, onCancelled and onPostExecute.
	 */
	private transient TaskParseLogcat taskParseLogCat;

	@Override
	protected boolean isConfigurationObligatory() {
		return false;
	}

	@Override
	public void initialize(Attributes atts) {
		//no own attributes
	}
	
	@Override
	public void onNestedXMLElementStarted(String localName, Attributes atts) {
        /**
         * try whitelist exclusion first
         */
        if (localName.equals("white_list_app")){
            String sName = XMLUtils.getAttribute(atts, "package_name", "TestAppsCrashes");
            whitelistedPackageNames.add(sName.toLowerCase());
        } else {
            Logger.warn(TAG, "unknown nested tag: " + localName);
        }
	}

	@Override
	public void onNestedXMLElementEnded(String localName) {
		//nothing
	}

	@Override
	public void verify() throws ConfigurationException {
		//no fields to check
	}
	
	@Override
	public void run() {
		printWhiteListPackages();
		taskParseLogCat = new TaskParseLogcat();
		// The parsing runs off the main thread; the result comes back through onPostExecute.
		taskParseLogCat.execute(DiagnosticsActivity.get());
	}

	@Override
	public void abort() {
		if (taskParseLogCat != null) {
			// cancel(true) interrupts the worker thread, which parseLogCat notices before its next
			// line.
			taskParseLogCat.cancel(true);
			taskParseLogCat = null;
		}
	}
	
	@Override
	protected void initializeTransientFields() {
		//taskParseLogCat doesn't need to be re-initialized
	}
	
	private void parseLogCat(float startProgress, float endProgress) throws Exception {

		float deltaProgress = endProgress - startProgress;

		// "-d" dumps the current log buffer and exits, so readLine reaches the end of the stream
		// instead of waiting for new lines.
		Process process = Runtime.getRuntime().exec("logcat -d");
		BufferedReader bufferedReader = 
		new BufferedReader(new InputStreamReader(process.getInputStream()));
		
		String sLine;
		int nCounter = 0;
		
		while ((sLine = bufferedReader.readLine()) != null) {
			if (Thread.interrupted()){
				// Thread.interrupted cleared the flag, so it is set again before returning;
				// whatever was collected so far stays in the lists.
				Thread.currentThread().interrupt(); //restore the interrupt flag
				return;
			} else {
				// These activity manager lines name the package after "Start proc" and the new
				// process id after "pid=", which the second pass needs.
				if (sLine.contains("ActivityManager") && sLine.contains("Start proc") &&
					sLine.contains("pid=")) {
					packNameLines.add(sLine);
				}
				if (sLine.contains("FATAL EXCEPTION")){
	        int nPID = getPidFromLine(sLine);
	        // getPidFromLine gives -1 when no number can be read, so such lines are not counted.
	        if (nPID > 0){
	        	if(!pidsFatalException.contains(nPID)){
	        		pidsFatalException.add(nPID);
	        	}
	        }
				}
				
				nCounter++;
				if (nCounter % updateIntProgressBar == 0){
					float fProgress = (float)nCounter / ESTIMATED_LINES_IN_LOGCAT;
					fProgress = Math.min(1, fProgress);
					test.updateProgress(fProgress * deltaProgress + startProgress);
				}
        
			}
		}
		
		removeDuplicatesFromPids();
	}
	
	/**
	 * Copying through a HashSet leaves each PID once; the list order afterwards is the set's
	 * order, which isPidFatal does not rely on.
	 */
	private void removeDuplicatesFromPids() {
	  HashSet<Integer> uniquePids = new HashSet<Integer>();
	  uniquePids.addAll(pidsFatalException);
	  pidsFatalException.clear();
	  pidsFatalException.addAll(uniquePids);
	}
	
	/**
	 * prepare our intermediate data in this step
	 * @param startProgress
	 * @param endProgress
	 * @throws Exception 
	 */
	private void parsePackageNameLines(float startProgress, float endProgress) throws Exception {
		// Second pass: for each start line, the PID between "pid=" and "uid" is cut out, and if
		// that PID crashed, the word after "Start proc" is taken as the package name and one crash
		// is counted for it.
		float deltaProgress = endProgress - startProgress;
		int numLines = packNameLines.size();
		
		int nCounter = 0;
		
		for (String sLine : packNameLines){
		  String sPidKey = "pid=";
		  int pos1 = sLine.indexOf(sPidKey);
		  int startPos = pos1 + sPidKey.length();
		  int endPos = sLine.indexOf("uid", startPos); 
		  // endPos - 1 drops the separator before "uid"; e.g. "pid=1234 uid=10050" gives "1234".
		  // If "uid" is missing, substring throws and the whole task ends in onResultImpossible.
		  String sPid = sLine.substring(startPos, endPos - 1);
		  int nPidActManager = parsePidFromString(sPid);
		  
		  if (nPidActManager > 0){
		  	if (isPidFatal(nPidActManager)) {
			  	String start_proc = "Start proc";
			  	int offs1 = sLine.indexOf(start_proc);
			  	// The +1 skips the space after "Start proc" and the name ends at the next space;
			  	// e.g. "Start proc com.example.app:remote for service" gives
			  	// "com.example.app:remote".
			  	int startOffs = offs1 + start_proc.length() + 1;
			  	int endOffs = sLine.indexOf(" ", startOffs);
			  	String packName = sLine.substring(startOffs, endOffs);
			  	Logger.info("found Line", packName);
			  	
			  	// A name can be added more than once; addAppNamesToData only checks membership.
			  	fatalPackageNames.add(packName);
			  	
			  	// Each crashed process whose start line names this package adds one, so an app
			  	// that crashed in two different processes gets 2.
			  	if (appsLogCatData.containsKey(packName) == false){
	        	AppLogCatData newData = new AppLogCatData();
	        	newData.sPackageName = packName;
	        	newData.nFatalExceptions = 1;
	        	// Placeholder that addAppNamesToData replaces with the app label when the package
	        	// is still installed.
	        	newData.sAppName = "unbekannt";
	        	appsLogCatData.put(packName, newData); // first line of that App
	        } else {
	        	AppLogCatData existingData = appsLogCatData.get(packName);
	        	existingData.nFatalExceptions++; //second and more line
	        }
		    }
		  }
		  
			nCounter++;
			if (nCounter % updateIntProgressBar == 0){
				// numLines is at least 1 here, since the loop body only runs when there are lines.
				float fProgress = (float)nCounter / numLines;
				fProgress = Math.min(1, fProgress);
				test.updateProgress(fProgress * deltaProgress + startProgress);
			}
			
		}
	}
	
	/**
	 * Adds the readable App Name to the data of still installed apps
	 */
	private void addAppNamesToData(){
  	// Marks entries whose package is still installed and replaces their placeholder name with the
  	// app label.
  	PackageManager packageManager = App.get().getPackageManager();
  	/* List the installed packages */
    List<PackageInfo> packages = packageManager.getInstalledPackages(0);
    for (PackageInfo packageInfo : packages) {
        try {
        	String existingPackageName = packageInfo.packageName;
        	if (fatalPackageNames.contains(existingPackageName)) {
          	Logger.warn("trying:", existingPackageName);
          	if (appsLogCatData.containsKey(existingPackageName)){
          		AppLogCatData curData = appsLogCatData.get(existingPackageName);
          		curData.isStillInstalled = true;
          		// isStillInstalled is already set, so if loading the label throws, the entry is
          		// kept with its placeholder name.
          		String existingAppName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
          		curData.sAppName = existingAppName;
          	}
          }
        } catch (Exception e){
        	Logger.error(TAG, "can't get appName by PackageName");
        }
    }
	}
	
	/**
	 * checks whether a PID has thrown a fatal exception
	 * @param pid
	 * @return
	 */
	private boolean isPidFatal(int pid){
		boolean fatal = false;
		for (int curFatalPid : pidsFatalException){
			if (curFatalPid == pid){
				fatal = true;
				break;
			}
		}
  	return fatal;
	}
	
	/**
	 * parses an PID 
	 * @param sPID
	 * @return
	 */
	private int parsePidFromString(String sPID){
  	// -1 means no PID; real PIDs are positive and every caller checks for > 0.
  	int nPID = -1;
  	try {
  		nPID = Integer.valueOf(sPID);
  	} catch (Exception e){
  		
  	}
  	return nPID;
	}
	
  /**
   * Get the pid (Process Id) from a Fatal Line
   * @param sLine
   * @return
   */
  private int getPidFromLine(String sLine){
    // With parentheses the PID sits between the first "(" and ")", leading spaces skipped; e.g.
    // "E/AndroidRuntime(  1234): FATAL EXCEPTION: main" gives 1234. Without "(" indexOf gives -1,
    // so nPIDstart becomes 0.
    int nPIDstart = sLine.indexOf("(") + 1;
    int nPIDend = sLine.indexOf(")");
    
    // The default threadtime format has no parentheses: the pid is the third field, e.g.
    // "12-14 22:41:03.123  1234  1234 E AndroidRuntime: FATAL EXCEPTION: main" gives 1234.
    if (nPIDstart == 0) {
      String[] asFields = sLine.trim().split("\\s+");
      return asFields.length > 2 ? parsePidFromString(asFields[2]) : -1;
    }
    
    while (' ' == sLine.charAt(nPIDstart)){
      nPIDstart = nPIDstart + 1;
    }
    
    String sPid = sLine.substring(nPIDstart, nPIDend);
    int nPID = -1;
    try {
    	nPID = Integer.valueOf(sPid);
    } catch (Exception e){
      
    }
    return nPID;
  }
	
	/**
	 * Sorts apps by number of FATAL EXCEPTIONS and builds the report
	 */
	private void buildStringRepresentationOfResult(){
		
	  // TreeMap values come in package name order and Collections.sort is stable, so apps with
	  // equal crash counts stay alphabetical.
	  Collection<AppLogCatData> colData = appsLogCatData.values();
		
		ArrayList<AppLogCatData> arrData = new ArrayList<AppLogCatData>();
		arrData.addAll(0, colData);
		
		Collections.sort(arrData, new Comparator<AppLogCatData>(){
			@Override
      public int compare(AppLogCatData lhs, AppLogCatData rhs) {
				// Descending by crash count; counts are small and non-negative, so the subtraction
				// cannot overflow.
				return rhs.nFatalExceptions - lhs.nFatalExceptions;
			}
		});
    
		// At most the ten worst apps are listed; an empty map gives the no-bad-apps text instead.
		int nWorstApps = Math.min(10, arrData.size());
		
		if(nWorstApps > 0){
			StringBuilder sb = new StringBuilder();
			sb.append(App.get().getString(R.string.APPS_CRASHES_REPORT_BEGIN));
			for(int nApp = 0; nApp < nWorstApps; nApp++){					
				AppLogCatData data = arrData.get(nApp);
				
				if(data.nFatalExceptions != 0) //add nothing if nFatalExceptions is 0
				{
					// The number is the position in the sorted list, e.g. "1. " for the app with
					// the most crashes.
					sb.append(nApp + 1).append(". ");
					if(data.sAppName != null){
						sb.append(data.sAppName);
					} else {
						if(data.tags.size() > 0){
							int nTags = data.tags.size();
							for(int nTag = 0; nTag < nTags; nTag++){
								if(nTag > 0)
									sb.append(", ");
								
								sb.append(data.tags.get(nTag));
							}
						} else {
							sb.append(App.get().getString(R.string.APPS_CRASHES_REPORT_UNKNOWN_APP));
						}
						
						// Spreads progress over 0.90 to 1.0 by list position, e.g. the third of
						// ten apps gives 0.92.
						float fProgress = nApp / (float)nWorstApps;			
						test.updateProgress(0.90f + 0.10f * fProgress);		
					}
					sb.append('\n');
				}
			}
			
			sAppsReport = sb.toString();
		} else {
			sAppsReport = App.get().getString(R.string.APPS_CRASHES_NO_BAD_APPS);
		}
		
		Logger.dbg(TAG, "AppsCrashesTestProcedure report:");
		Logger.dbg(TAG, sAppsReport);
	}
	
	private void completeTest(){
		TestResult result = new TestResult();
		
		// Highest crash count among the remaining apps, 0 when none are left.
		int nMaxFatalCrashesPerKnownApp = getMaxFatalCrashesPerApp(); 
		result.data = (double) nMaxFatalCrashesPerKnownApp;
		// The filtered map goes along with the result, which is why AppLogCatData is Serializable.
		result.additionalData = appsLogCatData;
		result.comment = sAppsReport;
		
		if(appsLogCatData.size() > 0){
			// E.g. three remaining apps turn "$APPS" into "3".
			result.readableResult = App.get().getString(R.string.APPS_CRASHES_NUM_BAD_APPS).replace("$APPS", "" + appsLogCatData.size());
		} else {
			result.readableResult = App.get().getString(R.string.APPS_CRASHES_NO_BAD_APPS);
		}
		
		test.onCompleted(result);
	}
	
	private int getMaxFatalCrashesPerApp(){
		Logger.info(TAG, "Looking for crashy apps...");
		
		int result = 0;			
		for(AppLogCatData app : appsLogCatData.values()){
			int nFatal = app.nFatalExceptions;
			if(nFatal > 0 && app.sPackageName != null){
				Logger.info("bad app:", app.sPackageName + " : " + nFatal + " FatalExceptions");
				if(nFatal > result)
					result = nFatal;
			}
		}
		
		return result;
	}
	
	private void displayIntermediateResults(){
		for(String sPackName : appsLogCatData.keySet()){
			AppLogCatData data = appsLogCatData.get(sPackName);
			if (data != null ){
				Logger.info(TAG, "" + data.toStringAllFields());
			}
		}
	}
	
	/**
	 * The loop stops right after the removal, before the key set iterator is used again, which
	 * would otherwise throw ConcurrentModificationException.
	 */
	private void removeUsFromAppsList(){
		for(String sPackName : appsLogCatData.keySet()){
			AppLogCatData data = appsLogCatData.get(sPackName);
			if (data.sPackageName != null){
				if (data.sPackageName.equals(App.get().getPackageName())){
					appsLogCatData.remove(sPackName);
					break;
				}
			}
		}
	}
	
	private void removeWhitelistedAppsFromList(){
		// Runs only when the app-wide whitelist flag is set; entries without a package name are
		// always kept.
		if (App.get().useWhiteList){
			Map<String, AppLogCatData> newAppsLogCatData = new TreeMap<String, AppLogCatData>();
			for(String sPackName : appsLogCatData.keySet()){
				AppLogCatData data = appsLogCatData.get(sPackName);
				if (data.sPackageName != null){
					if (!whitelistedPackageNames.contains(data.sPackageName.toLowerCase())){
						newAppsLogCatData.put(sPackName, data);
					}
				} else {
					newAppsLogCatData.put(sPackName, data);
				}
			}
			appsLogCatData = newAppsLogCatData;
		}
	}
	
	/**
	 * Relies on isStillInstalled set by addAppNamesToData, so it must run after it.
	 */
	private void removeAppsNoLongerInstalled(){
		Map<String, AppLogCatData> newAppsLogCatData = new TreeMap<String, AppLogCatData>();
		for(String sPackName : appsLogCatData.keySet()){
			AppLogCatData data = appsLogCatData.get(sPackName);
			if (data.isStillInstalled){
				newAppsLogCatData.put(sPackName, data);
			}
		}
		appsLogCatData = newAppsLogCatData;
	}
	
	private void removeAppsWithNoProblems(){
		Map<String, AppLogCatData> newAppsLogCatData = new TreeMap<String, AppLogCatData>();
		for(String sPackName : appsLogCatData.keySet()){
			AppLogCatData data = appsLogCatData.get(sPackName);
			if (data.nFatalExceptions > 0){
				newAppsLogCatData.put(sPackName, data);
			}
		}
		appsLogCatData = newAppsLogCatData;
	}
	
	/**
	 * Entries without a package name, and those for which the system-app check throws, are dropped
	 * as well.
	 */
	private void removeSystemAppsFromList(){
		Map<String, AppLogCatData> newAppsLogCatData = new TreeMap<String, AppLogCatData>();
		
		for(String sPackName : appsLogCatData.keySet()){
			AppLogCatData data = appsLogCatData.get(sPackName);
			if (data.sPackageName != null && data.sPackageName.length() != 0){
				try {
					if (OSUtils.isAppSystemApp(data.sPackageName) == false){
						newAppsLogCatData.put(sPackName, data);
					}
				} catch (Exception e){
					
				}
			}
		}
		
		appsLogCatData = newAppsLogCatData;
	}
	
	@Override
	protected View getResultsDetailsView(TestResultDetailsActivity testResultDetailsActivity) throws Exception {

		//the result data is a collection of AppLogCatData objects
		Collection<AppLogCatData> data = appsLogCatData.values();
		int numApps = data.size();
		
		String[] legend = new String[numApps];
		double[] values = new double[numApps];
		
		int appIndex = 0;
		for (AppLogCatData app : data) {
			
			legend[appIndex] = app.sAppName;
			values[appIndex] = app.nFatalExceptions;
			
			appIndex++;
		}
		
		return null;
	}
	
	private void printWhiteListPackages(){
		Logger.sens(this.getClass().getName(), "Apps:");
		for (String curPkg : whitelistedPackageNames){
			Logger.sens(" ", curPkg);
		}
	}
	
	protected class TaskParseLogcat extends AsyncTask<Context, Integer, Exception> {

		@Override
		protected Exception doInBackground(Context... params) {
			Exception e = null;
			try {
				parseLogCat(0.30f, .6f);
				parsePackageNameLines(0.61f, 0.9f);
				addAppNamesToData();
				removeAppsNoLongerInstalled();
				test.updateProgress(0.95f);

        removeUsFromAppsList();
        removeWhitelistedAppsFromList();
				removeAppsWithNoProblems();
				removeSystemAppsFromList();
				displayIntermediateResults();
				test.updateProgress(0.98f);
				
				buildStringRepresentationOfResult();
			} catch (Exception ex) {
				e = ex;
			}
			
			if(e != null){
				Logger.error(TAG, "Error: " + e.getMessage());
			}
			
			return e;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			test.updateProgress(0f);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cleared so abort on a cancelled task does nothing more.
			taskParseLogCat = null;
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);
			// Cleared first so a later abort cannot cancel a finished task.
			taskParseLogCat = null;
			if (e != null){
				String sMessage = e.getMessage();
				if (sMessage != null){
					test.onResultImpossible(App.get().getString(R.string.APPS_CRASHES_ERROR_MESSAGE).replace("$ERROR", sMessage));
				} else {
					test.onResultImpossible(App.get().getString(R.string.APPS_CRASHES_ERROR_UNKNOWN));
				}
				
			} else {
				//all data are parsed and checked in the background, so all we need to do here is
				//to put it into a summary
				completeTest();
			}
		}   	
    }


  /**
   * Per-package crash record; tags are only a name fallback in the report when sAppName is null.
   */
  public static class AppLogCatData implements Serializable
	{
		private static final long serialVersionUID = -8801397775203568206L;
		public String sPackageName; //may be null
		public String sAppName;		//may be null
		public ArrayList<String> tags = new ArrayList<String>(); //has to be initiated
		public int nFatalExceptions;//has to be initiated
		public boolean isStillInstalled = false;
		
		public String toStringAllFields(){
			String s = "\n";
			s += "sPackageName: " + sPackageName + "\n";
			s += "sAppName: " + sAppName + "\n";
			s += "nFatalExceptions: " + nFatalExceptions + "\n";
			s += "isStillInstalled: " + isStillInstalled + "\n";
			return s;
		}
	}
}

/*
 * Lists the apps the user can close to free RAM, lets them tick which to kill, kills those apps'
 * background processes and reports the outcome to the currently running RAMLoadFixProcedure.
 * onCreate sets up the views and gets the procedure. Each onResume refreshes the free-RAM text,
 * collects the processes that run services, rebuilds the app list and sets the header text.
 * Killing goes through a confirmation popup, then killSelectedApps, then a delayed finishFix that
 * reports SUCCESS with the new free-RAM percentage. The runningApps list and its bIsSelected flags
 * are shared by the row checkboxes, the select-all checkbox and the kill button state.
 */
package de.meldalio.android.smartphonehilfe.fixes.software;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsActivity;
import de.meldalio.android.smartphonehilfe.engine.DiagnosticsModel;
import de.meldalio.android.smartphonehilfe.engine.Fix;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGListItem;
import de.meldalio.android.smartphonehilfe.utils.io.Formatting;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.math.MathUtils;
import de.meldalio.android.smartphonehilfe.utils.os.MemoryUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for RAM-Load Test.
 * 
 */
public class RAMLoadFixActivity extends TestProcedureActivity {

	/**
	 * Rebuilt from scratch by every updateRunningAppsList call; killSelectedApps, the selection
	 * helpers and the adapter all read it.
	 */
	private ArrayList<RunningAppInfo> runningApps = new ArrayList<RunningAppInfo>();
	/**
	 * Taken from Fix.getCurrentlyRunningFixProcedure in onCreate; provides the default selection,
	 * the list size cap and the whitelist, and receives the final result.
	 */
	private RAMLoadFixProcedure fixProcedure;

	private TextView txtPercentRAMFreeTitle;
	private TextView txtPercentRAMFreeOrBatteryInfo;

	/**
	 * Set only while updateSelectAllCheckbox changes the select-all checkbox, so that its listener
	 * does not push the new state onto every app.
	 */
	private boolean isUpdatingSelectAllProgrammatically = false;

	private RelativeLayout btnKillApps;
	private CheckBox checkboxSelectAll;
	private transient Handler handlerUpdateAppList; // after killing the
													// selected apps, there is a
													// timeout and the new list
												// is shown. In this time it
												// must be possible to leave the
												// activity

	private int nTimeShowingUpdatedList = 500;
	private LinearLayout listView;
	private String TAG = "RAMLoadFixActivity";
	/**
	 * Process names of running services, matched by substring in isContainedInList; onResume adds
	 * to both sets, and nothing in this class removes entries, so names from earlier resumes stay
	 * (duplicates are dropped by the set).
	 */
	private HashSet<String> processesWithRunningServices = new HashSet<String>();
	private HashSet<String> runningServices = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Logger.dbg(TAG,"onCreate");
		setContentView(R.layout.fix_ram_load);

		fixProcedure = (RAMLoadFixProcedure) Fix
				.getCurrentlyRunningFixProcedure();

		// A plain LinearLayout filled with prebuilt row views by GUIUtils.addItemsToLinLayout, not
		// an adapter-backed ListView.
		listView = (LinearLayout) findViewById(R.id.list_running_apps);
		initButtons();

		App.get().initialiseTopMenu(this);

		txtPercentRAMFreeTitle = (TextView) findViewById(R.id.reltoptitle);
		txtPercentRAMFreeOrBatteryInfo = (TextView) findViewById(R.id.reltopdesc);

		// Moves the title below the header and pulls the description up by one spacing unit;
		// setTextviewContents later replaces the title margin again.
		LayoutParams titleParams = (LayoutParams) txtPercentRAMFreeTitle.getLayoutParams();
		LayoutParams descParams = (LayoutParams) txtPercentRAMFreeOrBatteryInfo.getLayoutParams();
		titleParams.topMargin = OSUtils.getDip(this, getResources().getDimension(R.dimen.listview_header_height));
		titleParams.addRule( RelativeLayout.ALIGN_PARENT_TOP, 1);
		descParams.topMargin = OSUtils.getDip(this, -getResources().getDimension(R.dimen.defaultSpacing));

		txtPercentRAMFreeTitle.setLayoutParams(titleParams);
		txtPercentRAMFreeOrBatteryInfo.setLayoutParams(descParams);

		// Placeholder texts; onResume overwrites both through updateRAMUsageDisplay and
		// setTextviewContents.
		txtPercentRAMFreeTitle.setText(getString(R.string.TEST_BATTERY_ACTIVE_CONNECTION_TITLE));
		txtPercentRAMFreeTitle.setTypeface(App.fontCommon, Typeface.BOLD);
		txtPercentRAMFreeTitle.setGravity(Gravity.CENTER);
		txtPercentRAMFreeOrBatteryInfo.setText(getString(R.string.FIX_ACTIVE_CONNECTION_HEADER));
		txtPercentRAMFreeOrBatteryInfo.setGravity(Gravity.CENTER);

		checkboxSelectAll = (CheckBox) findViewById(R.id.check_ram_load_select_all);
		// Starts ticked when the test failed, matching the default that updateRunningAppsList
		// gives each app, so both agree before any user input.
		checkboxSelectAll.setChecked(fixProcedure.wasTestResultNotOk());
		checkboxSelectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {

				// Skipped while updateSelectAllCheckbox is syncing the box; otherwise unticking
				// one app would clear all apps.
				if (isUpdatingSelectAllProgrammatically == false) {
					setAllAppsSelected(isChecked);
				}
			}
		});

		handlerUpdateAppList = new Handler();
		printWhiteListPackages();
	}

	private void initButtons() {

		btnKillApps = (RelativeLayout) findViewById(R.id.btn_kill_apps);
		btnKillApps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Drops any finishFix still pending from an earlier kill, so the result is not
				// reported twice.
				handlerUpdateAppList.removeCallbacksAndMessages(null);
				killSelectedAppsConfirm();
			}
		});

		RelativeLayout btnSkip = (RelativeLayout) findViewById(R.id.btn_fix_ram_load_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handlerUpdateAppList.removeCallbacksAndMessages(null);
				skipFix();
			}
		});
		
		btnKillApps.setBackgroundResource(R.drawable.selector_bottom_button_magenta);
		btnSkip.setBackgroundResource(R.drawable.selector_bottom_button_grey);
		
		// set text
		TextView btnTopText = (TextView) btnKillApps.findViewById(R.id.relbottomtitle);
		btnTopText.setText(getString(R.string.FIX_RAM_LOAD_KILL_APPS));
		
		TextView btnBottomText = (TextView) btnSkip.findViewById(R.id.relbottomtitle);
		btnBottomText.setText(getString(R.string.SKIP));
		TextView btnBottomShadow = (TextView) btnSkip.findViewById(R.id.relbottomshadow);
		btnBottomShadow.setVisibility(View.INVISIBLE);
		
		// set icon
		ImageView btnBottomIcon = (ImageView) btnSkip.findViewById(R.id.relbottomicon);
		btnBottomIcon.setImageResource(R.drawable.skip);
		
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.header_btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The header back button does not skip; it asks whether to abort the whole
				// diagnostics run.
				DiagnosticsActivity.get().showAbortDiagnosticsQ( RAMLoadFixActivity.this);
				
			}
		});
		((ImageView) findViewById(R.id.header_back_img)).setImageResource(R.drawable.close);
	}

	private boolean hasRunningService(String processName) {
		// Match is by substring in either direction, so e.g. process "com.example.app" counts as
		// having a service when a service runs in "com.example.app:remote".
		boolean hasService =  isContainedInList( processName);
		if (hasService == true) {
			Logger.dbg(TAG, processName + " has running service");
			return true;
		}
		Logger.dbg(TAG, processName + " no service");
		return false;
	}
	
	protected boolean isContainedInList( String processName) {
		// Both sides are lowercased, so the match ignores case; returns false when no service was
		// collected.
		String lowerName = processName.toLowerCase();
		for (String curProcWithService : processesWithRunningServices) {
			curProcWithService = curProcWithService.toLowerCase();
			if (curProcWithService.contains(lowerName) ||
			    lowerName.contains(curProcWithService)) {
				return true;
			}
		}
		return false;
	}

	private void fillRunningServicesList() {
		ActivityManager svcsManager = (ActivityManager) getSystemService( ACTIVITY_SERVICE);
		// Asks for at most 1000 services; each service's class name and hosting process name are
		// recorded.
		List<RunningServiceInfo> runningServiceInfos = svcsManager.getRunningServices( 1000);
		Logger.info(TAG, "finding services and processes");
		for (int i = 0; i < runningServiceInfos.size(); i++) {
			RunningServiceInfo rsi = runningServiceInfos.get(i);
			String serviceName = rsi.service.getClassName();
			String processName = rsi.process;
			runningServices.add( serviceName);
			processesWithRunningServices.add( processName);
			Logger.info(" ", "running service: " + serviceName + ",  associated process: " + processName);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handlerUpdateAppList != null) handlerUpdateAppList.removeCallbacksAndMessages(null);
	}

	private void setTextviewContents() {
		String sTestGroupTitle = getTestGroupTitle();
		// The battery group replaces the description text (dropping the free-RAM line), while
		// every other group appends the app hint under that line.
		if (sTestGroupTitle.equals( getString(R.string.TEST_GROUP_BATTERY_TITLE))) {
			txtPercentRAMFreeTitle.setText(
					getString(R.string.TEST_BATTERY_RUNNINGAPPS_TITLE) + "\n");
			LayoutParams params = (LayoutParams) txtPercentRAMFreeTitle.getLayoutParams();
			// A plain cast of the dimension in pixels, unlike the dip conversion used in onCreate.
			params.topMargin =(int) getResources().getDimension(R.dimen.defaultSpacing);
			txtPercentRAMFreeTitle.setLayoutParams(params);
			txtPercentRAMFreeOrBatteryInfo.setText(
					getString(R.string.FIX_RAM_LOAD_RUNNING_APPS_INFO));
		} else {
			txtPercentRAMFreeTitle.setText(
					getString(R.string.TEST_RAM_LOAD_TITLE) + "\n");
			LayoutParams params = (LayoutParams) txtPercentRAMFreeTitle.getLayoutParams();
			params.topMargin =(int) getResources().getDimension(R.dimen.defaultSpacing);
			txtPercentRAMFreeTitle.setLayoutParams(params);
			// below the free RAM line that updateRAMUsageDisplay has just set
			txtPercentRAMFreeOrBatteryInfo.append( 
					"\n" + getString(R.string.FIX_RAM_LOAD_APPS_INFO));
		}
		
	}

	private String getTestGroupTitle() {
		return DiagnosticsModel.get().getFirstSelectedGroup().getTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Order matters: the RAM text must be set before setTextviewContents appends to it, and
		// the service set must be filled before the list filters apps by it.
		updateRAMUsageDisplay();
		fillRunningServicesList();
		updateRunningAppsList();
		updateKillAppsButton();
		setTextviewContents();
	}

	private void skipFix() {
		// Reports SKIPPED and closes without killing anything.
		fixProcedure.reportResult(Solution.SKIPPED, App.get().getString(
				R.string.FIX_SKIPPED));
		finish();
	}

	private void finishFix() {
		float fPercent = 0f;
		try {
			long nAvailableRAM = MemoryUtils.getAvailableRAMBytes();
			long nTotalRAM = MemoryUtils.getTotalRAMBytes();
			// Free share in percent, e.g. 1 GB free of 4 GB gives 25; if reading memory throws,
			// fPercent stays 0 and "0" is reported.
			fPercent = ((float) nAvailableRAM / (float) nTotalRAM) * 100f;
		} catch (Exception e) {
			if (e != null)
				Logger.error("RAMLoadTestActivity", "Error: " + e.getMessage());
		}

		// "#.#" keeps at most one decimal and drops a trailing zero: 33.333 becomes "33.3", 25.0
		// becomes "25".
		DecimalFormat df = new DecimalFormat("#.#");
		String sPercentValue = df.format(fPercent);
		String sDetails = getString(R.string.FIX_RAM_LOAD_FREE_AFTER_FIX);
		sDetails = sDetails.replace("$LEVEL", sPercentValue);
		// Reported as SUCCESS whatever the measured value is.
		fixProcedure.reportResult(Solution.SUCCESS, sDetails);
		finish();
	}

	void killSelectedAppsConfirm() {
		GUIUtils.showPopupBtn2( this, R.drawable.bg_popup_bad,
		                     0, R.string.FIX_RAM_LOAD_CLOSE_APPS_QUESTION,
		                     0,
		                     R.string.NO, R.drawable.button_neutral,
		                     new View.OnClickListener() {
			                     @Override
			                     public void onClick( View v) {
				                     GUIUtils.dismissPopup();
			                     }
		                     },
		                     R.string.YES, R.drawable.button_neutral,
		                     new View.OnClickListener() {
			                     @Override
			                     public void onClick( View v) {
				                     GUIUtils.dismissPopup();
				                     killSelectedApps();
			                     }
		                     }, false);	
	}
	
	@SuppressLint("NewApi")
	void killSelectedApps() {
		// killBackgroundProcesses exists from API level 8 (Froyo); older systems get a popup and a
		// FAILURE report instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for (Iterator<RunningAppInfo> iterator = runningApps.iterator(); iterator.hasNext();) {
				RunningAppInfo app = iterator.next();
				// Only background processes of the package are killed, so a selected app that is
				// in the foreground may survive and show up again in the refreshed list.
				if (app.bIsSelected)
					activityManager.killBackgroundProcesses(app.sPackageName);
			}
			// Rebuilds the list right away so the user briefly sees what is left before the
			// activity closes.
			updateRunningAppsList();
			
			// finishFix runs nTimeShowingUpdatedList ms later unless onDestroy or a button click
			// removes the callback first.
			handlerUpdateAppList.postDelayed(new Runnable() {
				public void run() {
					finishFix();
				}
			}, nTimeShowingUpdatedList); // finish after 500ms
		} else {
			GUIUtils.showPopupBtn1(this, R.drawable.bg_popup_bad, null,
					App.get().getString(
							R.string.REPORT_RAM_LOAD_TO_KILL_APPS_TOO_NEW),
							0, App.get().getString(R.string.OK),
							R.drawable.button_neutral, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							GUIUtils.dismissPopup();
							// Gets the procedure again instead of using the field, then reports
							// FAILURE with the same text the popup showed.
							fixProcedure = (RAMLoadFixProcedure) Fix.getCurrentlyRunningFixProcedure();
							fixProcedure.reportResult(Solution.FAILURE,
									App.get().getString(R.string.REPORT_RAM_LOAD_TO_KILL_APPS_TOO_NEW));
							finish();
						}
					});

		}
	}

	private void updateRunningAppsList() {
		runningApps.clear();

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		// With no process info there is nothing to show; the old rows stay in listView because
		// this return comes before removeAllViews.
		if (processes == null)
			return;

		PackageManager packageManager = App.get().getPackageManager();
		String sOurPackageName = App.get().getPackageName();
		int nID = 0;
		int nTotalShownApps = 0;
		for (Iterator<RunningAppProcessInfo> iterator = processes.iterator(); iterator.hasNext();) {
			RunningAppProcessInfo process = iterator.next();
			try {
				// Looks up the process name as a package name; for names such as "pkg:remote" this
				// throws NameNotFoundException, and the outer catch skips the process.
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
						process.processName, 0);
				if (applicationInfo == null)
					continue; // none found
				// "our own package":
				if (applicationInfo.packageName.equalsIgnoreCase(sOurPackageName))
					continue;
				// Filter order: own package, system apps, whitelisted packages, then processes
				// that host a running service; any match hides the app.
				if (OSUtils.isAppSystemApp( applicationInfo.packageName)) continue;
				if (isAppInWhiteList( applicationInfo.packageName)) continue;
				if (hasRunningService( process.processName)) {
					continue;
				}
				RunningAppInfo app = new RunningAppInfo();
				app.sPackageName = applicationInfo.packageName;
				app.sName = packageManager.getApplicationLabel(applicationInfo).toString();
				app.icon = packageManager.getApplicationIcon(process.processName);
				// nID is counted before the inner try, so an app whose row fails to build leaves a
				// gap in the ids.
				app.nID = nID;
				nID++;
				try {
					// Apps start selected only when the test result was not OK.
					app.bIsSelected = fixProcedure.wasTestResultNotOk();
					app.nRAMUsageBytes = OSUtils.getRAMUsedByAppInBytes(process);
					// Must come after all fields above are set, because buildView reads them into
					// the row once.
					app.buildView();
					runningApps.add(app);

					nTotalShownApps++;
					// The cap applies in process-list order, before sorting: with a cap of 10 the
					// loop stops at the 10th accepted app, and only those ten are then sorted.
					if (nTotalShownApps >= fixProcedure.nMaxAppsToShowInList)
						break;
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
		// Sorting after the cap means the shown apps are reordered, not chosen by size.
		sortAppsBySize();

		listView.removeAllViews();
		ArrayList<WTGListItem> runningAppWTGItems = new ArrayList<WTGListItem>();
		// Copies to a WTGListItem list because GUIUtils.addItemsToLinLayout takes that type; each
		// row is the view built in buildView.
		for (WTGListItem wtgListItem : runningApps) {
			runningAppWTGItems.add(wtgListItem);
		}
		GUIUtils.addItemsToLinLayout(listView, runningAppWTGItems);
		
		// Sets the kill button and select-all row for the new list; onResume then calls
		// updateKillAppsButton, which can disable the button again when nothing is selected.
		checkIfAppsListEmpty();
	}

	protected boolean isAppInWhiteList(String sPackageName) {
		// With the whitelist switched off in App, no package is treated as whitelisted.
		if (App.get().useWhiteList) {
			String lowerName = sPackageName.toLowerCase();
			for (String curWhite : fixProcedure.whitelistedPackageNames) {
				// Only the package name is lowercased; whitelist entries are compared as stored,
				// in both substring directions.
				if ( curWhite.contains( lowerName) ||
				     lowerName.contains(curWhite)) {
					Logger.dbg(TAG, "WL " + lowerName);
					return true;
				}
			}
			Logger.dbg(TAG, "NL " + lowerName);
		}
		return false;
	}

	private void sortAppsBySize() {
		Collections.sort(runningApps, new Comparator<RunningAppInfo>() {

			@Override
			public int compare(RunningAppInfo lhs, RunningAppInfo rhs) {
				// Negates MathUtils.compareLong, so the list is in the reverse of that
				// comparison's order of RAM usage.
				return -MathUtils.compareLong(lhs.nRAMUsageBytes, rhs.nRAMUsageBytes);
			}

		});
	}

	private void checkIfAppsListEmpty() {
		ScrollView scrlTxtEmpty =          (ScrollView) findViewById(R.id.scrl_fix_memory_load);
		TextView   txtEmpty =              (TextView)   findViewById(R.id.txt_fix_ram_load_no_running_apps);
		LinearLayout layoutCheckAll =      (LinearLayout) findViewById(R.id.layout_check_select_all);
		
		if (runningApps.isEmpty()) {
			scrlTxtEmpty.setVisibility(View.VISIBLE);
			// With no apps there is nothing to kill, so the button is disabled and the select-all
			// row hidden.
			btnKillApps.setEnabled(false);
			layoutCheckAll.setVisibility(View.GONE);
			// Only a failed test changes the empty text, to say the RAM is too small; otherwise
			// the layout's default text stays.
			if (fixProcedure.wasTestResultNotOk() == true) {
				txtEmpty.setText(R.string.FIX_RAM_LOAD_RAM_TOO_SMALL);
			}
		} else {
			scrlTxtEmpty.setVisibility(View.GONE);
			btnKillApps.setEnabled(true);
			layoutCheckAll.setVisibility(View.VISIBLE);
		}
	}

	private void updateRAMUsageDisplay() {
		long nTotalMemory = 0;
		long nAvailableMemory = 0;
		// Defaults used when reading memory throws: the text then shows "?" for the percentage and
		// both sizes.
		float fFree = 1f;
		String sPercentValue = "?";
		String sTotalMemory = "?";
		String sAvailableMemory = "?";
		try {
			nTotalMemory = MemoryUtils.getTotalRAMBytes();
			nAvailableMemory = MemoryUtils.getAvailableRAMBytes();
			// Fraction of RAM free, e.g. 1.5 GB of 3 GB gives 0.5, shown as "50".
			fFree = (float) nAvailableMemory / (float) nTotalMemory;
			DecimalFormat df = new DecimalFormat("#.#");
			sPercentValue = df.format(fFree * 100f);
			sTotalMemory = Formatting.printBytesReadably(nTotalMemory);
			sAvailableMemory = Formatting
					.printBytesReadably(nAvailableMemory);
		} catch (Exception e) {
			if (e != null)
				Logger.error("RAMLoadFixActivity", "Error: " + e.getMessage());
		}
		String sLine = getString(R.string.FIX_RAM_LOAD_PERCENT_RAM_FREE);
		sLine = sLine.replace("$VALUE", sPercentValue);

		String sLineAvailOfTotal = getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL);
		sLineAvailOfTotal = sLineAvailOfTotal.replace("$VALUE_FREE",	sAvailableMemory);
		sLineAvailOfTotal = sLineAvailOfTotal.replace("$VALUE_TOTAL", sTotalMemory);


		Spannable WordtoSpan = new SpannableString( sLine);
		// The span covers the number plus the one character after it in the string; if the number
		// is not found, indexOf gives -1, setSpan throws and the catch shows the line without
		// color.
		int startInd = sLine.indexOf( sPercentValue);
		int endInd = startInd + sPercentValue.length() +1;

		final int magenta = getResources().getColor( R.color.text_magenta);
		try {
			WordtoSpan.setSpan(new ForegroundColorSpan( magenta), startInd, endInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtPercentRAMFreeOrBatteryInfo.setText(WordtoSpan); 
		}
		catch (Exception e){
			Logger.dbg(TAG, "sPercentValue not found, can't set WordtoSpan in RamloadFixActivity");
			txtPercentRAMFreeOrBatteryInfo.setText(sLine);
		}
	}

	private void updateKillAppsButton() {
		// Enabled only while at least one app is ticked; an empty list gives false.
		btnKillApps.setEnabled(isAtLeastOneAppSelected());
	}

	private boolean isAtLeastOneAppSelected() {
		for (Iterator<RunningAppInfo> iterator = runningApps.iterator(); iterator.hasNext();) {
			RunningAppInfo app = iterator.next();
			if (app.bIsSelected)
				return true;
		}
		return false;
	}

	/**
	 * Returns true for an empty list, so the select-all box ends up ticked if
	 * updateSelectAllCheckbox runs when no apps are listed.
	 */
	private boolean areAllAppsSelected() {
		for (Iterator<RunningAppInfo> iterator = runningApps.iterator(); iterator.hasNext();) {
			RunningAppInfo app = iterator.next();
			if (app.bIsSelected == false)
				return false;
		}
		return true;
	}

	private void updateSelectAllCheckbox() {
		// The flag brackets setChecked because the checkbox listener runs during that call; it
		// stops the listener from changing every app. Example: three apps ticked, user unticks
		// one, the box becomes unticked, and the other two stay ticked.
		isUpdatingSelectAllProgrammatically = true;
		checkboxSelectAll.setChecked(areAllAppsSelected());
		isUpdatingSelectAllProgrammatically = false;
	}

	private void setAllAppsSelected(boolean bSelected) {
		for (Iterator<RunningAppInfo> iterator = runningApps.iterator(); iterator.hasNext();) {
			RunningAppInfo app = iterator.next();
			app.bIsSelected = bSelected;
			// Reaches the row built by buildView, since RunningAppInfo.getView ignores its
			// arguments; setChecked also fires that row's listener, which stores the same value
			// and resyncs the buttons.
			CheckBox checkBox = (CheckBox) app.getView(null, 0).findViewById(R.id.check_app_select);
			checkBox.setChecked(bSelected);
		}
		updateKillAppsButton();
	}

	private void printWhiteListPackages() {
		Logger.sens(TAG, "Apps:");
		// Logs each whitelist entry through Logger.sens, once per onCreate.
		for (String curPkg : fixProcedure.whitelistedPackageNames) {
			Logger.sens( " ", curPkg);
		}
	}

	/**
	 * Adapter over runningApps whose getView inflates a new row on each call without reusing
	 * convertView; its checkbox listener writes to the same bIsSelected flags as the prebuilt
	 * rows.
	 */
	class RunningAppsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return runningApps.size();
		}

		@Override
		public RunningAppInfo getItem(int position) {
			return runningApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Gives the nID set when the app was added, which may have gaps.
			return runningApps.get(position).nID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RunningAppInfo app = runningApps.get(position);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.app_list_item, null);
			GUIUtils.applyFontsToViewHierarchy(view);

			ImageView imgAppIcon = (ImageView) view
					.findViewById(R.id.img_appinmemory_icon);
			imgAppIcon.setImageDrawable(app.icon);

			TextView txtName = (TextView) view
					.findViewById(R.id.txt_appinmemory_name);
			txtName.setText(app.sName);

			TextView txtRAMUsage = (TextView) view
					.findViewById(R.id.txt_app_parameter);
			txtRAMUsage
					.setText(Formatting.printBytesReadably(app.nRAMUsageBytes));

			CheckBox checkIsSelected = (CheckBox) view
					.findViewById(R.id.check_app_select);
			checkIsSelected.setChecked(app.bIsSelected);
			checkIsSelected
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							app.bIsSelected = isChecked;
							updateKillAppsButton();
							updateSelectAllCheckbox();
						}
					});
			return view;
		}
	}

	/**
	 * One list row: app data plus a single view built once by buildView and returned from getView,
	 * so the shown checkbox and setAllAppsSelected share the same widget.
	 */
	private class RunningAppInfo extends WTGListItem {
		String sName;
		String sPackageName;
		boolean bIsSelected;
		Drawable icon;
		int nID;
		long nRAMUsageBytes;
		View view;

		/**
		 * Reads sName, icon, nRAMUsageBytes and bIsSelected at call time; later changes to those
		 * fields do not reach the row, except bIsSelected through the checkbox listener.
		 */
		public void buildView() {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.app_list_item, null);
			GUIUtils.applyFontsToViewHierarchy(view);

			ImageView imgAppIcon = (ImageView) view
					.findViewById(R.id.img_appinmemory_icon);
			imgAppIcon.setImageDrawable(icon);

			TextView txtName = (TextView) view
					.findViewById(R.id.txt_appinmemory_name);
			txtName.setText(sName);

			TextView txtRAMUsage = (TextView) view
					.findViewById(R.id.txt_app_parameter);
			txtRAMUsage
					.setText(Formatting.printBytesReadably(nRAMUsageBytes));

			CheckBox checkIsSelected = (CheckBox) view
					.findViewById(R.id.check_app_select);
			checkIsSelected.setChecked(bIsSelected);
			// The listener keeps this row's flag in step with its checkbox, then updates the kill
			// button and the select-all box.
			final RunningAppInfo info = this;
			checkIsSelected
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							info.bIsSelected = isChecked;
							updateKillAppsButton();
							updateSelectAllCheckbox();
						}
					});
			
		}
		
		@Override
		public View getView(View convertView, int showIndex) {
			return view;
		}
	}
}

/*
 * Lists the apps that crashed in the triggering test and are still installed, lets the user tick
 * the ones to remove, and sends each ticked one to the system uninstall dialog in turn. The list
 * is rebuilt from the test result's additional data on every resume and after the last uninstall
 * dialog returns. Each InstalledAppInfo carries its own selection flag, which drives the uninstall
 * button, while appsToUninstall holds the packages still waiting between dialogs. The outcome goes
 * back through AppsCrashesFixProcedure.reportResult before the activity finishes.
 */
package de.meldalio.android.smartphonehilfe.fixes.software;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.Fix;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.tests.software.AppsCrashesTestProcedure;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.math.MathUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Stack;

public class AppsCrashesFixActivity extends TestProcedureActivity
{
	
	/**
	 * Request code that lets handleActivityResult recognise a return from the uninstall dialog and
	 * ignore other results.
	 */
	private static final int CODE_UNINSTALL_APP = 552;
	
	/**
	 * Inflates a fresh row on every call and ignores viewConvert. Each checkbox writes straight
	 * into its row's InstalledAppInfo, so a tick survives scrolling.
	 */
	class InstalledAppsAdapter extends BaseAdapter 
	{
		
		@Override
		public int getCount() {
			return installedApps.size();
		}

		@Override
		public InstalledAppInfo getItem(int nIndex) {
			return installedApps.get(nIndex);
		}

		@Override
		public long getItemId(int nIndex) {
			// nID comes from the activity-wide counter, so ids keep rising across list rebuilds
			// and do not repeat.
			return installedApps.get(nIndex).nID;
		}

		@Override
		public View getView(int nIndex, View viewConvert, ViewGroup viewParent) {
			final InstalledAppInfo app = installedApps.get(nIndex);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);				
			View view = inflater.inflate(R.layout.app_list_item, null);
			
			GUIUtils.applyFontsToViewHierarchy(view);
			
			ImageView imgIcon = (ImageView) view.findViewById(R.id.img_appinmemory_icon);
			imgIcon.setImageDrawable(app.icon);

			TextView txtName = (TextView) view.findViewById(R.id.txt_appinmemory_name);
			txtName.setText(app.sName);
			
			TextView txtParameter = (TextView) view.findViewById(R.id.txt_app_parameter);
			// The crash count is set but then hidden, so rows show only the icon, the name and the
			// checkbox.
			txtParameter.setText(app.nFatalExceptions + " mal");
			txtParameter.setVisibility(View.GONE);
			
			CheckBox checkIsSelected = (CheckBox) view.findViewById(R.id.check_app_select);
			checkIsSelected.setChecked(app.bIsSelected);
			checkIsSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					app.bIsSelected = isChecked;
					// The button is re-evaluated after every toggle; unticking the last app
					// disables it.
					updateUninstallButton();
				}
			});
			
			return view;
		}		
		
	}
	
	private class InstalledAppInfo
	{
		String sName;
		Drawable icon;
		String sPackageName;
		/**
		 * Every app starts ticked, so the first tap on uninstall targets the whole list.
		 */
		boolean bIsSelected = true;
		int nID;
		int nFatalExceptions;
		
		
		InstalledAppInfo(AppsCrashesTestProcedure.AppLogCatData appLogCatData)
		{										
			sName = appLogCatData.sAppName;
			
			// If the icon lookup fails, the icon stays null and the row shows no image instead of
			// dropping the app.
			try{
				icon = OSUtils.getApplicationIcon(appLogCatData.sPackageName);
			}
			catch (Exception ignore) { /* NOOP */ }				
			
			sPackageName = appLogCatData.sPackageName;
			nID = ++nLastUsedID;
			nFatalExceptions = appLogCatData.nFatalExceptions;
		}
		
	}
	
	private InstalledAppsAdapter mAdapter;
	private ArrayList<InstalledAppInfo> installedApps = new ArrayList<AppsCrashesFixActivity.InstalledAppInfo>();
	private ListView mAppsList;
	private Button btnUninstallApps;
	private Button btnSkip;
	/**
	 * Apps are pushed in list order and popped in reverse. For A(5 crashes), B(3) and C(1), the
	 * dialogs open for C, then B, then A.
	 */
	private Stack<InstalledAppInfo> appsToUninstall = new Stack<AppsCrashesFixActivity.InstalledAppInfo>();
	private boolean isFirstTime = true;
	/**
	 * Captured once, on the first list build, so that skipFix can tell whether the user removed
	 * anything since the fix started.
	 */
	private int numCrashedAppsAtStartOfFix = 0;
	private int nLastUsedID = 0;
	private AppsCrashesFixProcedure fixProcedure;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fix_crashes_apps);
		
		((TextView) findViewById(R.id.txt_fix_apps_crashes_header)).setText(getString(R.string.TEST_GROUP_SOFTWARE_TITLE));
		((TextView) findViewById(R.id.txt_test_title)).setText(getString(R.string.FIX_APPS_CRASHES_HEADER));
		((TextView) findViewById(R.id.txt_fix_apps_crash_info)).setText(getString(R.string.FIX_APPS_CRASHES_INFO));
		
		// May be null here; getInstalledAppsList looks the procedure up again before using it.
		fixProcedure = (AppsCrashesFixProcedure) Fix.getCurrentlyRunningFixProcedure();
		
		mAdapter = new InstalledAppsAdapter();
		
		mAppsList = (ListView) findViewById(R.id.list_apps_crashes);				
		mAppsList.setAdapter(mAdapter);
		
		btnUninstallApps = (Button) findViewById(R.id.btn_apps_crashes_uninstall);
		btnUninstallApps.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				uninstallSelectedApps();
			}			
		});
		
		btnSkip = (Button) findViewById(R.id.btn_fix_apps_crashes_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				skipFix();
			}
		});
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rebuilding on resume means apps removed in the uninstall dialog, or anywhere else,
		// disappear from the list.
		updateInstalledAppsList();
		updateUninstallButton();
	}
	
	
	private void finishFix(int nResultStatus)
	{		
		fixProcedure.reportResult(nResultStatus, null);
		finish();
	}
	
	/**
	 * Chooses the result from the current list size compared with the size at the start. For
	 * example, 0 apps reports SUCCESS, 2 of an original 3 reports SKIPPED with no details, and 3
	 * of 3 reports SKIPPED with the skip message.
	 */
	private void skipFix()
	{		
		// if no apps related to problem were ever installed
		if(installedApps.size() == 0)
			finishFix(Solution.SUCCESS);
		// if user removed at least one
		else if(installedApps.size() < numCrashedAppsAtStartOfFix)
			finishFix(Solution.SKIPPED);
		// if user chose to skip the fix
		else
			fixProcedure.reportResult(Solution.SKIPPED, App.get().getString(R.string.FIX_SKIPPED));
		
		// Needed for the last branch, which reports the result but does not call finishFix.
		finish();
	}
			
	
	private void uninstallSelectedApps()
	{
		// Clearing first drops anything left over from an earlier, interrupted chain.
		appsToUninstall.clear();
		for(InstalledAppInfo app : installedApps)
			if(app.bIsSelected)
				appsToUninstall.push(app);
		
		uninstallNextApp();
	}
	
	
	private void uninstallNextApp()
	{
		// Reached as empty only when nothing was ticked, because handleActivityResult refreshes
		// the list once the stack empties.
		if(appsToUninstall.isEmpty())
		{
			finishFix(Solution.SUCCESS);
		}
		else
		{
			InstalledAppInfo app = appsToUninstall.pop();			
			uninstallApp(app);	
		}
	}
	
	private void uninstallApp(InstalledAppInfo app)
	{		
		Intent intent = new Intent(Intent.ACTION_DELETE);
		intent.setData(Uri.parse("package:" + app.sPackageName));
		// The result is matched in handleActivityResult by CODE_UNINSTALL_APP.
		startActivityForResult(intent, CODE_UNINSTALL_APP);
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.handleActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so a cancelled dialog still moves on to the next app. After
		// the last dialog, the list is refreshed and the user stays on the screen.
		if(CODE_UNINSTALL_APP == requestCode)
		{
			if(appsToUninstall.isEmpty())
				updateInstalledAppsList();
			else 
				uninstallNextApp();				
		}
	}
	
	
	private void updateInstalledAppsList()
	{
		installedApps.clear();
		
		// The old entries are cleared before the rebuild so that their icon drawables can be
		// collected.
		System.gc();
		
		installedApps = getInstalledAppsList();
		
		// Only the first build sets the baseline; later rebuilds must not overwrite it.
		if(isFirstTime)
		{
			isFirstTime = false;
			numCrashedAppsAtStartOfFix = installedApps.size();
		}
		
		mAdapter.notifyDataSetChanged();
		checkIfAppsListEmpty();		
	}
	
	
	@SuppressWarnings("unchecked")
	private ArrayList<InstalledAppInfo> getInstalledAppsList()
	{
		ArrayList<InstalledAppInfo> listInstalledApps = new ArrayList<AppsCrashesFixActivity.InstalledAppInfo>();
			
		
		if(fixProcedure==null)
		{
			fixProcedure = (AppsCrashesFixProcedure) Fix.getCurrentlyRunningFixProcedure();
		}
		
		TestResult testResult = fixProcedure.getTriggeringTestResult();
		
		// The triggering test is expected to have stored a map of AppLogCatData; only the values
		// are read. Any other type throws ClassCastException here.
		Map<String, AppsCrashesTestProcedure.AppLogCatData> data = (Map<String, AppsCrashesTestProcedure.AppLogCatData>) (testResult.additionalData);
		for (AppsCrashesTestProcedure.AppLogCatData appLogData : data.values()) 
		{
			
			// Crashed packages that are already uninstalled are left out, so the list shrinks as
			// uninstalls succeed.
			if (OSUtils.isApplicationInstalled(appLogData.sPackageName))
			{
				listInstalledApps.add(new InstalledAppInfo(appLogData));				
			}
		}						
		
		sortInstalledAppsListByNumCrashes(listInstalledApps);
		return listInstalledApps;
	}
	
	private void sortInstalledAppsListByNumCrashes(ArrayList<InstalledAppInfo> listInstalledApps)
	{
		Collections.sort(listInstalledApps, new Comparator<InstalledAppInfo>() {
			@Override
			public int compare(InstalledAppInfo lhs, InstalledAppInfo rhs) 
			{
				// Negating the comparison sorts in descending order, so 7 crashes comes before 2.
				// Collections.sort is stable, so equal counts keep the map's iteration order.
				return -MathUtils.compareInt(lhs.nFatalExceptions, rhs.nFatalExceptions);				
			}
		});
	}	
	
	private void checkIfAppsListEmpty()
	{
		TextView txtEmpty = (TextView) findViewById(R.id.txt_fix_apps_crashes_no_installed_apps); 
		if(installedApps.isEmpty())
		{					
			txtEmpty.setVisibility(View.VISIBLE);
			
			btnUninstallApps.setEnabled(false);
						
			// User has nothing to remove, the skip button will now be used as confirmation for passing the test			
			btnSkip.setText(R.string.DONE);
		}
		else
		{
			txtEmpty.setVisibility(View.GONE);
			
			// Newly built entries are all ticked, so enabling the button here agrees with
			// isAtLeastOneAppSelected.
			btnUninstallApps.setEnabled(true);
		}
	}
	
	private void updateUninstallButton()
	{
		btnUninstallApps.setEnabled(isAtLeastOneAppSelected());
	}
	
	private boolean isAtLeastOneAppSelected()
	{
		for(InstalledAppInfo app: installedApps)
			if(app.bIsSelected)
				return true;
		
		return false;
	}
	
	
	
}

/*
 * Lists user-installed apps with their sizes so the user can pick some and uninstall them one
 * after another, then reports the outcome to the running MemoryFixProcedure, which also supplies
 * the list limit and the whitelist. onCreate wires views and buttons while the list is still
 * empty. onResume also runs after returning from each uninstall screen; it refreshes the memory
 * figures, rebuilds the list when it changed and sets the uninstall button. Confirmed uninstalls
 * drain a stack of selected apps, opening one ACTION_DELETE screen per result callback, and an
 * empty stack ends the fix with SUCCESS. Subclasses supply resource ids, memory figures and an
 * extra package filter.
 */
package de.meldalio.android.smartphonehilfe.fixes.software;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.Fix;
import de.meldalio.android.smartphonehilfe.engine.Solution;
import de.meldalio.android.smartphonehilfe.engine.TestProcedureActivity;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Formatting;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.math.MathUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * This activity allows to select and uninstall installed apps.
 */
public abstract class MemoryFixActivity extends TestProcedureActivity {
	// ********************************************************************************************
	// * CONSTANTS
	// ********************************************************************************************

	private static final int CODE_UNINSTALL_APP = 552;

	// ********************************************************************************************
	// * PROTECTED FIELDS
	// ********************************************************************************************

	protected int nBlueScreenInfo;
	/**
	 * These resource ids are assigned in the subclass's init(), and onCreate reads them right
	 * after init() returns; any id left unassigned stays zero.
	 */
	protected int nHeaderResId;
	protected int nMessageNoApps;
	protected int nMessageNoAppsMemoryTooSmall;
	protected int nSubHeaderResId;
	protected int nTitleResId;

	// ********************************************************************************************
	// * PRIVATE FIELDS
	// ********************************************************************************************

	private ArrayList<InstalledAppInfo> installedAppsList = new ArrayList<MemoryFixActivity.InstalledAppInfo>();
	/**
	 * Holds the selected apps still waiting for their uninstall screen. uninstallSelectedApps
	 * fills it, and one app is popped per uninstall result, so it is empty again when the last
	 * screen returns.
	 */
	private Stack<InstalledAppInfo> appsToUninstall = new Stack<MemoryFixActivity.InstalledAppInfo>();
	private InstalledAppsAdapter adapter;
	private ListView mAppsList;
	private CheckBox checkboxSelectAll;
	private TextView txtPercentMemoryFree;
	private RelativeLayout btnUninstallApps;
	private MemoryFixProcedure fixProcedure;
	/**
	 * Set while updateSelectAllCheckbox changes the select-all box, so its listener does not take
	 * that change as a user action and overwrite every app's selection.
	 */
	private boolean isUpdatingSelectAllProgrammatically = false;

	// ********************************************************************************************
	// * PRIVATE CLASS
	// ********************************************************************************************

	private class InstalledAppInfo {
		String sName;
		String sInstallDir;
		String sPackageName;
		/**
		 * Size that OSUtils reports for the install directory; it drives the sort order and the
		 * size text in each row.
		 */
		long nAPKSizeBytes;
		Drawable icon;
		/**
		 * Starts as the test-result default and then follows the row checkbox or the select-all
		 * box; uninstallSelectedApps reads it.
		 */
		boolean bIsSelected;
		/**
		 * Position in the filtered enumeration order, assigned before sorting, so it stays with
		 * the app and serves as the adapter's item id.
		 */
		int nID;
	}

	// ********************************************************************************************
	// * OVERRIDDEN METHODS - ACTIVITY
	// ********************************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.dbg("MemoryFixActivity", "onCreate");
		setContentView(R.layout.fix_memory_installed_apps);

		// Runs first so the subclass can assign the resource id fields that the setText calls
		// below read.
		init();

		// The procedure that started this activity. Its list limit and whitelist shape the list,
		// and its reportResult hands the outcome back.
		fixProcedure = (MemoryFixProcedure) Fix.getCurrentlyRunningFixProcedure();
		adapter = new InstalledAppsAdapter();

		/* Initialise list of installed Apps */
		mAppsList = (ListView) findViewById(R.id.list_installed_apps);
		// The adapter reads installedAppsList directly, which is still empty here; onResume fills
		// it.
		mAppsList.setAdapter(adapter);

		((TextView) findViewById(R.id.header_txt_title)).setText(nTitleResId);

		/*
		 * Change position and margins of top title and desc RelativeLayout programmatically
		 */
		TextView relTitle = (TextView) findViewById(R.id.reltoptitle);
		TextView relDesc = (TextView) findViewById(R.id.reltopdesc);
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) relTitle.getLayoutParams();
		RelativeLayout.LayoutParams descParams = (RelativeLayout.LayoutParams) relDesc.getLayoutParams();
		titleParams.topMargin = OSUtils.getDip(this, getResources().getDimension(R.dimen.defaultSpacing));
		// title is aligned to the top of its parent
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		descParams.topMargin = OSUtils.getDip(this, getResources().getDimension(R.dimen.header_back_img_bottom_margin_double));
		relTitle.setLayoutParams(titleParams);
		relDesc.setLayoutParams(descParams);

		/* Formatting top layout TextViews with common font and centered */
		relTitle.setTypeface(App.fontCommon, Typeface.BOLD);
		relTitle.setGravity(Gravity.CENTER);
		relDesc.setGravity(Gravity.CENTER);

		/* setting header texts */

		relDesc.setText(nBlueScreenInfo);
		relTitle.setText(nSubHeaderResId);
		txtPercentMemoryFree = (TextView) findViewById(R.id.txt_fix_memory_load_header);
		initButtons();

		// set top menu buttons
		if (App.get() != null) {
			App.get().initialiseTopMenu(this);
		}

		// Needs btnUninstallApps, which initButtons sets above. With the list still empty, this
		// first shows the no-apps message and hides the select-all row until onResume fills the
		// list.
		checkIfAppsListEmpty();
		checkboxSelectAll = (CheckBox) findViewById(R.id.check_memory_select_all);
		checkboxSelectAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isUpdatingSelectAllProgrammatically) {
					setAllAppsSelected(isChecked);
				}
			}
		});
		// If this changes the box, the listener runs setAllAppsSelected on the still empty list,
		// so only the adapter and the button refresh. The apps built later in onResume get the
		// same default in getInstalledAppsList.
		checkboxSelectAll.setChecked(fixProcedure.wasTestResultNotOk());
		printWhiteListPackages();

	}

	protected abstract void init();

	private void initButtons() {
		btnUninstallApps = (RelativeLayout) findViewById(R.id.btn_uninstall_apps);

		btnUninstallApps.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uninstallSelectedAppsConfirm();
			}
		});

		RelativeLayout btnSkip = (RelativeLayout) findViewById(R.id.btn_fix_memory_load_skip);
		btnSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				skipFix();
			}
		});
		btnSkip.setBackgroundResource(R.drawable.selector_bottom_button_grey);

		/*
		 * setting button texts.
		 */
		TextView btnTopText = (TextView) btnUninstallApps.findViewById(R.id.relbottomtitle);
		btnTopText.setText(getString(R.string.OPTIMIZE));
		TextView btnBottomText = (TextView) btnSkip.findViewById(R.id.relbottomtitle);
		btnBottomText.setText(getString(R.string.SKIP));

		ImageView btnBottomIcon = (ImageView) btnSkip.findViewById(R.id.relbottomicon);
		btnBottomIcon.setImageResource(R.drawable.skip);

		ImageView btnHeaderBack = (ImageView) findViewById(R.id.header_back_img);
		btnHeaderBack.setImageResource(R.drawable.close);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Also runs after each uninstall screen closes, so the memory figures and the list reflect
		// the removal.
		updateMemoryUsageDisplay();
		updateInstalledAppsList();
		// Comes after the list update, because a rebuild resets the selections that decide whether
		// the button is enabled.
		updateUninstallButton();
	}

	// ********************************************************************************************
	// * PRIVATE METHODS
	// ********************************************************************************************

	private void finishFix() {
		// Stays 0 if the subclass call throws, so the report then reads 0.
		float fPercent = 0;
		try {
			fPercent = getMemoryAvailablePercent();
		} catch (Exception e) {
			if (e != null) {
				Logger.error("MemoryFixActivity", "Error: " + e.getMessage());
			}
		}
		// Keeps at most one decimal: 37.46 becomes "37.5" and 40.0 becomes "40".
		DecimalFormat df = new DecimalFormat("#.#");
		String sPercentValue = df.format(fPercent);

		// report success
		String sDetails = getString(R.string.FIX_MEMORY_LOAD_FREE_AFTER_FIX).replace("$LEVEL", sPercentValue);
		// Hands the text to the procedure, which passes it on to its fix; finish then closes this
		// activity.
		fixProcedure.reportResult(Solution.SUCCESS, sDetails);
		finish();
	}

	private void skipFix() {
		// Reports SKIPPED with the generic skipped text and leaves the apps untouched.
		fixProcedure.reportResult(Solution.SKIPPED, App.get().getString(R.string.FIX_SKIPPED));
		finish();
	}

	private void uninstallSelectedAppsConfirm() {
		// Both buttons dismiss the popup first; only the YES button goes on to
		// uninstallSelectedApps.
		GUIUtils.showPopupBtn2(this, R.drawable.bg_popup_bad, 0, R.string.FIX_MEMORY_LOAD_UNINSTALL_APPS_CONFIRM, 0, R.string.NO,
		        R.drawable.button_neutral, new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        GUIUtils.dismissPopup();
			        }
		        }, R.string.YES, R.drawable.button_neutral, new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
				        GUIUtils.dismissPopup();
				        uninstallSelectedApps();
			        }
		        }, false);
	}

	private void uninstallSelectedApps() {
		// Clearing drops any entries left from an earlier run. Apps are pushed in list order, so
		// pop returns the last listed app first: selected apps A, B and C are offered as C, B, A.
		appsToUninstall.clear();
		for (InstalledAppInfo app : installedAppsList) {
			if (app.bIsSelected) {
				appsToUninstall.push(app);
			}
		}

		uninstallNextApp();
	}

	private void uninstallNextApp() {
		// With an empty stack nothing starts, so no result comes back and finishFix is not
		// reached.
		if (!appsToUninstall.isEmpty()) {
			uninstallApp(appsToUninstall.pop());
		}
	}

	private void uninstallApp(InstalledAppInfo app) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// The package: URI names the app for the system uninstall screen; its result returns with
		// CODE_UNINSTALL_APP.
		intent.setData(Uri.parse("package:" + app.sPackageName));
		startActivityForResult(intent, CODE_UNINSTALL_APP);
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so a cancelled or failed uninstall still moves on to the next
		// app. The stack is checked before popping, so the result of the last app finds it empty
		// and ends the fix.
		if (CODE_UNINSTALL_APP == requestCode) {
			if (appsToUninstall.isEmpty()) {
				finishFix();
			} else {
				uninstallNextApp();
			}
		}
	}

	private void updateInstalledAppsList() {
		// A rebuild happens only when the listed apps change: their count, or with a full list (at
		// the display limit) the packages in it. The comparison itself builds a full list with
		// icons and sizes. A rebuild resets every selection to the test-result default.
		ArrayList<InstalledAppInfo> currentApps = getInstalledAppsList();
		// Compares by position, so a change in order also counts as a change and triggers a
		// rebuild.
		boolean bListChanged = installedAppsList.size() != currentApps.size();
		for (int i = 0; !bListChanged && i < currentApps.size(); i++) {
			bListChanged = !currentApps.get(i).sPackageName.equals(installedAppsList.get(i).sPackageName);
		}
		if (bListChanged) {
			installedAppsList.clear();
			System.gc();
			installedAppsList = getInstalledAppsList();
			sortAppsBySize();
			adapter.notifyDataSetChanged();
			checkIfAppsListEmpty();
		}
	}

	private void sortAppsBySize() {
		Collections.sort(installedAppsList, new Comparator<InstalledAppInfo>() {
			@Override
			public int compare(InstalledAppInfo lhs, InstalledAppInfo rhs) {
				// Negates MathUtils.compareLong, which reverses its order; this is the same rule
				// the other overload uses for a fresh list.
				return -MathUtils.compareLong(lhs.nAPKSizeBytes, rhs.nAPKSizeBytes);
			}
		});
	}

	private ArrayList<InstalledAppInfo> getInstalledAppsList() {
		ArrayList<InstalledAppInfo> apps = new ArrayList<MemoryFixActivity.InstalledAppInfo>();
		final PackageManager packageManager = App.get().getPackageManager();

		String sOurPackageName = App.get().getPackageName();
		// Flags 0 asks only for basic package info; the label, icon and size are fetched per
		// package below.
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);

		int nLastUsedId = 0;
		int nTotalShownApps = 0;
		for (PackageInfo packageInfo : packages) {
			try {
				ApplicationInfo ai = packageInfo.applicationInfo;

				// Skips system apps, this app itself, whitelisted packages and whatever the
				// subclass rejects. An exception from any step, including shouldSkipApp, is caught
				// below and drops only that one package.
				if (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ai.packageName.equalsIgnoreCase(sOurPackageName)
				        || isAppInWhiteList(ai.packageName) || shouldSkipApp(ai.packageName)) {
					continue; // this is a system app or we dont want to show up
				}

				InstalledAppInfo app = new InstalledAppInfo();
				app.sName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
				app.sPackageName = packageInfo.packageName;
				app.sInstallDir = packageInfo.applicationInfo.sourceDir;
				app.icon = packageManager.getApplicationIcon(packageInfo.packageName);
				// Counts only the apps that pass the filter, so ids run 0, 1, 2 without gaps.
				app.nID = nLastUsedId++;
				// Every app starts selected exactly when the test result was not OK, matching the
				// select-all box set in onCreate.
				app.bIsSelected = fixProcedure.wasTestResultNotOk();

				app.nAPKSizeBytes = OSUtils.getAppInstalledSizeInBytes(app.sInstallDir);

				apps.add(app);
				nTotalShownApps++;
				// The cap applies in enumeration order before sorting: with a limit of 2 and three
				// eligible apps, the third one enumerated is left out even if it is the largest.
				if (nTotalShownApps >= fixProcedure.nMaxAppsToShowInList) {
					break; // enough apps listed, stop here
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sortAppsBySize(apps);

		return apps;
	}

	protected abstract boolean shouldSkipApp(String packageName) throws Exception;

	private void sortAppsBySize(ArrayList<InstalledAppInfo> apps) {
		Collections.sort(apps, new Comparator<InstalledAppInfo>() {
			@Override
			public int compare(InstalledAppInfo lhs, InstalledAppInfo rhs) {
				return -MathUtils.compareLong(lhs.nAPKSizeBytes, rhs.nAPKSizeBytes);
			}
		});
	}

	protected boolean isAppInWhiteList(final String sPackageName) {
		// if feature is not activated, return false
		if (!App.get().useWhiteList) {
			return false;
		}
		// if activated, then check if the application exists in list
		return fixProcedure.whitelistedPackageNames.contains(sPackageName.toLowerCase(Locale.US));
	}

	private void checkIfAppsListEmpty() {
		ScrollView scrlTxtEmpty = (ScrollView) findViewById(R.id.scrl_fix_memory_load);
		LinearLayout layoutCheckAll = (LinearLayout) findViewById(R.id.layout_check_select_all);
		// The empty state swaps the header text and leaves the scroll view as laid out. The filled
		// state hides the scroll view, restores nBlueScreenInfo and shows the select-all row.
		if (installedAppsList.isEmpty()) {
			((TextView) findViewById(R.id.reltopdesc)).setText(nMessageNoAppsMemoryTooSmall);
			btnUninstallApps.setEnabled(false);
			layoutCheckAll.setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.reltopdesc)).setText(nBlueScreenInfo);
			scrlTxtEmpty.setVisibility(View.GONE);
			btnUninstallApps.setEnabled(true);
			layoutCheckAll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Formats the free memory percentage and highlights it
	 */
	private void updateMemoryUsageDisplay() {
		float fPercent = 0;
		long nTotalMemory;
		long nAvailableMemory;

		// These ? defaults remain in the texts when a subclass call throws.
		String sPercentValue = "?";
		String sTotalMemory = "?";
		String sAvailableMemory = "?";
		try {
			nTotalMemory = (long) getTotalMemoryBytes();
			nAvailableMemory = (long) getAvailableMemoryBytes();
			// Float division times 100: 1.5e9 bytes free of 4e9 gives 37.5. The long casts drop
			// any fraction of the byte values first.
			fPercent = (float) nAvailableMemory / (float) nTotalMemory * 100;
			DecimalFormat df = new DecimalFormat("#.#");
			sPercentValue = df.format(fPercent);

			sTotalMemory = Formatting.printBytesReadably(nTotalMemory);
			sAvailableMemory = Formatting.printBytesReadably(nAvailableMemory);
		} catch (Exception e) {
			if (e != null) {
				Logger.error("MemoryFixActivity", "Error: " + e.getMessage());
			}
		}

		// Placeholders are replaced as plain text. The percent line is built outside the try, so
		// it always shows, with ? after a failure.
		String sLine = getString(R.string.FIX_MEMORY_LOAD_PERCENT_MEMORY_FREE).replace("$VALUE", sPercentValue);
		String sLineAvailOfTotal = getString(R.string.FIX_MEMORY_LOAD_MEMORY_FREE_OF_TOTAL);
		sLineAvailOfTotal = sLineAvailOfTotal.replace("$VALUE_FREE", sAvailableMemory);
		sLineAvailOfTotal = sLineAvailOfTotal.replace("$VALUE_TOTAL", sTotalMemory);

		Spannable WordtoSpan = new SpannableString(sLine);
		int startInd = sLine.indexOf(sPercentValue);
		// The +1 takes in the character after the value. In "37.5% free", start 0 and end 5 cover
		// "37.5%". If the value is missing, start is -1; if it ends the text, end is past the
		// length. Either way setSpan throws and the catch shows the text without highlight.
		int endInd = sPercentValue.length() + startInd + 1;
		int magenta = getResources().getColor(R.color.text_magenta);
		try {
			WordtoSpan.setSpan(new ForegroundColorSpan(magenta), startInd, endInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtPercentMemoryFree.setText(WordtoSpan);
		} catch (Exception e) {
			Logger.dbg(TAG, "sPercentValue not found, can't set WordtoSpan in MemoryFixActivity");
			txtPercentMemoryFree.setText(sLine);
		}
	}

	/**
	 * enable/disable the Uninstall button based on whether atleast one item is checked
	 */
	private void updateUninstallButton() {
		// Also called after every selection change, from setAllAppsSelected and from the row
		// checkbox listener.
		btnUninstallApps.setEnabled(isAtLeastOneAppSelected());
	}

	private boolean isAtLeastOneAppSelected() {
		for (InstalledAppInfo app : installedAppsList) {
			if (app.bIsSelected) {
				return true;
			}
		}
		return false;
	}

	// ********************************************************************************************
	// * PRIVATE METHODS - SELECT ALL
	// ********************************************************************************************

	private boolean areAllAppsSelected() {
		for (InstalledAppInfo app : installedAppsList) {
			if (!app.bIsSelected) {
				return false;
			}
		}
		// An empty list counts as all selected.
		return true;
	}

	private void updateSelectAllCheckbox() {
		isUpdatingSelectAllProgrammatically = true;
		checkboxSelectAll.setChecked(areAllAppsSelected());
		isUpdatingSelectAllProgrammatically = false;
	}

	/**
	 * Reached only when the user changes the select-all box. It changes the model and redraws the
	 * rows but does not touch the box itself.
	 */
	private void setAllAppsSelected(boolean bSelected) {
		for (InstalledAppInfo app : installedAppsList) {
			app.bIsSelected = bSelected;
		}
		adapter.notifyDataSetChanged();
		updateUninstallButton();
	}

	// ********************************************************************************************
	// * INNER CLASSES
	// ********************************************************************************************

	class InstalledAppsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Each method reads the current installedAppsList field, so the list that
			// updateInstalledAppsList swaps in shows after notifyDataSetChanged.
			return installedAppsList.size();
		}

		@Override
		public InstalledAppInfo getItem(int position) {
			return installedAppsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return installedAppsList.get(position).nID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final InstalledAppInfo app = installedAppsList.get(position);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call and convertView is not reused, so each row's
			// checkbox listener belongs only to the app at this position.
			View view = inflater.inflate(R.layout.app_list_item, null);
			GUIUtils.applyFontsToViewHierarchy(view);

			((ImageView) view.findViewById(R.id.img_appinmemory_icon)).setImageDrawable(app.icon);

			TextView txtName = (TextView) view.findViewById(R.id.txt_appinmemory_name);
			txtName.setText(app.sName);

			TextView txtMemoryUsage = (TextView) view.findViewById(R.id.txt_app_parameter);
			txtMemoryUsage.setText(Formatting.printBytesReadably((app.nAPKSizeBytes)));

			CheckBox checkIsSelected = (CheckBox) view.findViewById(R.id.check_app_select);
			// Set before the listener is attached, so restoring the stored state does not call
			// back into the model.
			checkIsSelected.setChecked(app.bIsSelected);
			checkIsSelected.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Updates the model first, so the button and select-all checks below see the
					// new state. The select-all update runs under the programmatic flag and does
					// not spread to other apps.
					app.bIsSelected = isChecked;
					updateUninstallButton();
					updateSelectAllCheckbox();
				}
			});
			return view;
		}
	}

	/**
	 * Subclasses return memory figures in bytes; updateMemoryUsageDisplay truncates them to long.
	 */
	protected abstract float getTotalMemoryBytes();

	protected abstract float getAvailableMemoryBytes();

	/**
	 * Read only by finishFix for the result text, which shows it as a percentage.
	 */
	protected abstract float getMemoryAvailablePercent();

	private void printWhiteListPackages() {
		// Logs a header line, then each whitelisted package name with one call per entry; onCreate
		// runs this once.
		Logger.sens(this.getClass().getName(), "Apps:");
		for (String curPkg : fixProcedure.whitelistedPackageNames) {
			Logger.sens(" ", curPkg);
		}
	}

}

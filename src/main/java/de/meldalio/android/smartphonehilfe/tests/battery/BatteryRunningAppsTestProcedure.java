package de.meldalio.android.smartphonehilfe.tests.battery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.engine.TestProcedure;
import de.meldalio.android.smartphonehilfe.engine.TestResult;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;
import de.meldalio.android.smartphonehilfe.utils.xml.ConfigurationException;
import de.meldalio.android.smartphonehilfe.utils.xml.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Counts running apps of other packages that are neither system apps nor whitelisted and whose
 * process hosts no running service. Only the first 100 such apps are listed.
 */
public class BatteryRunningAppsTestProcedure extends TestProcedure 
{
	// data
	private ArrayList<RunningAppInfo> runningApps = new ArrayList<RunningAppInfo>();
	private HashSet<String> processesWithRunningServices = new HashSet<String>();
	private HashSet<String> runningServices = new HashSet<String>();
	// apps pertaining to the whitelist are excluded
	private ArrayList<String> whitelistedPackageNames = new ArrayList<String>();

	// constants
	private static final int nMaxAppsToShowInList = 100;	// upper limit of apps listed in the result
	
	// tools
	private String TAG = "RunningAppsTestProcedure";
	
	private static final long serialVersionUID = 7341471279182544759L;
	
	@Override
	protected boolean isConfigurationObligatory()
	{
		return false;
	}
	
	@Override
	public void initialize(Attributes atts) 
	{
		// no data required from <test> tag
	}

	@Override
	protected void initializeTransientFields()
	{
	}

	@Override
	protected void onNestedXMLElementStarted(String localName, Attributes atts) 
	{
		if(localName.equals("white_list_app"))
		{
			// Names are stored in lower case so the whitelist check in updateRunningAppsList
			// matches regardless of case.
			String sName = XMLUtils.getAttribute(atts, "package_name", "TestAppsCrashes");
			
			whitelistedPackageNames.add(sName.toLowerCase());
		}
		else
			Logger.warn(TAG, "unknown nested tag: " + localName);
	}
	
	@Override
	protected void onNestedXMLElementEnded(String localName) 
	{
	}

	@Override
	protected void verify() throws ConfigurationException
	{
	}
	
	@Override
	public void run() 
	{
		// first, find services which run in each process
		fillRunningServicesList();
		
		// if the process has no service running, it is a user-feedback process
		updateRunningAppsList();
		
		// get the number of running user-feedback processes and append a fitting user comment
		String sNumRunningApps = Integer.toString(runningApps.size());
		String sComment = App.get().getString(R.string.TEST_BATTERY_RUNNINGAPPS_COMMENT);
			
		TestResult result = new TestResult();
		
		// show a list of all running apps as the result comment
		result.readableResult = sNumRunningApps + " " + sComment;
		result.comment = getRunningAppsNames(); 
		// The count of listed apps, so it never exceeds nMaxAppsToShowInList.
		result.data = (double) (runningApps.size());
		
		test.onCompleted(result);
		
		GUIUtils.dismissPopup();		
	}

	/**
	 * Builds one numbered line per app, for example "1. Mail\n2. Maps\n". An empty list yields the
	 * "no apps running" text instead.
	 */
	private String getRunningAppsNames() 
	{
		String res = "";
		if ( runningApps.size() == 0 )
		{
			res = App.get().getString(R.string.TEST_BATTERY_NOAPPS_RUNNING_CURRENTLY);
		}
		else
		{
			for (int i = 0; i < runningApps.size(); i++) 
			{
				// enumerate apps
				res += (i + 1) + ". " + runningApps.get(i).sName + "\n";
			}					
		}
		return res;
	}

	private void updateRunningAppsList() 
	{
		// Cleared first so a repeated run does not append the same apps again.
		runningApps.clear();
		
		ActivityManager activityManager = (ActivityManager) App.get().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		
		if(processes != null)
		{
			PackageManager packageManager = App.get().getPackageManager();
			RunningAppInfo app;
			String sOurPackageName = App.get().getPackageName();
			ApplicationInfo applicationInfo;
			
			int nTotalShownApps = 0;
			
			for (ActivityManager.RunningAppProcessInfo process : processes)
			{
				// The lookup uses the process name as a package name. A process named differently
				// from any package makes getApplicationInfo throw NameNotFoundException, and that
				// process is skipped.
				try
				{
					// get application info for the current process
					applicationInfo = packageManager.getApplicationInfo(process.processName, 0);
					if(applicationInfo != null)
					{
						// the process must not belong to this app
						if(applicationInfo.packageName.equalsIgnoreCase(sOurPackageName) == false)
						{
							// is this process a system app? if no, we add it, as it is a user-feedback process
							if(OSUtils.isAppSystemApp(applicationInfo.packageName) == false)
							{
								// The whitelist applies only when useWhiteList is set, and both
								// sides are compared in lower case.
								if(!App.get().useWhiteList || !whitelistedPackageNames.contains(applicationInfo.packageName.toLowerCase()))
								{
									// reduce false-positives by checking whether the process
									// does not host a running service
									if(hasRunningService(process.processName) == false)
									{
										app = new RunningAppInfo();
										app.sName = packageManager.getApplicationLabel(applicationInfo).toString();
										runningApps.add(app);
										Logger.info(TAG, "added to list of running apps: " + applicationInfo.packageName);
										
										nTotalShownApps++;
										// Stops scanning the remaining processes once 100 apps are
										// listed.
										if(nTotalShownApps >= nMaxAppsToShowInList)
											break;
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	private void fillRunningServicesList() 
	{
		ActivityManager activityManager = (ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most 1000 running services.
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(1000);
		
		Logger.info(TAG, "finding services and processes");
		
		// Cleared first so services stopped since an earlier run do not count.
		runningServices.clear();
		processesWithRunningServices.clear();
		
		for(int i = 0; i < runningServiceInfos.size(); ++i)
		{
			// one loop per running service
			ActivityManager.RunningServiceInfo serviceInfo = runningServiceInfos.get(i);
			String serviceName = serviceInfo.service.getClassName();
			String processName = serviceInfo.process;
			
			// collect raw data
			runningServices.add(serviceName);
			processesWithRunningServices.add(processName);
		}		
	}

	private boolean hasRunningService(String processName) 
	{
		boolean hasService =  isContainedInList(processName);
		if (hasService)
		{
			Logger.dbg(TAG, processName + " has running service");
			return true;
		}
		else
		{
			Logger.dbg(TAG, processName + " no service");
			return false;
		}
	}

	/**
	 * Matches in either direction, ignoring case, so "com.example" and "com.example:remote" count
	 * as the same process.
	 */
	protected boolean isContainedInList(String processName) 
	{
		processName = processName.toLowerCase();
		
		for(String curProcWithService : processesWithRunningServices)
		{
			curProcWithService = curProcWithService.toLowerCase();
			if(curProcWithService.contains(processName) || processName.contains(curProcWithService))
				return true;
		}
		
		return false;
	}

	@Override
	public void abort() 
	{
	}

	
	/**
	 * Only the display label is kept for the result list.
	 */
	private static class RunningAppInfo implements Serializable 
	{
		private static final long serialVersionUID = 7016586267884205427L;
		
		String sName;
	}
}

/*
 * Static helpers that query the Android platform for the app: they convert dp to pixels, run shell
 * commands and capture their output, read package data from PackageManager, and read or write
 * system and secure settings. Most methods reach the platform through the context returned by
 * App.get(), so that context must exist before they are called. The root check combines several
 * probes: a file check and a trial write under /system, shell commands run through
 * executeCommandLine, and the build tags. The storage and size helpers work from the sourceDir
 * path that PackageManager reports for a package.
 */
package de.meldalio.android.smartphonehilfe.utils.os;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.io.IOUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OSUtils
{
    /**
     * Log tag for most messages here; saveLogCatToFile passes the literal "OSUtils" instead.
     */
    private static String     TAG = "OSUtils";

    /**
     * Scales dp by densityDpi/160, where 160 dpi is the baseline density; e.g. 10 dp at 480 dpi
     * gives 10 * 3.0 = 30 px. The int cast truncates, so 3 dp at 240 dpi gives 4.5, which becomes
     * 4.
     */
    public static int getDip(Context ctx, float dp)
    {
        Resources r = ctx.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int)px;
    }

    /**
     * Copies the current logcat buffer into a file opened through
     * IOUtils.startWritingFileToSDCard; bDetailed adds the "-v long" output format. Any failure is
     * logged and swallowed, which can leave a partial or empty file, and the writer is closed in
     * finally whether or not reading succeeded.
     */
    public static void saveLogCatToFile(String sFileName, boolean bDetailed)
    {
        Writer osw = null;
        try
        {
            osw = IOUtils.startWritingFileToSDCard(sFileName);

            // -d dumps the log and exits, otherwise logcat keeps streaming
            Process process = Runtime.getRuntime().exec("logcat " + (bDetailed ? "-d -v long" : "-d"));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String sLine;
            while ((sLine = bufferedReader.readLine()) != null)
            {
                // readLine strips line terminators, so "\n" is appended to keep one log line per
                // output line.
                osw.append(sLine).append("\n");
            }
            osw.flush();
        }
        catch (Exception e)
        {
            Logger.error("OSUtils", "ERROR: " + e.getMessage());
        }
        finally
        {
            if (osw != null)
            {
                try
                {
                    osw.close();
                } catch (IOException e)
                { }
            }
        }
    }

    /**
     * Broadcasts the secret-code action with a URI built from the code 4636 through the
     * application context; nothing checks whether any receiver handled it.
     */
    public static void showPhoneDetails()
    {
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://4636"));
        App.get().sendBroadcast(intent);
    }

    public static long getAppBuildTimestamp() throws PackageManager.NameNotFoundException, IOException
    {
        return getAppBuildTimestamp(App.get().getPackageName());
    }

    /**
     * Opens the package's APK (ApplicationInfo.sourceDir) as a zip and returns the time stored for
     * its classes.dex entry, as ZipEntry.getTime reports it in epoch milliseconds. An unknown
     * package throws NameNotFoundException, and an unreadable APK throws IOException.
     */
    public static long getAppBuildTimestamp(String sPackageName) throws PackageManager.NameNotFoundException, IOException
    {
        PackageManager packageManager = App.get().getPackageManager();
        ApplicationInfo ai = packageManager.getApplicationInfo(sPackageName, 0);

        long nTimestamp = -1;

        ZipFile zf = new ZipFile(ai.sourceDir);

        ZipEntry ze = zf.getEntry("classes.dex");
        nTimestamp = ze.getTime();
        zf.close();

        return nTimestamp;
    }

    /**
     * Returns File.length of the single path, or 0 when it doesn't exist; it does not walk
     * directories, so a folder path does not give the sum of its contents.
     */
    public static long getAppInstalledSizeInBytes(String installPath)
    {
        long sizeInBytes = 0;
        File file = new File(installPath);
        if (file.exists())
        {
            sizeInBytes = file.length();
        }
        return sizeInBytes;
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and runs it without a shell, so pipes
     * and redirections are not interpreted. Only stdout is collected, with each line ending in
     * "\n", and then the process is destroyed. The result is "" when the command can't start or
     * reading throws.
     */
    public static String executeCommandLine(String sCommand)
    {
        String sResult = "";
		try
		{
	        Process process = Runtime.getRuntime().exec(sCommand);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String sLine = null;
			while ((sLine = in.readLine()) != null)
			{
				builder.append(sLine);
				builder.append("\n");
			}
			sResult = builder.toString();
			in.close();
			process.destroy();

			Logger.dbg(TAG, "Command succeeded: " + sCommand);
		}
        catch (Exception e)
		{
			Logger.error(TAG, "Error: " + e.getMessage());
		}
        return sResult;
    }

	/**
	 * The first two probes, a root APK under /system/app and a successful write into /system, each
	 * decide true on their own. Otherwise the read/write and test-keys probes only log, and the
	 * result is that of suBinaryPresent: true only if "which su" printed one of its two accepted
	 * paths.
	 */
	public static boolean isDeviceRooted()
	{
        String tag = "Rooting Test: ";
		boolean rooted = true;
		if (isSuperuserApkPresent())
		{
			Logger.info(tag, "/system/app/Superuser.apk found");
		}
		else if (canWriteToSystemFolder())
		{
			Logger.info(tag, "Can create file in system folder");
		}
		else
		{
			if (hasReadWritePermissions())
			{
				Logger.info(tag, "Can read protected data folder and change permissions");
			}
			if (deviceBuildHasTestKeys())
			{
				Logger.info(tag, "Test-keys found");
			}
			if (suBinaryPresent())
			{
				Logger.info(tag, "SU binary found");
			}
			else
			{
				rooted = false;
			}
		}

		return rooted;
	}

	
	private static boolean deviceBuildHasTestKeys()
	{
		// Build.TAGS can be null, so it is checked before calling contains.
		return ((Build.TAGS != null) && (Build.TAGS.contains("test-keys")));
	}


	/**
	 * Any Throwable, such as a SecurityException from exists(), counts as not present.
	 */
	private static boolean isSuperuserApkPresent()
	{
		boolean canCheckForFile = false;
		try
		{
			File file = new File("/system/app/Superuser.apk");
			canCheckForFile = file.exists();
		}
		catch (Throwable e)
		{ }

		return canCheckForFile;
	}

	/**
	 * Tries to create a file directly in /system. On a read-only system partition the PrintWriter
	 * constructor throws FileNotFoundException, which is caught, so the result is false. If the
	 * write succeeds, the file is deleted again so the probe leaves nothing behind.
	 */
	private static boolean canWriteToSystemFolder()
	{
		boolean canCreateFile = false;
		try
		{
			File file = new File("/system/TestFileDeleteMe.txt");
			PrintWriter pwInput = new PrintWriter(file);
			pwInput.println("Delete this file, it was made for testing only");
			pwInput.close();

			canCreateFile = file.exists();
			if (file.exists())
			{
				file.delete();
			}
		}
		catch (Throwable e)
		{ }

		return canCreateFile;
	}

	private static boolean suBinaryPresent()
	{
		boolean isFound = false;

		String command = "which su";

		executeCommandLine(command);
		String sRes = executeCommandLine(command);
		// strip line breaks from the command output
		sRes = sRes.replaceAll("\n", "");
		sRes = sRes.replaceAll("\r", "");
		Logger.info(TAG, "Result of >" + command + "<: " + sRes + ", length = " + sRes.length());
		// The output must equal one of the two paths exactly; su elsewhere, e.g. /sbin/su, gives
		// false, and several output lines joined by the stripping above fail both checks.
		if ((sRes.length() > 0) && (sRes.equals("/system/xbin/su") || sRes.equals("/system/bin/su")))
		{
			isFound = true;
		}

		return isFound;
	}

	/**
	 * Runs chmod 775 on the relative path "data", which resolves against the process's working
	 * directory, then lists it and runs chmod 771. The chmod results are not checked; any
	 * non-empty stdout from ls counts as access. Error text goes to stderr, which
	 * executeCommandLine discards.
	 */
	private static boolean hasReadWritePermissions()
	{
		boolean canReadWrite = false;

		String dirName = "data";

		executeCommandLine("chmod 775 " + dirName);
		String command = "ls -l " + dirName;
		String sRes = executeCommandLine(command);
		Logger.dbg(TAG, "Result of " + command + ": " + sRes);
		executeCommandLine("chmod 771 " + dirName);
		if (sRes.length() > 0)
		{
			canReadWrite = true;
		}

		return canReadWrite;
	}

    /**
     * An unknown package throws NameNotFoundException rather than returning false.
     */
    public static boolean isAppSystemApp(String sPackageName) throws PackageManager.NameNotFoundException
    {
        PackageManager pm = App.get().getPackageManager();
        ApplicationInfo ai = pm.getApplicationInfo(sPackageName, 0);

        // system flag set or installed outside /data/app/
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || !ai.sourceDir.startsWith("/data/app/");
    }

    /**
     * Asks ActivityManager for this one pid and converts its total private dirty memory from
     * kilobytes to bytes; e.g. 2048 kB gives 2,097,152 bytes.
     */
    public static long getRAMUsedByAppInBytes(ActivityManager.RunningAppProcessInfo process) throws Exception
    {
        ActivityManager activityManager = (ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE);

        int pidArray[] = new int[]{ process.pid };
        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pidArray);

        return 1024L * memoryInfos[0].getTotalPrivateDirty();
    }

    public static long getInternalMemoryUsedByAppInBytes(String sPackageName) throws Exception
    {
        return -1;
    }

    public static long getSDSpaceUsedByAppInstallationInBytes(String sPackageName) throws Exception
    {
        return -1;
    }


    public static boolean isAppInstalledOnSD(String sPackageName, Context context) throws Exception
    {
        boolean bIsOnSD = false;

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(sPackageName, 0);
        ApplicationInfo ai = pi.applicationInfo;

        String fileDir = ai.sourceDir;

        // The external storage path is checked before the fixed SD prefixes. Paths under /data/
        // or /system/ mean internal storage (false); any other location throws.
        String extFileDir = Environment.getExternalStorageDirectory().getPath();

        // Example: a sourceDir of /data/app/x.apk matches none of the three SD prefixes and falls
        // into the /data/ branch, so the result is false.
        if (fileDir.startsWith(extFileDir))
        {
            bIsOnSD = true;
        }
        else
        if (fileDir.startsWith("/mnt/sdcard/"))
        {
            bIsOnSD = true;
        }
        else
        if (fileDir.startsWith("/mnt/asec/"))
        {
            bIsOnSD = true;
        }
        else
        if (fileDir.startsWith("/data/") || fileDir.startsWith("/system/"))
        {
            // internal storage or the system partition
        }
        else
        {
            throw new RuntimeException("Unusual files directory on the device: " + fileDir + ". This device is probably not supported");
        }

        return bIsOnSD;
    }

    /**
     * Any exception from getApplicationInfo, normally NameNotFoundException for an unknown
     * package, means not installed.
     */
    public static boolean isApplicationInstalled(String sPackageName)
    {
        boolean installed = false;
        PackageManager packageManager = App.get().getPackageManager();
        try
        {
            packageManager.getApplicationInfo(sPackageName, 0);
            installed = true;
        }
        catch (Exception e)
        {
        }
        return installed;
    }

    /**
     * Returns the label PackageManager resolves for the package; when the lookup fails, the error
     * is logged and "(unknown)" is returned instead.
     */
    public static String getAppLabelFromPackageName(String sPackageName)
    {
        PackageManager pm = App.get().getPackageManager();
        ApplicationInfo ai = null;
        try
        {
            ai = pm.getApplicationInfo(sPackageName, 0);
        }
        catch (Exception e)
        {
            Logger.error(TAG, "can't get Application info for " + sPackageName);
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Collects the package name of each installed package in the order PackageManager returns
     * them; every call builds a new list.
     */
    public static ArrayList<String> getInstalledAppsPkgList()
    {
        ArrayList<String> sAppsPkgNames = new ArrayList<String>();
        sAppsPkgNames.clear();

        List<PackageInfo> packs = App.get().getPackageManager().getInstalledPackages(0);
        for (int i=0; i < packs.size(); i++)
        {
            try
            {
                PackageInfo p = packs.get(i);

                String sPackageName = p.packageName;

                // add the package name
                sAppsPkgNames.add(sPackageName);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return sAppsPkgNames;
    }


    /**
     * An unknown package makes getApplicationIcon throw NameNotFoundException, which propagates to
     * the caller.
     */
    public static Drawable getApplicationIcon(String sPackageName) throws Exception
    {
        PackageManager packageManager = App.get().getPackageManager();

        return packageManager.getApplicationIcon(sPackageName);
    }


    /**
     * True when at least one activity resolves an intent carrying only this action, counting only
     * activities that accept the DEFAULT category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }


    /**
     * A missing TEXT_SHOW_PASSWORD setting counts as 1, so the default reports passwords as
     * visible.
     */
    public static boolean getPasswordActiveState()
    {
        int visiblePassword = Settings.System.getInt(App.get().getContentResolver(),
                    Settings.System.TEXT_SHOW_PASSWORD, 1);
        return visiblePassword == 1;
    }

    /**
     * If password visible is true, password will be displayed visible, no matter what the current setting is.
     * If password visible is false, password will only be displayed for a very short time when editing it.
     * @param state state of the setting "passwords visible"
     */
    public static void setPasswordActiveState(boolean state)
    {
        // Writing system settings requires the WRITE_SETTINGS permission.
        Settings.System.putInt(App.get().getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, state ? 1 : 0);
    }



    /**
     * From API 17 on, the key name comes from Settings.Global, and before that from
     * Settings.Secure; a missing value counts as 0, meaning disabled.
     */
    public static boolean getUSBDebuggingState()
    {
        boolean state = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // >= 4.2
            if (Settings.Secure.getInt(App.get().getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1)
            {
                state = true;
            }
        }
        else
        {
            if (Settings.Secure.getInt(App.get().getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1)
            {
                state = true;
            }
        }
        return state;
    }

    /**
     * No default value is passed here, so a missing setting throws SettingNotFoundException
     * instead of reading as disabled.
     */
    public static boolean getUnknownAppState() throws Settings.SettingNotFoundException
    {
        boolean state = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // >= 4.2
            if (Settings.Secure.getInt(App.get().getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS) == 1)
            {
                state = true;
            }
        }
        else
        {
            if (Settings.Secure.getInt(App.get().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1)
            {
                state = true;
            }
        }
        return state;
    }

    /**
     * A missing package_verifier_enable setting counts as 1, i.e. enabled; any value other than 1
     * gives false.
     */
    public static boolean getVerifyAppsState()
    {
        boolean state = false;
        if (Settings.Secure.getInt(App.get().getContentResolver(), "package_verifier_enable", 1) == 1)
        {
            state = true;
        }
        else
        {
            state = false;
        }
        return state;
    }
}

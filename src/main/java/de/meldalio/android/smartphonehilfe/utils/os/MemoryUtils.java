/*
 * Reports RAM and storage sizes in bytes, using /proc/meminfo, ActivityManager and StatFs on the
 * external and data directories.
 */
package de.meldalio.android.smartphonehilfe.utils.os;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MemoryUtils {

	/**
	 * Reads only the first line of /proc/meminfo, expected to be the total in kB such as
	 * "MemTotal:  2048000 kB". Splitting on runs of spaces puts the number at index 1, and
	 * shifting left by 10 multiplies by 1024, giving 2097152000. Read or parse failures are thrown
	 * to the caller.
	 */
	public static long getTotalRAMBytes() throws Exception {
		BufferedReader readStream = new BufferedReader(new FileReader("/proc/meminfo"));
		String sMemLine = readStream.readLine();

		readStream.close();

		String[] sSplitMem = sMemLine.split("[ ]+");
		return Long.valueOf(sSplitMem[1]) << 10; // convert to bytes
	}

	public static long getAvailableRAMBytes() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) App.get().getSystemService(
				Context.ACTIVITY_SERVICE);

		activityManager.getMemoryInfo(memoryInfo);

		return memoryInfo.availMem;
	}

	/**
	 * Both block values are widened to long before multiplying so large cards do not overflow int,
	 * e.g. 4,000,000 blocks of 4096 bytes is 16,384,000,000. Any error is logged and 0 returned,
	 * so 0 can also mean failure; the available-bytes method below works the same way.
	 */
	public static long getTotalSDCardBytes() {
		long nBytes = 0;
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			nBytes = ((long) stat.getBlockCount()) * ((long) stat.getBlockSize());
		} catch (Throwable e) {
			if (e != null) {
				Logger.error("WTG:", "error: " + e.getMessage());
			}
		}

		return nBytes;
	}

	public static long getAvailableSDCardBytes() {
		long nBytes = 0;
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			nBytes = ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
		} catch (Throwable e) {
			if (e != null) {
				Logger.error("WTG:", "error: " + e.getMessage());
			}
		}

		return nBytes;
	}

	/**
	 * Unlike the SD card methods these catch nothing, so a StatFs failure reaches the caller.
	 */
	public static long getAvailableInternalMemoryBytes() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}

	public static long getTotalInternalMemoryBytes() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long totalBlocks = stat.getBlockCount();

		return totalBlocks * blockSize;
	}

	/**
	 * Only the fully mounted state counts; a read-only mount returns false.
	 */
	public static boolean isExternalStorageAvailable() {
		String sState = Environment.getExternalStorageState();
		if (sState.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}

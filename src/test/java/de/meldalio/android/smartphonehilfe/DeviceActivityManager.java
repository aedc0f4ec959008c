/*
 * Robolectric shadow of ActivityManager that lets tests feed known memory figures and check which
 * packages the app asked to stop. killed is static and nothing here clears it, so its entries
 * carry over between tests until a test clears the list.
 */
package de.meldalio.android.smartphonehilfe;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The device's part Robolectric leaves out: the memory of each process (the process of pid p uses
 * p MB) and every package whose background processes were killed.
 */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
	public static final List<String> killed = new ArrayList<>();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			// dalvikPrivateDirty is counted in kB, so pid times 1024 gives pid MB; for example,
			// pid 3 gives 3072 kB.
			infos[i].dalvikPrivateDirty = pids[i] * 1024;
		}
		return infos;
	}

	@Implementation
	protected void killBackgroundProcesses(String packageName) {
		killed.add(packageName);
	}
}

package de.meldalio.android.smartphonehilfe.fixes.software;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.os.MemoryUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

/** 
 * Subclass of {@link MemoryFixActivity}, configured for SD Card Memory.
 */
public class SDMemoryFixActivity extends MemoryFixActivity {

	
	/** 
	 * Gets the percentage of memory that is free on the SD card.
	 */
	@Override
	protected float getMemoryAvailablePercent() {
		long nTotalMemory = MemoryUtils.getTotalSDCardBytes();
		long nAvailableMemory = MemoryUtils.getAvailableSDCardBytes();
		// A total of 0 makes the float division yield NaN or Infinity instead of throwing. For
		// example, 2 GB free of 8 GB returns 25.0.
		return ((float)nAvailableMemory / (float)nTotalMemory) * 100;
	}

	@Override
	protected float getTotalMemoryBytes() {
		return MemoryUtils.getTotalSDCardBytes();
	}
	
	@Override
	protected float getAvailableMemoryBytes() {
		return MemoryUtils.getAvailableSDCardBytes();
	}

	
	/**
	 * For SD Card, skip all apps that aren't on the SD Card
	 */
	@Override
	protected boolean shouldSkipApp(String sPackageName) throws Exception {
		// Only apps installed on the SD card are listed. An exception from the lookup propagates
		// to the caller.
		return !OSUtils.isAppInstalledOnSD(sPackageName,this);
	}


	@Override
	protected void init() {
       nTitleResId = R.string.TEST_GROUP_SOFTWARE_TITLE; 
       nSubHeaderResId = R.string.TEST_SD_MEMORY_TITLE;
       nBlueScreenInfo = R.string.FIX_SD_MEMORY_INFO;
       nHeaderResId = R.string.FIX_SD_MEMORY_HEADER;
       nMessageNoApps = R.string.FIX_SD_MEMORY_NO_APPS;
       nMessageNoAppsMemoryTooSmall = R.string.FIX_SD_MEMORY_SD_TOO_SMALL;
	}
}

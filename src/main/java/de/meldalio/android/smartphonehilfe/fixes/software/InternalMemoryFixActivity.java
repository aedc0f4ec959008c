/*
 * Adapts MemoryFixActivity to internal storage: it supplies total and available bytes from
 * MemoryUtils, computes the free percentage, skips apps installed on the SD card, and sets the
 * screen's string resources in init.
 */
package de.meldalio.android.smartphonehilfe.fixes.software;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.os.MemoryUtils;
import de.meldalio.android.smartphonehilfe.utils.os.OSUtils;

public class InternalMemoryFixActivity extends MemoryFixActivity
{
	@Override
	protected float getMemoryAvailablePercent() {
		long nTotalMemory = MemoryUtils.getTotalInternalMemoryBytes();
    	long nAvailableMemory = MemoryUtils.getAvailableInternalMemoryBytes();
    	
    	// Float division gives the percentage, for example 2 GB free of 8 GB is 25.0. A total of
    	// zero gives NaN or Infinity rather than an exception.
    	return (float) nAvailableMemory / (float) nTotalMemory * 100.0f;
	}
	
	@Override
	protected float getTotalMemoryBytes()
	{
		// The long byte count is widened to float, which keeps only about 24 bits of precision on
		// large sizes.
		return MemoryUtils.getTotalInternalMemoryBytes();
	}
	
	@Override
	protected float getAvailableMemoryBytes()
	{		
		return MemoryUtils.getAvailableInternalMemoryBytes();
	}
	
	@Override
	protected boolean shouldSkipApp(String sPackageName) throws Exception
	{
		// Apps stored on the SD card are skipped, since removing them would not free internal
		// space.
		return OSUtils.isAppInstalledOnSD(sPackageName, this); // Skip apps installed on SD
	}
	

	@Override
	protected void init()
	{
		nTitleResId = R.string.TEST_GROUP_SOFTWARE_TITLE;
		nSubHeaderResId = R.string.TEST_INTERNAL_MEMORY_TITLE;
		nBlueScreenInfo = R.string.FIX_INTERNAL_MEMORY_INFO;
		nHeaderResId = R.string.FIX_INTERNAL_MEMORY_HEADER;
		nMessageNoApps = R.string.FIX_INTERNAL_MEMORY_NO_APPS;
		nMessageNoAppsMemoryTooSmall = R.string.FIX_INTERNAL_MEMORY_INTERNAL_TOO_SMALL;
		
	}
}

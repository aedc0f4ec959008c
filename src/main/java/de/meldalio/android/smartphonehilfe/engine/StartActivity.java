package de.meldalio.android.smartphonehilfe.engine;

import android.content.Intent;
import android.os.Bundle;

import com.crittercism.app.Crittercism;

import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.gui.WTGActivity;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/**
 * Subclasses supply both init paths. Each onCreate runs exactly one of them, or neither when the
 * activity is not the task root.
 */
public abstract class StartActivity extends WTGActivity  {

    @Override
    public void onCreate(Bundle bd) {
        super.onCreate(bd);
        Logger.dbg("StartActivity", "onCreate");
        // This runs before the task-root check, so even an instance that finishes at once stores
        // the display size.
        App.get().nDisplayWidth  =  GUIUtils.getDeviceWidth(this);
        App.get().nDisplayHeight = GUIUtils.getDeviceHeight(this);
        
        
        if (!isTaskRoot()) {
            Logger.dbg("StartActivity", "Not TaskRoot -> finish-return");
            finish();
            return;
        }
        if (App.bSendBugReports)
            Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        // Check if this activity was started to continue app diagnostics after reboot
        if(isRebootingDuringTest(bd))
        {
        	initOnReboot(bd);
            // Start DiagnosticsActivity immediately
            Logger.dbg("StartActivity", "App has rebooted, starting DiagnosticsActivity immediately");
            Intent intent = new Intent(this, DiagnosticsActivity.class);
            intent.putExtra("REBOOT_DURING_TEST", true);
            startActivity(intent);
        }
        else
        	initOnFreshLaunch(bd);
    }

    /** Check if app has rebooted during Diagnostics tests*/
	private boolean isRebootingDuringTest(Bundle bd)
	{
    	// The flag is read from the launching intent, not from the saved state bd. An intent
    	// without extras counts as a normal launch.
    	Bundle extras = getIntent().getExtras(); 
    	return (extras != null && extras.getBoolean("REBOOT_DURING_TEST",false));	
	}

	/** Init things on restart of app after a reboot during Diagnostics tests*/
	protected abstract void initOnReboot(Bundle bd);
	/** Init things on start of app as usual*/
	protected abstract void initOnFreshLaunch(Bundle bd);
}

/*
 * Resumes an interrupted diagnostics run after the device boots. It does so only if a reboot flag
 * was saved and the last state save lies at most 15 minutes back. The flag is read and cleared in
 * one step, so one boot can trigger at most one resume. The resume starts StartScreenActivity with
 * an extra marking the reboot.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.gui.StartScreenActivity;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;

public class BootReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
    {
      onDeviceReboot(context);
    }
  }

  private void onDeviceReboot(Context context)
  {
    // Cleared even when the run is not resumed, so a later boot never picks up a stale flag.
    boolean isRebootingDuringTest = getAndClearRebootFlag();
    if (isRebootingDuringTest)
    {
      // Example: a save 600 s before boot gives 600 > 900 false, so diagnostics resume; a save
      // 1000 s before does not.
      if (!haveSecsPassedSinceLastStateSave(15 * 60)) // Do this only if device is switched on again within the next 15 minutes
      {
        Logger.dbg("BootReceiver", "Resuming diagnostics after reboot");
        resumeDiagnosticsAfterReboot(context);
      }
      else
      {
        Logger.dbg("BootReceiver", "Not resuming diagnostics after reboot because too much time has passed");
      }
    }
  }

  private boolean getAndClearRebootFlag()
  {
    SharedPreferences prefs = App.get().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    boolean bRebootDuringTest = prefs.getBoolean("REBOOT_DURING_TEST", false);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("REBOOT_DURING_TEST", false);
    editor.commit();
    return bRebootDuringTest;
  }

  private boolean haveSecsPassedSinceLastStateSave(long secs)
  {
    SharedPreferences prefs = App.get().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    // A missing timestamp defaults to 0, giving an elapsed time since the epoch that always
    // exceeds the limit.
    long nSaveTimestamp = prefs.getLong("TIMESTAMP_STATE_SAVE", 0);
    long nCurTime = System.currentTimeMillis();
    long nSecsPassedSinceFlagSet = (nCurTime- nSaveTimestamp) /1000;

    Logger.dbg("BootReceiver", "Seconds passed since last power off: " + nSecsPassedSinceFlagSet);
    return nSecsPassedSinceFlagSet > secs;
  }

  private void resumeDiagnosticsAfterReboot(Context context)
  {
    Logger.dbg("BootReceiver", "resumeDiagnosticsAfterReboot");

    Intent myStarterIntent = new Intent(context, StartScreenActivity.class);
    // NEW_TASK is needed because a receiver's context is not an activity.
    myStarterIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    myStarterIntent.putExtra("REBOOT_DURING_TEST", true);

    context.startActivity(myStarterIntent);
    Toast.makeText(context, R.string.DIAGNOSTICS_RESUMING, Toast.LENGTH_SHORT).show();
  }
}

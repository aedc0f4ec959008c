/*
 * Remembers whether Wi-Fi was enabled when takeSnapshot was called and holds that in one static
 * instance. After the tests, restoreToSnapshot compares the saved state with the current one. If
 * they differ, it asks the user in a popup whether to switch Wi-Fi back. Nothing changes without a
 * YES. The snapshot stays until clear is called.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import de.meldalio.android.smartphonehilfe.R;
import de.meldalio.android.smartphonehilfe.utils.gui.GUIUtils;
import de.meldalio.android.smartphonehilfe.utils.io.Logger;
import de.meldalio.android.smartphonehilfe.utils.network.NetworkUtils;

public class DeviceStateSnapshot
{
  private boolean bIsWifiEnabled;

  private String TAG = "SmartphoneHilfe / Snapshot";
  /**
   * Holds at most one snapshot; each takeSnapshot replaces the previous one.
   */
  private static DeviceStateSnapshot snapshot;

  public DeviceStateSnapshot()
  {
    bIsWifiEnabled = NetworkUtils.isWiFiEnabled();
    Logger.dbg(TAG, "snapshot taken, WiFi before test: " + bIsWifiEnabled);
  }

  public void revertDeviceToSavedState(Context context)
  {
    Logger.dbg(TAG, "Snapshot exists, attempting to revert");
    // With no difference, no popup is shown. NO only dismisses the popup, and YES sets Wi-Fi to
    // the saved state and shows a toast.
    if (bIsWifiEnabled != NetworkUtils.isWiFiEnabled())
    {
      Logger.dbg(TAG, "WiFi state changed during network tests");
      Logger.dbg(TAG, "WiFi state was:" + bIsWifiEnabled);
      if (bIsWifiEnabled)
      {
        // wifi was on, tests changed that, offer to switch it on again
        GUIUtils.showPopupBtn2(context,
                R.drawable.bg_popup_neutral, 0, R.string.REENABLE_WIFI_Q,
                0, R.string.NO, R.drawable.button_neutral, GUIUtils.DISMISS_POPUP,
                R.string.YES, R.drawable.button_neutral, new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    NetworkUtils.setWifiEnabled(true);
                    GUIUtils.dismissPopup();
                    Toast.makeText(App.get(), App.get().getString(R.string.REENABLING_WIFI), Toast.LENGTH_LONG).show();
                  }
                }, false);
        Logger.dbg(TAG, "popup shown");
      }
      else
      {
        GUIUtils.showPopupBtn2(context,
                R.drawable.bg_popup_neutral, 0, R.string.REDISABLE_WIFI_Q,
                0, R.string.NO, R.drawable.button_neutral, GUIUtils.DISMISS_POPUP,
                R.string.YES, R.drawable.button_neutral, new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    NetworkUtils.setWifiEnabled(false);
                    GUIUtils.dismissPopup();
                    Toast.makeText(App.get(), App.get().getString(R.string.REDISABLING_WIFI), Toast.LENGTH_LONG).show();
                  }
                }, false);
        Logger.dbg(TAG, "popup shown");
      }
    }
  }

  public static void takeSnapshot()
  {
    snapshot = new DeviceStateSnapshot();
  }

  public static void clear()
  {
    snapshot = null;
  }

  public static boolean exists()
  {
    return snapshot != null;
  }

  public static void restoreToSnapshot(Context context)
  {
    // Without a snapshot this does nothing. The snapshot is not cleared here, so a second call can
    // show the popup again.
    if (snapshot != null)
      snapshot.revertDeviceToSavedState(context);
  }
}

package de.meldalio.android.smartphonehilfe.utils.os;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.meldalio.android.smartphonehilfe.engine.App;

/**
 * @description Helper methods for working with SharedPreferences
 */
public class PreferenceUtils {

    /**
     * Save whether logs may be sent as an attachment
     * @param canSend boolean
     */
    public static void saveCanSendLogAttachment(boolean canSend) {
        // commit writes synchronously, so the value is on disk when this returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("canSndLgAttachment", canSend);
        editor.commit();
    }

    /**
     * Get whether logs may be sent as an attachment
     * @return boolean
     */
    public static boolean getCanSendLogAttachment() {
        // Returns false until a value has been saved; the key must match the one written above.
        return PreferenceManager.getDefaultSharedPreferences(App.get())
                .getBoolean("canSndLgAttachment", false);
    }




}

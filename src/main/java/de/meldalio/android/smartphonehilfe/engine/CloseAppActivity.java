/*
 * Ends the whole process as soon as it is created, after finishing itself and moving its task to
 * the back.
 */
package de.meldalio.android.smartphonehilfe.engine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Debug;

import de.meldalio.android.smartphonehilfe.utils.io.Logger;

/*
 * This class terminates the process.
 */
public class CloseAppActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Logger.dbg("CloseAppActivity", "closing app...");

		setResult(Activity.RESULT_CANCELED);
		finish();
		super.onDestroy();

		Debug.stopMethodTracing();
		Logger.dbg("SmartphoneHilfe/StartScreen", "exiting app from close Activity");
		moveTaskToBack(true);
		// Runs last, so nothing after it in this method executes.
		android.os.Process.killProcess(android.os.Process.myPid());
		return;
	}
}

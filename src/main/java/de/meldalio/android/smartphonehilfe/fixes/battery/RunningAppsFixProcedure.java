/*
 * Declares a plain class with no members and no declared supertype.
 */
package de.meldalio.android.smartphonehilfe.fixes.battery;

public class RunningAppsFixProcedure {
	
}

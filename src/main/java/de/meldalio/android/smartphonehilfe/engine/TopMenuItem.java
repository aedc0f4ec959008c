/*
 * An immutable pair of a menu label and its integer choice, set once in the constructor and read
 * through getters.
 */
package de.meldalio.android.smartphonehilfe.engine;

public class TopMenuItem {
	
	private String menuItemName;
	private int menuChoise;
	
	public TopMenuItem(String itemName, int menuChoise) {
		this.menuItemName = itemName;
		this.menuChoise = menuChoise;
	} 
	
	public String getMenuItemName() {
		return this.menuItemName;
	}
	
	public int getMenuChoise() {
		return this.menuChoise;
	}
	
}

/*
 * Holds one mutable static int, dialogTheme, that any class can read.
 */
package app.resources;

public abstract class AppStyles {

	public static int dialogTheme = 2132017442;

}

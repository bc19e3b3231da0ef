/*
 * Stand-in for the OUYA SDK (not served by any registry): the controller settings, kept as told.
 */
package tv.ouya.console.api;

import android.content.Context;

public class OuyaController {
	private static boolean initialized;
	private static boolean cursorShown = true;

	public static void init(Context context) {
		initialized = true;
		cursorShown = true;
	}

	public static void showCursor(boolean show) {
		if (!initialized) {
			throw new IllegalStateException("OuyaController.init was not called");
		}
		cursorShown = show;
	}

	public static boolean isCursorShown() {
		return cursorShown;
	}
}

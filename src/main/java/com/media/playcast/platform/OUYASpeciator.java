/*
 * Platform variant chosen when OuyaFacade reports OUYA hardware. Construction initialises
 * OuyaController, A maps to ouya_o and B to ouya_a, and applyFocus hides the controller cursor.
 */
package com.media.playcast.platform;

import android.content.Context;

import com.media.playcast.OUYA.BAA.R;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;

public class OUYASpeciator extends PlatformSpeciator {
	
	// public
	public static boolean verifyPlatformIndicators() {
		return OuyaFacade.getInstance().isRunningOnOUYAHardware();
	}
	
	public OUYASpeciator(Context context) {
		OuyaController.init(context);
	}
	
	@Override
	public int getAButtonID() {
		return R.drawable.ouya_o;
	}
	
	@Override
	public int getBButtonID() {
		return R.drawable.ouya_a;
	}

	@Override
	public void applyFocus() {
		OuyaController.showCursor(false);
	}
}

/*
 * Returns OUYASpeciator when the OUYA hardware check passes, otherwise GenericSpeciator. The OUYA
 * check runs first, and the chosen platform is logged.
 */
package com.media.playcast.platform;

import android.content.Context;

import com.media.playcast.AWLChannel;

public final class PlatformSpeciatorFactory {
	
	public enum PLATFORM {
		PLATFORM_OUYA, PLATFORM_GENERIC
	};
	
	// public
	public static PlatformSpeciator createPlatformSpeciator(Context context) {
		PlatformSpeciator speciator;
		
		if (OUYASpeciator.verifyPlatformIndicators()) {
			AWLChannel.log("detected OUYA platform");
			speciator = new OUYASpeciator(context);
		}
		else {
			AWLChannel.log("detected GENERIC platform");
			speciator = new GenericSpeciator();
		}
		
		return speciator;
	}
}

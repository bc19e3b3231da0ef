/*
 * Builds one HardwareSpeciator per call. It takes the MediaCodec variant when configuration asks
 * for it, else TegraSpeciator when libnvomxadaptor.so is found on java.library.path, else
 * GenericSpeciator. Constructing the speciator also loads its native libraries, so this choice
 * decides which player library gets loaded.
 */
package com.media.playcast.hardware;

import android.content.Context;

import com.media.playcast.AWLChannel;
import com.media.playcast.Configuration;

import java.io.File;
import java.util.StringTokenizer;

public final class HardwareSpeciatorFactory {
	
	public enum HARDWARE {
		HARDWARE_TEGRA, HARDWARE_GENERIC
	};
	
	// public
	public static HardwareSpeciator createHardwareSpeciator(Context context) {
		HardwareSpeciator speciator;
		
		if (Configuration.CONFIG_USEMEDIACODEC) {
			AWLChannel.log("selected MEDIACODEC hardware");
			speciator = new MediaCodecSpeciator(context);
		}
		else if (checkSystemLibrary("nvomxadaptor")) {
			AWLChannel.log("detected TEGRA hardware");
			speciator = new TegraSpeciator(context);
		}
		else {
			AWLChannel.log("detected GENERIC hardware");
			speciator = new GenericSpeciator(context);
		}
		
		return speciator;
	}
	
	// internal
	private static boolean checkSystemLibrary(String library) {
		String path = System.getProperty("java.library.path");
		StringTokenizer parser = new StringTokenizer(path, ":");
		String token = null;
		boolean systemhasit = false;
		
		while (!systemhasit && parser.hasMoreTokens()) {
			token = parser.nextToken();
			AWLChannel.log("checking for system library - path[" + token + "/lib" + library + ".so]");
			systemhasit = new File(token + "/lib" + library + ".so").exists();
		}
		
		return systemhasit;
	}
}

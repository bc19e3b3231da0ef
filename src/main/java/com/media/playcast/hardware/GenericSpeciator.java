/*
 * Software-decoder variant of HardwareSpeciator. Its constructor extracts and loads the
 * androidclient_player native library from the _sw raw resource, and it reports a ClientType start
 * attribute. Video size changes need no action here.
 */
package com.media.playcast.hardware;

import android.content.Context;
import android.view.SurfaceView;

import com.media.playcast.Configuration;
import com.media.playcast.OUYA.BAA.R;

import java.util.ArrayList;
import java.util.List;

public class GenericSpeciator extends HardwareSpeciator {
	
	// fields
	private static final String DEFAULT_CLIENT_TYPE = "iptv_stb";
	
	public GenericSpeciator(Context context) {
		loadResourceLibrary(context, "androidclient_player", R.raw.libandroidclient_player_sw);
	}
	
	@Override
	public List<String> getStartRequestAttributes() {
		List<String> attributes = new ArrayList<String>();
		attributes.add("ClientType");
		// The list holds a name followed by its value. A non-null ClientType override from
		// configuration wins; otherwise iptv_stb is sent.
		attributes.add((Configuration.CONFIG_CLIENTTYPE_OVERRIDE == null) ? DEFAULT_CLIENT_TYPE : Configuration.CONFIG_CLIENTTYPE_OVERRIDE);
		return attributes;
	}
	
	@Override
	public void handleVideoChange(SurfaceView surface, int width, int height) {
	}
}

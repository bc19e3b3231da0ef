/*
 * MediaCodec back end: constructing it extracts and loads the androidclient_player library from
 * the _mc raw resource; video size changes need no handling.
 */
package com.media.playcast.hardware;

import android.content.Context;
import android.view.SurfaceView;

import com.media.playcast.OUYA.BAA.R;

public class MediaCodecSpeciator extends HardwareSpeciator {
	
	public MediaCodecSpeciator(Context context) {
		loadResourceLibrary(context, "androidclient_player", R.raw.libandroidclient_player_mc);
	}
	
	@Override
	public void handleVideoChange(SurfaceView surface, int width, int height) {
	}
}

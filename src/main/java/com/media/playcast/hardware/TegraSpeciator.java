/*
 * Tegra decoder back end that loads two native libraries in turn: a TegraH264HWDecode build chosen
 * by Android SDK level, then the _tg androidclient_player library.
 */
package com.media.playcast.hardware;

import android.content.Context;
import android.os.Build;
import android.view.SurfaceView;

import com.media.playcast.OUYA.BAA.R;

public class TegraSpeciator extends HardwareSpeciator {
	
	// public
	public TegraSpeciator(Context context) {
		// Levels 16, 17 and 18 each get their own build; any other level, lower ones included,
		// falls through to the a44 build.
		switch (Build.VERSION.SDK_INT) {
			case 16:
				loadResourceLibrary(context, "TegraH264HWDecode", R.raw.libtegrah264hwdecode_a41);
				break;
			
			case 17:
				loadResourceLibrary(context, "TegraH264HWDecode", R.raw.libtegrah264hwdecode_a42);
				break;
			
			case 18:
				loadResourceLibrary(context, "TegraH264HWDecode", R.raw.libtegrah264hwdecode_a43);
				break;
			
			default:
				loadResourceLibrary(context, "TegraH264HWDecode", R.raw.libtegrah264hwdecode_a44);
				break;
		}
		loadResourceLibrary(context, "androidclient_player", R.raw.libandroidclient_player_tg);
	}
	
	@Override
	public void handleVideoChange(SurfaceView surface, int width, int height) {
	}
}

/*
 * The start's stand-in for the device's display: Robolectric's SurfaceView holder has no surface,
 * so this shadow (named in robolectric.properties) hands out one backed by a SurfaceTexture, as a
 * SurfaceView on a device does once it is laid out.
 */
package com.media.playcast.start;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface(new SurfaceTexture(0));

		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}

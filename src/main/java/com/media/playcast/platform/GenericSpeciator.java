/*
 * Default platform: the A and B prompts use the xbox_a and xbox_b drawables, and focus needs
 * nothing.
 */
package com.media.playcast.platform;

import com.media.playcast.OUYA.BAA.R;

public class GenericSpeciator extends PlatformSpeciator {
	
	// public
	@Override
	public int getAButtonID() {
		return R.drawable.xbox_a;
	}
	
	@Override
	public int getBButtonID() {
		return R.drawable.xbox_b;
	}
}

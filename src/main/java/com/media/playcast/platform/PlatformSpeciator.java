/*
 * Supplies drawable IDs for the A and B button prompts; applyFocus does nothing by default.
 */
package com.media.playcast.platform;

public abstract class PlatformSpeciator {

	// public
	public abstract int getAButtonID();
	
	public abstract int getBButtonID();
	
	public void applyFocus() {
	}
}

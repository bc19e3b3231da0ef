/*
 * Declares one static logging entry point implemented in native code.
 */
package com.media.playcast;

public class AWLChannel
{
	public static native void log(String message);
}

/*
 * Base for decoder back ends: subclasses load their native player libraries in their constructors
 * through loadResourceLibrary, may add start-request attributes, and must handle video size
 * changes. The default attribute list is empty.
 */
package com.media.playcast.hardware;

import android.content.Context;
import android.view.SurfaceView;

import com.media.playcast.AWLChannel;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class HardwareSpeciator {
	
	/**
	 * Copies raw resource resid into filesDir as lib plus libname plus .so, replacing any earlier
	 * copy, then loads it by absolute path; for libname "foo" the file is libfoo.so. A copy
	 * failure surfaces as a RuntimeException and nothing is loaded.
	 */
	public static void loadResourceLibrary(Context context, String libname, int resid) {
		try (InputStream ris = context.getResources().openRawResource(resid);
			FileOutputStream fos = new FileOutputStream(context.getFilesDir() + "/lib" + libname + ".so")) {
			AWLChannel.log("extracting raw resource - source[" + context.getResources().getResourceName(resid) + "] target[" + libname + ".so]");
			byte buffer[] = new byte[1024];
			int size = 0;
			while ((size = ris.read(buffer, 0, buffer.length)) >= 0) {
				fos.write(buffer, 0, size);
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Loading comes after the try block, so the output stream is already closed when the
		// library is read.
		System.load(context.getFilesDir() + "/lib" + libname + ".so");
	}
	
	// public
	public List<String> getStartRequestAttributes() {
		return new ArrayList<String>();
	}

	public abstract void handleVideoChange(SurfaceView surface, int width, int height);
}

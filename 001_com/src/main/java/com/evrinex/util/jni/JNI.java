package com.evrinex.util.jni;

import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Log;
import com.evrinex.util.Text;

import java.io.File;

/**
 * Loads the platform's native library at most once. A failed attempt leaves loaded false, so the
 * next call tries again.
 */
public class JNI {

	/**
	 * Remember if the library has already been loaded.
	 */
	private static boolean loaded = false;

	/**
	 * Load the native JNI library for the current platform.
	 */
	public static void loadLibrary() throws UnsatisfiedLinkError {
		/*
		 * Have we already completed this operation? If so, then there is no
		 * reason to do it again.
		 */
		if (loaded) {
			return;
		}

		/*
		 * Note when we start loading this.
		 */
		long startTime = System.currentTimeMillis();

		/*
		 * Locate the correct system library to use.
		 */
		File libDir = Globals.getArubaLibLocation();

		File library;
		if (Globals.isWindows()) {
			library = new File(libDir, "libArubaJNI.dll");
		} else if (Globals.isMacOSX()) {
			library = new File(libDir, "libArubaJNI.jnilib");
		} else { // i.e., UNIX
			// Any platform that is neither Windows nor Mac OS X gets the ".so" name.
			library = new File(libDir, "libArubaJNI.so");
		}

		/*
		 * Load the library. If we cannot locate it, then report the problem
		 * and rethrow the error.
		 */
		try {
			System.load(library.getPath());
		} catch (UnsatisfiedLinkError ule) {
			System.err.println(Text.get("no_dc_lib"));
			Log.log.severe(Text.get("no_dc_lib"));
			Debug.debug.severe(Text.get("no_dc_lib"));
			Debug.debug.info(ule.getMessage());
			Debug.debug.info(library.getPath());
			// The error is rethrown so callers decide how to react. loaded stays false, so a later
			// call retries.
			throw ule;
		}

		/*
		 * We have now been loaded.
		 */
		loaded = true;

		/*
		 * Report how long loading took.
		 */
		Debug.debug.info("JNI.loadLibrary startup (ms): "
				+ (System.currentTimeMillis() - startTime));
	}

	/**
	 * The constructor is private because all methods are static.
	 */
	private JNI() {
	}
}

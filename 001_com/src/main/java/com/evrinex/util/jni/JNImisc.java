package com.evrinex.util.jni;

public class JNImisc {
	static {
		// A load failure escapes this initializer, and later uses of the class fail.
		JNI.loadLibrary();
	}

	/**
	 * Get the shared documents directory from the native library.
	 */
	public static native String getSharedDocumentsDirectory();

	private JNImisc() {
	}
}

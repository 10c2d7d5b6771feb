package com.evrinex.util.jni;

import com.evrinex.util.Log;
import com.evrinex.util.Text;

/**
 * Java half of a native registry value. It loads the library the same way awRegistry does, but its
 * libraryLoaded flag is kept separately.
 */
public class awRegistryValue {
	/**
	 * A pointer to the native awRegistryValue C++ code.
	 */
	protected long proxy = 0;

	/**
	 * Remember whether the native library was able to load.
	 */
	private static boolean libraryLoaded;

	/**
	 * Load the native library when the class is first used.
	 */
	static {
		try {
			/*
			 * Load up the library.
			 */
			JNI.loadLibrary();

			/*
			 * Remember that the library has been loaded.
			 */
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError ule) {
			/*
			 * The constructor will report the missing library.
			 */
			libraryLoaded = false;
		}
	}

	/**
	 * Throws ClassNotFoundException when the library did not load or native initialization fails.
	 */
	public awRegistryValue() throws ClassNotFoundException {
		/*
		 * Did we load the library fine? If not, then we are hosed and need to
		 * tell the world so.
		 */
		if (!libraryLoaded) {
			throw new ClassNotFoundException(
					"JNI library could not be loaded.");
		}

		/*
		 * Initialize the native counterpart.
		 */
		try {
			// Any Error from native initialization is reported and rethrown as
			// ClassNotFoundException with the original as the cause.
			initCPP();
		} catch (Error e) {
			System.err.println(Text.get("bad_dc_lib"));
			Log.log.severe(Text.get("bad_dc_lib"));
			throw new ClassNotFoundException(
					"JNI library could not be loaded.", e);
		}
	}

	/**
	 * Make sure that the native code is cleaned up.
	 * 
	 * @throws Throwable
	 */
	protected void finalize() throws Throwable {
		/*
		 * Make sure that the native code is cleaned up.
		 */
		this.free();

		/*
		 * Follow proper inheritence rules.
		 */
		super.finalize();
	}

	/**
	 * Actually access the native implementation of this function.
	 */
	private native void initCPP() throws ExceptionInInitializerError,
			NoClassDefFoundError;

	/**
	 * Get the native C++ code to clean up.
	 */
	private native void free() throws NoClassDefFoundError, NoSuchFieldError;

	/**
	 * If this class represents a key value, then access the data.
	 * 
	 * @return the data value for the selected key or an empty string
	 * 		otherwise 
	 */
	public native String getData() throws NoClassDefFoundError,
			NoSuchFieldError;
}

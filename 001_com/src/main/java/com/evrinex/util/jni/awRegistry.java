package com.evrinex.util.jni;

import com.evrinex.util.Log;
import com.evrinex.util.Text;

import java.util.List;

/**
 * Java half of a native registry object. No Java code here changes proxy from its initial 0.
 */
public class awRegistry {

	/**
	 * A pointer to the native awRegistry C++ code.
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
		// The load error is caught so the class still initializes. Each constructor call then
		// throws a checked ClassNotFoundException instead.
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
	public awRegistry(String key, boolean readonly)
			throws ClassNotFoundException {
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
			// Any Error from native initialization, linkage errors included, is reported and
			// rethrown as ClassNotFoundException with the original as the cause.
			initCPP(key, readonly);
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
	private native void initCPP(String root, boolean readonly)
			throws ExceptionInInitializerError, NoClassDefFoundError;

	/**
	 * Get the native C++ code to clean up.
	 */
	private native void free() throws NoClassDefFoundError, NoSuchFieldError;

	/**
	 * Set the default key for methods that interact with the registry. If the
	 * key does not exist, then this methods fails, so test the return value
	 * in order to detect an error.
	 */
	public native boolean openKey(String key, boolean readonly);

	/**
	 * Set the default key for methods that interact with the registry. If the
	 * key does not exist, then this methods fails, so test the return value
	 * in order to detect an error.
	 */
	public boolean openKey(String key) {
		// The one-argument form always opens the key with readonly false.
		return (openKey(key, false));
	}

	/**
	 * Get the value in the default key.
	 */
	public native awRegistryValue getValue(String value);
	
	/**
	 * Get a list of strings that represent the subkeys of the current key.
	 * 
	 * @return List&lt;String&gt; - A list of String objects that represent all
	 * of the subkey names of the current key; or if there are none, then an empty list
	 */
	public native List getSubkeys();
}

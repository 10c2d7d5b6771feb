/*
 * Loads a native library and wraps a native object: the static initializer loads the library, and
 * each constructor calls initCPP. If either step fails, the class prints and logs the same message
 * and exits the process with status 1. Finalization calls free before the superclass finalizer.
 */
package com.evrinex.util;

import com.evrinex.util.jni.JNI;

public class ArubaProxy
{
    private static final String BAD_DC_LIB = "bad_dc_lib";

    static {
        try
        {
			JNI.loadLibrary();
        }
        catch ( UnsatisfiedLinkError ule )
        {
            System.err.println(Text.get(BAD_DC_LIB));
            Log.log.severe(Text.get(BAD_DC_LIB));
            System.exit(1);
        }

    }

    public ArubaProxy ()
    {
        try
        {
            // Any Error is caught here, not only the declared ones, and it always ends the
            // process.
            initCPP();
        }
        catch (Error e)
        {
            System.err.println(Text.get(BAD_DC_LIB));
            Log.log.severe(Text.get(BAD_DC_LIB));
            System.exit(1);
        }
    }

    @Override
    protected void finalize () throws Throwable 
    {
        free();
        super.finalize();
    }

    public native boolean checkout()  
	    throws NoClassDefFoundError, NoSuchFieldError;

    public native void checkin()
		throws NoClassDefFoundError, NoSuchFieldError;

    private native void initCPP() 
	    throws ExceptionInInitializerError, NoClassDefFoundError;

    private native void free()
		throws NoClassDefFoundError, NoSuchFieldError;
	
	protected long arubaPtr = 0;  
}

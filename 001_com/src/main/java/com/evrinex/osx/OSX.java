/*
 * Declares a boolean callback interface and a static installer that takes one; the installer's
 * body returns immediately.
 */
package com.evrinex.osx;

public class OSX
{
    public interface BooleanCallBack
    {
        boolean run();
    }

    public static void installQuitHandler(BooleanCallBack callback)
    {
        return;
    }
}

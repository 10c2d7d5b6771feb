/*
 * Abstract predicate over a file name and its first bytes, and the common type of every criterion
 * TestFactory builds.
 */
package com.evrinex.greenbox.translators.tests;

public abstract class Test
{
    public abstract boolean evaluate(String filename, byte[] firstBytes);
}

package com.evrinex.workflows.tests;

/**
 * This class performs a unit of tests and evaluates whether certain criteria
 * are met. This is used to decide whether we'll treat a file as an acceptable
 * text file.
 */
public abstract class Test {
    /**
     * This method performs the test, and presumably uses both of its arguments.
     * 
     * @param filename
     *            the name of the file to test.
     * @param header
     *            the leading bytes of the file.
     * @return true iff the test passes.
     */
    abstract public boolean evaluate(String filename, byte[] header);
}

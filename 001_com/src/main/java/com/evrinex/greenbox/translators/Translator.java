package com.evrinex.greenbox.translators;

import com.evrinex.greenbox.translators.tests.Test;

/**
 * Class Translator represents a translator, but not one of its individual
 * processes. To get an actual process, use the method
 * createProcess(String[]). Class Translator can also be queried to
 * determine its characteristics, such as if it can execute, what limit if
 * any is placed on it, etc.
 */
public abstract class Translator {

	// ---CONSTRUCTOR---
	protected Translator() {
	}

	// ---METHODS---
	public abstract int getLimit();
	
	abstract String getAuthorizedApplications();

	public abstract boolean canExecute();

	public abstract String getIdentity();

	/**
	 * Note that this is a factory for Process objects.
	 * 
	 * @param arguments
	 *            The arguments to be applied when running the Process' command.
	 * @return A Process object with the appropriate data.
	 */
	public abstract com.evrinex.util.Process createProcess(String[] arguments);

	abstract String getID();

	abstract String[] getInputTypes();

	abstract String[] getOutputTypes();

	/**
	 * A null or empty flag is left out of the command line.
	 */
	abstract String getInputFlag();

	abstract String getOutputFlag();

	/**
	 * TranslationJob uses only the first entry and adds a leading dot if missing.
	 */
	public abstract String[] getInputSuffixes();

	public abstract String[] getOutputSuffixes();

	abstract Test getTest();
}

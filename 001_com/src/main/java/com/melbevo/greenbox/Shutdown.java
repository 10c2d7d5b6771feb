package com.melbevo.greenbox;

/**
 * Entry point that delegates to com.evrinex.greenbox.Shutdown.
 */
public class Shutdown {

	/** Constructor. */
	private Shutdown() {
	}

	/**
	 * Tell the system service shutdown routine to do its thing.
	 * 
	 * @param args Command-line arguments.
	 */
	public static void main(String[] args) {
		com.evrinex.greenbox.Shutdown.main(args);
	}
}

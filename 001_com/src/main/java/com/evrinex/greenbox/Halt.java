package com.evrinex.greenbox;

import com.evrinex.util.Globals;

public class Halt {
	/**
	 * Halt greenbox by sending HALT to its shutdown port.
	 * @param args Pass 'all' to halt all instances of greenbox.
	 */
	public static void main(String[] args) {
		Globals.setMainClass(Halt.class);

		// No arguments sends HALT to the first cached port, "all" sends HALT to every cached port,
		// and anything else does nothing.
		if ( args == null || args.length == 0 ) {
			// Shut down this instance.
			Shutdown.shutdown(false);
		} else if ( args.length == 1 && "all".equals(args[0]) ) {
			// Shut down all instances of the server
			Shutdown.shutdownAll(false);
		}
	}

	private Halt() {}
}

package com.evrinex.greenbox.commands;

import com.evrinex.greenbox.server.ShutdownHandler;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Process;
import com.evrinex.workflows.Response;

public class Quit
	implements Command
{
private static final String commandName = "Quit";

private boolean wantHelp = false;

/* ====================================================================================
 * Command API
 */
@Override
public Response run()
{
	Response r = new Response();

	if (wantHelp)
		r.setText(
			"Quit: Initiates a shutdown of GreenBox.\n" +
			"\tCommandFailed is returned if GreenBox is running as a service\n" +
			"\tand therefore cannot be shut down.\n");
	else if (Globals.isService())
		r.setStatus(Status.COMMAND_FAILED);
	else
	{
		// If we are not already quitting, start a thread to do so
		if (!Globals.setIsQuitting(true))
		{
			// Shutdown runs on its own thread so this response is returned at once, before the
			// possibly long wait.
			Thread t = new Thread(new Runnable() { public void run() { quit(); } }, "QuittingThread");
			t.start();
		}

		// Repeated Quit requests also get SUCCESS without starting another thread.
		r.setStatus(Status.SUCCESS);
	}

	return r;
}


/* ====================================================================================
 * Constructors
 */
protected Quit(String[] args)
{
	if (args == null || args.length <= 0 || args[0] == null)
		;

	else if (args[0].equals("help"))
        wantHelp = Debug.debugging();
}

public static String getCommandName() { return commandName; }


/* ====================================================================================
 * Local
 */
private Quit() {}
/// use command factory


	/**
	Shut down the Green Box process.

	We are running in a separate thread, so delays are OK and desirable.
	<p>
	We nap for a second and loop. After each nap the time doubles. If
	no processes are running or waiting, GreenBox is shut down. If
	the nap time exceeds 2^20 seconds, it's time to
	give up and shutdown anyway.
	*/
private static void quit()
	{
	// Naps of 1, 2, 4 … seconds. The sleeps run for doubled values up to 2^20 s, about 24 days in
	// total. The next value, 2^21 s in milliseconds, still fits in an int, but one more doubling
	// would overflow.
	int napTime = 1000;

		// Don't exit the loop while there are processes still running or
		// waiting to run and we haven't been waiting too long

		while (Globals.isQuitting()
			&& (Process.numberOfRunningProcesses() > 0
				|| Process.numberOfWaitingProcesses() > 0))
			{
			Debug.debug.info("Quit is napping " + napTime + " milliseconds.");

			if (Process.numberOfRunningProcesses() > 0)
				Debug.debug.info("\tNumber of running processes = " +
						Process.numberOfRunningProcesses());

			if (Process.numberOfWaitingProcesses() > 0)
				Debug.debug.info("\tNumber of waiting processes = " +
						Process.numberOfWaitingProcesses());

			// An interrupt only cuts this nap short; the doubling continues.
			try { Thread.sleep(napTime); } catch (InterruptedException ie) {}

			// Wait a bit more with each iteration, giving up once the
			// nap time exceeds 2^20 seconds.

			napTime *= 2;
			if (napTime > (1024 * 1024 * 1000))
				break;
			}

		if (Globals.isQuitting())
			ShutdownHandler.shutdown(false);
	}

} // class Quit

/*
 * Interactive console client for a GreenBox server. It takes the host from the first argument and
 * the port from the first PortCache entry, falling back to 1187. It then pings the server, and if
 * the ping fails it starts GreenBox.main with the same arguments on a new thread. Each typed line
 * is sent through the shared Client, and every field of the returned Response is printed. An empty
 * line or quit ends the loop without sending anything; Shutdown is sent first and then ends it.
 */
import com.evrinex.greenbox.GreenBox;
import com.evrinex.greenbox.commands.Client;
import com.evrinex.greenbox.misc.PortCache;
import com.evrinex.util.Globals;
import com.evrinex.workflows.Response;

import java.io.IOException;

/**
 * A test client.
 *
 */
public class TestClient {

	private static Client client;

	/**
	 * Main entry point.
	 * @param args The host to connect to, if any.
	 * @throws IOException If sending a command fails.
	 */
	public static void main(String[] args) throws IOException {
		Globals.setMainClass(TestClient.class);
		String host = "localhost";
		int port = 0;
		System.setProperty("greenbox.debug", "true");

		if (args.length > 0 && args[0] != null)
		{
			for (int i = 0; args != null && i < args.length; ++i)
			{
				host = new String(args[0]);
			}
			// Only a host other than localhost is copied into the greenbox.host system property.
			if (!"localhost".equals(host)) System.setProperty("greenbox.host",host);
		}
		int[] ports=PortCache.getData(null);
		if (ports != null && ports.length>0)
		{
			port = ports[0];
		}
		if (port == 0)
		{
			System.out.println("Unable to determine which port GreenBox is " +
					"running on, assuming 1187");
			port = 1187;
		}
		client = new Client(host,port);
		
		if (serverRunning())
		{
			System.out.println("A server is already running.");
		} else
		{
			System.out.println("Server is not running. " +
					"Starting server on port " +port+".");
			Thread thread = new Thread(new Runnable()
			{
				public void run()
				{
					GreenBox.main(args);
				}
			});
			thread.start();
		}
		String inputStr;
		do
		{
			inputStr = input("Command: ");
			// Read failures and end of input also yield an empty string, so they quit too.
			if("".equals(inputStr)) inputStr="quit";
			if ("quit".equals(inputStr)) break;
			Response output = client.send(inputStr);
			if (output != null)
			{
				System.out.println("JobID = "+output.getJobID());
				System.out.println("Status = "+output.getStatus());
				System.out.println("Message = "+output.getJobMessage());
				System.out.println("Stdout = "+output.getJobStdout());
				System.out.println("Stderr = "+output.getJobStderr());
				System.out.println("XML = "+output.getXML());
				System.out.println("File = "+output.getFile());
				System.out.println("% complete = "+output.getPercentComplete());
				System.out.println("Text = "+output.getText());
				System.out.println("Debug = "+output.getDebug());
				System.out.println("$? = "+output.getJobExitValue());
			}
		} while (!"Shutdown".equals(inputStr));
		// Ends the JVM, including the server thread if this client started one.
		System.exit(0);
	}

	private static boolean serverRunning()
	{
		try
		{
			// Only an IOException counts as not running; any returned Response, even null, means
			// running.
			client.send("Ping");
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Discards bytes already waiting on stdin, then reads one line. The line ends at CR, LF or the
	 * end of input and is returned without the terminator.
	 */
	private static String input(String prompt)
	{
		System.out.print(prompt);
		try
		{
			// Draining first stops a leftover LF after a CR from being read as an empty line,
			// which would quit.
			while (System.in.available() > 0)
				System.in.read();
		} catch (IOException e)
		{
			return "";
		}
		StringBuffer buf = new StringBuffer();
		while (true)
		{
			int chr;
			try
			{
				chr = System.in.read();
			} catch (IOException e)
			{
				break;
			}
			if (chr == '\r' || chr == '\n') break;
			if (chr == -1) break;
			buf.append((char)chr);
		}
		return new String(buf);
	}


	/**
	 * Do not use.
	 *
	 */
	private TestClient()
	{
		super();
	}
}

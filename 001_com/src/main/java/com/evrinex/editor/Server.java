package com.evrinex.editor;

import com.evrinex.actions.Workflow;
import com.evrinex.greenbox.commands.Client;
import com.evrinex.ui.ConfirmationDialog;
import com.evrinex.ui.Status;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Pair;
import com.evrinex.util.Text;
import com.evrinex.util.server.State;
import com.evrinex.workflows.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Utililty Class for communication with the Workflow Server.
 */
public class Server
{
  /**
   * Starts the Workflow Server.
   */
  public static void start()
  {
    // This starts the Workflow Server (if not running.)
    confirmServerRunning();
  }

  /**
   * Stops the Workflow Server.
   */
  public static void stop()
  {
    // Nothing is reported when no server for the current user is running.
    if(com.evrinex.util.server.Server.serverRunning(null, System.getProperty("user.name"), null))
    {
      Status.update(Text.get("stoppingServer"));
      State state = com.evrinex.util.server.Server.stopServer(null, System.getProperty("user.name"), null);
      // Only NOT_INSTALLED counts as stopped. Any other returned state is reported as a failure.
      if(state == State.NOT_INSTALLED)
        Status.update(Text.get("serverStopped"));
      else
        Status.update(Text.get("serverDidnotStop"));
    }
  }

  /**
   * Submits the specific file to the Workflow Server.
   * @param file
   */
  public static void submit(File file)
  {
    if(file == null || !file.exists() || !file.canRead())
      return;

    // The server may be started here, with a login prompt on Windows. -1 means it could not be
    // started or reached.
    int port = confirmServerRunning();
    if(port == -1)
      return;

    Client client = new Client(null, port);
    Response r = null;
    try
    {
      r = client.send("SubmitWorkflow", new String[]{file.getName()}, new File[]{file});
      if("Success".equals(r.getStatus()))
        return;
    }
    catch(IOException ioe)
    {
      Debug.debug.severe("SubmitWorkflow threw an IOException.");
      Debug.debug.info(ioe.getMessage());
    }
    // Reached both on a non-Success status and on an IOException.
    Status.update("FIXME: Submission of workflow failed.");
  }

  /**
   * Removed the named workflow from the Workflow Server.
   * @param file
   */
  public static void remove(String file)
  {
    if(file == null)
      return;

    int port = confirmServerRunning();
    if(port == -1)
      return;

    Client client = new Client(null, port);
    Response r = null;
    try
    {
      r = client.send("RemoveWorkflow", new String[]{file}, null);
      if("Success".equals(r.getStatus()))
        return;
    }
    catch(IOException ioe)
    {
      Debug.debug.severe("RemoveWorkflow threw an IOException.");
      Debug.debug.info(ioe.getMessage());
    }
    Status.update("FIXME: Removal of workflow failed.");
  }

  /**
   * Gets the list of loaded Workflows.
   * @return List<Pair<String, Boolean>> List of Workflow name and if it is enabled or not.
   */
  public static List<Pair<String, Boolean>> list()
  {
    int port = confirmServerRunning();
    if(port == -1)
      return null;

    Client client = new Client(null, port);
    Response r = null;
    try
    {
      r = client.send("ListWorkflows", null , null);
      if(!"Success".equals(r.getStatus()))
        return null;
    }
    catch(IOException ioe)
    {
      Debug.debug.severe("ListWorkflows threw an IOException.");
      Debug.debug.info(ioe.getMessage());
      return null;
    }

    String text = r.getText();
    // Null or very short replies are treated as an empty listing and give null, not an empty list.
    if(text == null || text.length() <=8)
      return null;

    String[] lines = text.split("\n");
    if(lines == null || lines.length == 0)
      return null;

    // lines is composed of the resource name and disabled or enabled separated by a space.
    // e.g. "John Doe disabled"
    List<Pair<String, Boolean>> pairs = new ArrayList<Pair<String, Boolean>>(lines.length);
    int i = 0;
    for(String line: lines)
    {
      // A trailing " enabled" or " disabled" is removed, and trailing empty strings are dropped.
      // "John Doe disabled" gives ["John Doe"]. A line where the marker also appears mid-line
      // splits into more parts and is skipped.
      String[]parts = line.split("(( dis)|( en))abled");
      if(parts == null || parts.length != 1)
        continue;
      // Lines are appended in server order, and the flag is true only for lines ending in
      // "enabled".
      pairs.add(i++, new Pair<String, Boolean>(parts[0], line.endsWith("enabled")));
    }
    return pairs;
  }

  /**
   * Enables or disables the selected Workflows.
   * @param pairs List<Pair<String, Boolean>> List of Workflow name and if it is enabled or not.
   */
  @SuppressWarnings("boxing")
  public static void enable(List<Pair<String, Boolean>> pairs)
  {
    if(pairs == null || pairs.isEmpty())
      return;

    int port = confirmServerRunning();
    if(port == -1)
      return;

    Client client = new Client(null, port);
    Response r = null;
    String[] args = new String[2];

    // Each pair is sent on its own. A failure or IOException is logged and the remaining pairs are
    // still sent.
    for(Pair<String, Boolean> pair: pairs)
    {
      try
      {
        args[0] = pair.getLeft();
        args[1] = pair.getRight() ? "enable":"disable";
        r = client.send("EnableWorkflow", args, null);
        if(!"Success".equals(r.getStatus()))
          Debug.debug.severe("Server.enable(): Failed to update workflow " + pair.getLeft());
      }
      catch(IOException ioe)
      {
        Debug.debug.severe("Server.enable(): threw an IOException.");
        Debug.debug.info(ioe.getMessage());
      }
    }
  }

  /**
   * Gets the named workflow.
   * @param workflowName Name of workflow to retrieve.
   * @return Workflow
   */
  public static Workflow getWorkflow(String workflowName)
  {
    // This starts the Workflow Server (if not running.)
    int port = confirmServerRunning();
    if(port == -1)
      return null;

    Client client = new Client(null, port);
    Response r = null;
    try
    {
      r = client.send("GetWorkflow", new String[]{workflowName}, null);
      if(!"Success".equals(r.getStatus()) || r.getXML() == null)
        return null;

      //Should only have a single workflow.
      List roots = r.getXML();
      // Only the first root is used. A root that is not an Element yields null.
      if(roots == null || roots.isEmpty() || roots.get(0) == null)
        return null;

      Object root = roots.get(0);
      if(!(root instanceof Element))
        return null;
      return new Workflow((Element)root);
    }
    catch(IOException ioe)
    {
      Debug.debug.severe("GetWorkflow threw an IOException.");
      Debug.debug.info(ioe.getMessage());
    }
    return null;
  }

  /**
   * Makes sure the Workflow Server is running, if not, it attemps to start it.
   * On Windows, this will prompt the user for a username, domain and password.
   * @return int port that the Workflow Server is listening on.
   */
  @SuppressWarnings("boxing")
  private static int confirmServerRunning()
  {
    // When a server is already running, no login is asked for and its port is returned directly.
    if(com.evrinex.util.server.Server.serverRunning(null, System.getProperty("user.name"), null))
      return com.evrinex.util.server.Server.getPort(true);

    LoginDialog dialog;
    String username = null;
    String domain = null;
    char[] password = null;
    int count = 0;
    Status.update(Text.get("startingServer"));

    State state = State.UNKNOWN;

    do
    {
    // DISABLED and logon failures are checked at the top of the next pass. On the first pass state
    // is UNKNOWN, so these checks only react to the previous start attempt, and they end the
    // method without retrying.
    if(state == State.DISABLED)
    {
      ConfirmationDialog cd = new ConfirmationDialog(null, Text.get("serverDisabled"), Text.get("ok"), null);
      cd.retrieveSize("serverDisabled", 300, 200);
      cd.setVisible(true);
      cd.saveSize("serverDisabled");
      return -1;
    }

    if(state == State.LOGON_FAILURE || state == State.DENIED)
    {
      ConfirmationDialog cd = new ConfirmationDialog(null, Text.get("logonFailed"), Text.get("ok"), null);
      cd.retrieveSize("logonFailed", 300, 200);
      cd.setVisible(true);
      cd.saveSize("logonFailed");
      com.evrinex.util.server.Server.stopServer(domain, username, password);
      return -1;

    }

        if(Globals.isWindows())
        {
          // The second argument is true only for the first prompt.
          dialog = new LoginDialog(null, count == 0);
          dialog.setVisible(true);
          // The previous password is zeroed before it is replaced by the new one.
          if(password != null)
            for(int i = 0; i < password.length; ++i)
              password[i] = 0;

          username = dialog.getUsername();
          domain = dialog.getDomain();
          password = dialog.getPassword();

          // Credentials not given, cancel button pressed.
          if(username == null)
            break;
        }
        // At most 5 start attempts are made. Off Windows, credentials stay null.
        ++count;
        state = com.evrinex.util.server.Server.startServer(domain, username, password);



    } while(count < 5 && state != State.RUNNING);

    // The last password is zeroed whether or not the start succeeded.
    if(password != null)
      for(int i = 0; i < password.length; ++i)
        password[i] = 0;

    if(state != State.RUNNING)
    {
      // Not reported when the user cancelled the login on Windows.
      if (!Globals.isWindows() || username != null)
        Status.update(Text.get("serverDidnotStart"));
      return -1;
    }

    // Wait for the server to start up and finish initializing.
    int port;
    count = 0;
    // Polls up to 5 times, one second apart, so roughly 5 seconds, until the server reports a port
    // of at least 1. An interrupted sleep just shortens that wait.
    while((port = com.evrinex.util.server.Server.getPort(true)) < 1)
    {
      Status.update("FIXME: Waiting for the server to start.");
      try
      {
        Thread.sleep(1000);
      }
      catch(InterruptedException ie)
      {
      }
      ++count;
      if(count > 4)
        break;
    }

    if(port < 1)
    {
      Status.update(Text.get("serverDidnotStart"));
      return -1;
    }

    Status.update(Text.get("serverStarted"));
    return port;
  }

  // Eliminate the default constructor.
  private Server(){}
}

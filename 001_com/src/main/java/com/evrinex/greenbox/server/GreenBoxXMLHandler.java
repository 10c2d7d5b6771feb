package com.evrinex.greenbox.server;

import com.evrinex.greenbox.commands.Command;
import com.evrinex.greenbox.commands.CommandFactory;
import com.evrinex.greenbox.commands.VanillaCommand;
import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.workflows.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This handler accepts a command, executes it, and
 * sends a response.
 *
 */
public class GreenBoxXMLHandler
implements Server.ClientHandler
{
    /**
     * Element in the request stating the name of the command to be executed.
     */
    private static final String COMMAND = "command";

    /**
     * Element in the request stating an argument to the command.
     */
    private static final String ARGUMENT = "arg";

    /**
     * This variable is true when the handler should no longer accept
     * new requests.
     */
    private static boolean shuttingDown = false;

    /**
     * This object is used to synchronize access to shuttingDown.
     */
    private static Object monitor = new Object();

    /**
     * <p>This method causes the handler to stop accepting new
     * requests.  Future requests that wish to see what the server is
     * doing will be sent a ShuttingDown message.</p>
     *
     * <p>This method does not wait for the handler to finish its threads.</p>
     */
    protected static void shutdown() {
        synchronized (monitor) {
            shuttingDown = true;
        }
    }


    /**
     * This method accepts a request to execute a command, executes the command,
     * and sends a response.
     * 
     * @param is The input stream from which to read a request.
     * @param os The OutputStream to which to send a response.
     */
    @Override
    public void run(InputStream is, OutputStream os) {
        synchronized (monitor) {
            if (shuttingDown) {
                Response r = new Response();
                r.setStatus("ShuttingDown");
                r.output(os);
                return;
            }
        }

        if (is == null) {
            Debug.debug.warning("No InputStream to GreenBoxXMLHandler.run()");
            return;
        }
        if (os == null) {
            Debug.debug.warning("No OutputStream to GreenBoxXMLHandler.run()");
            return;
        }

        byte [] buffer = FileSupport.readChunk(is);
        if (buffer == null) {
            Debug.debug.warning("Input stream contained no contents.");
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        SAXBuilder saxBuilder = new SAXBuilder(false);
        // Do not resolve external entities in client messages.
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = null;
        File [] files = null;
        try {
            doc = saxBuilder.build(bais);
        }
        catch (IOException e) {
            Debug.debug.warning("Failed to read message from client. ");
            Debug.debug.info(e.toString());
            return;
        }
        catch (JDOMException j) {
            Debug.debug.warning("Invalid XML file.");
            Debug.debug.info(j.toString());
            return;
        }

        try {
            files = FileSupport.readFilesWithHeaders(is);
        }
        catch (IOException ioe) {
            Debug.debug.warning("Bad data on input stream.");
        }

        Response r = process(doc, files, os);
        if (r != null) {
            r.output(os);
        }
    }

    /**
     * This method processes a request from the client and returns the
     * Response to send back.
     *
     * @param doc The Document built from client's request.
     * @param files The files sent by the client.
     * @param os The OutputStream to which to send the Response.
     */
    private Response process(Document doc, File [] files, OutputStream os) {
        Response r = new Response();
        if (doc == null) {
            return r;
        }

        Element root = doc.getRootElement();
        if (root == null) {
            Debug.debug.warning("No root element in client message.");
            return r;
        }

        Element commandElement = root.getChild(COMMAND);
        if (commandElement == null) {
            Debug.debug.warning("No \""+COMMAND+"\" element in root node.");
            return r;
        }

        String commandName = commandElement.getTextTrim();

        /* Get the arguments of the command from the XML document */
        ListIterator iter = root.getChildren(ARGUMENT).listIterator();
        List<String> argList = new LinkedList<String>();
        while (iter != null && iter.hasNext()) {
            argList.add(((Element)iter.next()).getTextTrim());
        }

        String [] sample = new String[0];
        Command command = CommandFactory.getCommandObject(commandName,
                                                          argList.toArray(sample),
                                                          files);
        if (command == null) {
            r.setStatus("NoSuchCommand");
            return r;
        }

        /* Execute this command and return its response */
        if(command instanceof VanillaCommand){
            VanillaCommand vc = (VanillaCommand) command;
            return vc.run(os);
        } else {
            return command.run();
        }
    }

}

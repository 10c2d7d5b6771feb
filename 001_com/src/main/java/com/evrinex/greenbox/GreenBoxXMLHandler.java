/*
 * Handles one client connection: it reads a chunk of XML from the input stream, then reads any
 * attached files that follow on the same stream, turns the "command" and "arg" elements into a
 * Command through CommandFactory, runs it and writes the resulting Response back. Server creates a
 * new instance for each connection, so the shutdown flag and its monitor are static and shared by
 * every instance. Once shutdown() has set the flag, each later call answers "ShuttingDown" without
 * reading its input.
 */
package com.evrinex.greenbox;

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
 * GreenBox's main XML client handler. It parses a command message from the
 * client, along with any attached files, runs the matching command and writes
 * the response back to the client.
 */
public class GreenBoxXMLHandler implements Server.ClientHandler {
    private static final String COMMAND = "command";

    private static final String ARGUMENT = "arg";

    /**
     * Only ever goes from false to true, and only under monitor.
     */
    private static boolean shuttingDown = false;

    private static Object monitor = new Object();

    protected static void shutdown() {
        synchronized (monitor) {
            shuttingDown = true;
        }
    }

    @Override
    public void run(InputStream inputStream, OutputStream outputStream) {
        // The flag is checked before the null-stream checks, so even a connection with no streams
        // gets a "ShuttingDown" attempt.
        synchronized (monitor) {
            if (shuttingDown) {
                Response response = new Response();
                response.setStatus("ShuttingDown");
                response.output(outputStream);
                return;
            }
        }

        if (inputStream == null) {
            Debug.debug.warning("No InputStream to GreenBoxXMLHandler.run()");
            return;
        }

        if (outputStream == null) {
            Debug.debug.warning("No OutputStream to GreenBoxXMLHandler.run()");
            return;
        }

        // Only the first chunk is parsed as XML; the bytes after it stay on inputStream for
        // readFilesWithHeaders, so this read must come first.
        byte[] buf = FileSupport.readChunk(inputStream);
        if (buf == null) {
            Debug.debug.warning("Input stream contained no contents.");
            return;
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buf);

        Response response;
        SAXBuilder builder = new SAXBuilder(false);
        // Client messages must not pull in external entities.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = null;
        try {
            // A read or parse failure logs a warning and returns without writing any reply to the
            // client.
            doc = builder.build(byteArrayInputStream);
        } catch (IOException e) {
            Debug.debug.warning("Failed to read message from client. " + e.getMessage());
            return;
        } catch (JDOMException e) {
            Debug.debug.warning("Invalid XML file. " + e.getMessage());
            return;
        }

        File[] files = null;

        try {
            // If reading fails, files stays null and the command still runs with no attachments.
            files = FileSupport.readFilesWithHeaders(inputStream);
        } catch (IOException e) {
            Debug.debug.warning("Bad data on input stream.");
        }

        response = process(doc, files, outputStream);
        // A null response writes nothing, leaving any output to what the command itself wrote.
        if (response != null)
            response.output(outputStream);
    }

    private Response process(Document inputXml, File[] files, OutputStream outputStream) {
        // Every early return below hands back this Response with no status set.
        Response response = new Response();

        if (inputXml == null)
            return response;

        Element rootNode = inputXml.getRootElement();
        if (rootNode == null) {
            Debug.debug.warning("No root element in client message.");
            return response;
        }

        // Get the command...
        Element e = rootNode.getChild(COMMAND);
        if (e == null) {
            Debug.debug.warning("No \"" + COMMAND + "\" element in root node.");
            return response;
        }

        String commandName = e.getTextTrim();

        // Get the arguments...
        ListIterator iter = rootNode.getChildren(ARGUMENT).listIterator();
        List<String> argList = new LinkedList<String>();
        // Arguments keep their document order, so a message with arg elements "a" then "b" yields
        // the array {"a", "b"}.
        while (iter != null && iter.hasNext()) {
            argList.add(((Element) iter.next()).getTextTrim());
        }

        Command command = CommandFactory.getCommandObject(commandName, argList.toArray(new String[0]), files);
        // The factory returns null for an unknown name, which the client sees as status
        // "NoSuchCommand".
        if (command == null) {
            response.setStatus("NoSuchCommand");
            return response;
        }

		/*
		 * A vanilla command is given the client's output stream so that it can
		 * write its result directly; other commands just return a response.
		 */
        if (command instanceof VanillaCommand)
            return ((VanillaCommand) command).run(outputStream);
        else
            return command.run();
    }
}

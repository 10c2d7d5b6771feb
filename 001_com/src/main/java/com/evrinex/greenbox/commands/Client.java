package com.evrinex.greenbox.commands;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.workflows.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** Sends commands to a running server and returns the result.
 *  If the host given to a constructor is null "localhost" is used.
 */
public class Client
{
	private static final int BUFFER_SIZE = 65536;

	private String host;
	private final int port;
	private final int timeout;

	public Client(String hostname, int port)
	{
		this.host = "localhost";
		if (hostname != null)
			this.host = hostname;
		this.port = port;
		this.timeout = 0;
	}

	/** Creates an instance of the Client class.
	 * If the hostname argument is null then "localhost" is returned 
	 * by the getHostname() method.
	 * @param hostname  hostname of the server we want work with.
	 * @param port  port number used by the server that we want push to.
	 * @param timeout   socket timeout in milliseconds. Zero means no
	 * timeout. A negative value is interpreted as 0.
	 */
	public Client(String hostname, int port, int timeout)
	{
		this.host = "localhost";
		if (hostname != null)
			this.host = hostname;
		this.port = port;
		this.timeout = ((timeout > 0) ? timeout : 0);
	}

	private Client()
	{
		this.host = "localhost";
		this.port = 0;
		this.timeout = 0;
	}

	public String getHostname()
	{
		return this.host;
	}

	public int getPort()
	{
		return this.port;
	}

	public int getTimeout()
	{
		return this.timeout;
	}

    /** Sends a plain text command.
     * @param   commandLine     the command to send.
     * @return  result of the command or null if nothing was read.
     * @throws IOException if an IO exception occurred.
     */
    public String sendPlainText(String commandLine)
        throws IOException
    {
        return sendPlainTextCommand(commandLine);
    }

    /** Sends a command but no files.
    * @param commandLine        to send.
    * @return response object containing the response from the server.
    * @throws IOException if an IO error occurred.
    */
    public Response send(String commandLine)
            throws IOException
    {
        return send(commandLine, (File[])null);
    }

    /** Sends a command but no files.
     * Null can be passed for the args parameter if there are no parameters
     * require for this command.
     * @param commandName   the name of the command.
     * @param args          the arguments required for the command.
     * @return the result of the command.
     * @throws IOException if an IO exception occurred. 
     */
    public Response send(String commandName, String[] args)
            throws IOException
    {
        return send(commandName, args, null);
    }

    /** Sends a command and files (if any) to the server.
     * @param commandLine   to send.
     * @param files         to send with command.
     * @return the result of the command.
     * @throws IOException if an IO exception occurred. 
     */
    public Response send(String commandLine, File[] files)
            throws IOException
    {
        return new Response(sendCommand(buildXMLCommand(commandLine), files));
    }

    /** Sends a command and files.
     * @param commandName   the name of the command.
     * @param args          the arguments required for the command.
     * Null can be passed if there are not parameters required 
     * for this command.
     * @param files         files to send with command.
     * @return the result of the command.
     * @throws IOException if an IO exception occurred. 
     */
    public Response send(String commandName, String[] args, File[] files)
            throws IOException
    {
        return new Response(sendCommand(buildXMLCommand(commandName,args),files));
    }

    private String sendPlainTextCommand(String commandLine)
        throws IOException
    {
        byte[] buffer;
        try (Socket clientSocket = new Socket(host,port))
        {
            if(timeout > 0)
                clientSocket.setSoTimeout(timeout);
            InputStream is = clientSocket.getInputStream();
            OutputStream os = clientSocket.getOutputStream();
            os.write(commandLine.getBytes());

            buffer = FileSupport.readFile(is);
        }
        if(buffer == null)
            return null;
        return new String(buffer);
    }

    private String sendCommand(String commandLine, File[] files)
        throws IOException
    {
        byte[] buffer;
        try (Socket clientSocket = new Socket(host,port))
        {
            if(timeout > 0)
                clientSocket.setSoTimeout(timeout);
            InputStream is = clientSocket.getInputStream();
            OutputStream os = clientSocket.getOutputStream();
            os.write(chunkData(commandLine.getBytes()));
            writeFiles(files,os);
            os.write(chunkData(new byte[0]));

            buffer = FileSupport.readFile(is);
        }
        if(buffer == null)
            return null;
        return new String(buffer);
    }

    private static final String basicPattern
                                = "[^\" \t]+";
    private static final String quotedPattern
                                = "\"[^\"]*\"";
    private static final String wsPattern
                                = "[ \t]+";
    private static final String argPattern
                                = "("+basicPattern+"|"+quotedPattern+"|"+wsPattern+")";
    private static final Pattern p = Pattern.compile(argPattern);

    private String buildXMLCommand(String commandLine)
    {
        Matcher m = p.matcher(commandLine);
        ArrayList <String> argList = new ArrayList<String>();
        String commandName = null;

        while(m.find())
        {
            String term = m.group();

            if(term.matches(wsPattern))
                continue;
            if(term.matches(quotedPattern))
                term = term.substring(1,term.length() - 1);

            // The first term is the command name, the rest are arguments.
            if(commandName == null)
                commandName = term;
            else
                argList.add(term);
        }
        String[] args = null;
        if(!argList.isEmpty())
            args = argList.toArray(new String[argList.size()]);

        return buildXMLCommand(commandName, args);
    }

    public static String buildXMLCommand(String commandName, String[] args)
    {
        Element root = new Element("packet");
        Element command = new Element("command");
        command.setText(commandName);
        root.addContent(command);
        if(args != null)
        {
            for(int i=0; i < args.length; i++)
            {
                Element arg = new Element("arg");
                if(args[i] != null && args[i].length() > 0
                   && !args[i].equals("\"\""))
                    arg.setText(args[i]);
                root.addContent(arg);
            }
        }

        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        return outputter.outputString(new Document(root));
    }

    /** Prefixes the buffer with a "Content-Length" header followed by
     * CR-LF-CR-LF. An empty buffer produces just the header for a
     * length zero chunk.
     * @param buffer    to chunk. Null is not converted.
     * @return the chunk
     */
    public static byte[] chunkData(byte[] buffer)
    {
        final char CR = '\r';
        final char LF = '\n';

        if(buffer == null)
            return null;
        
        String header = "Content-Length: "+buffer.length+CR+LF+CR+LF;
        byte[] headerBytes = header.getBytes();
        byte[] chunkBuffer = new byte[buffer.length+headerBytes.length];

        for(int i=0; i < headerBytes.length; i++)
            chunkBuffer[i] = headerBytes[i];
        for(int i=0; i < buffer.length; i++)
            chunkBuffer[i+headerBytes.length] = buffer[i];
        
        return chunkBuffer;
    }

    private void writeFile(File file, OutputStream os)
    {
        if(file == null)
            return;
        if(!file.exists() || !file.canRead())
            return;

        final char CR = '\r';
        final char LF = '\n';
        byte[] buffer = new byte[BUFFER_SIZE];

        try{
            long length = file.length();
            String header = "Content-Length: "
                        +length+CR+LF
                        +"Content-Type: text/plain; name="
                        +file.getName()+CR+LF+CR+LF;
            os.write(header.getBytes("US-ASCII"));

            InputStream is = new FileInputStream(file);
            long totalWritten = 0;
            long thisRead;
            
            thisRead = is.read(buffer,0,BUFFER_SIZE);
            while(thisRead != -1)
            {
                os.write(buffer,0,(int)thisRead);
                totalWritten += thisRead;
                thisRead = is.read(buffer,0,BUFFER_SIZE);
            }
            // Pad with zeros so the stream matches the announced length.
            if(totalWritten < length)
            {
                Debug.debug.severe("Server.writeFile(): Wrote " + totalWritten
                          + " of " + length + " bytes.");
		Arrays.fill(buffer, (byte)0);		
                while(totalWritten < length)
                {
                    long numToWrite = length - totalWritten;
                    if(numToWrite > BUFFER_SIZE)
                        numToWrite = BUFFER_SIZE;
                    os.write(buffer, 0, (int)numToWrite);
                    totalWritten += numToWrite;
                }
            }
            is.close();
        }
        catch(IOException e)
        {
            Debug.debug.severe("Server.writeFile() threw an IOException.");
            Debug.debug.info(e.getMessage());
        }
    }

    private void writeFiles(File[] files,OutputStream os)
    {
        if(files == null || os == null)
            return;
        for(File file : files)
            writeFile(file,os);
    }

}

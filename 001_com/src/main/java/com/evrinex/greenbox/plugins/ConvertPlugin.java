/*
 * Wraps an external convert command as a plugin. The constructor looks up the command, runs it
 * once with "-list format", and appends input and/or output nodes to the given root element for
 * each listed format, through updateXML, processLine and buildNode. canExecute and createProcess
 * later reuse the same command file, putting its path before the caller's arguments.
 */
package com.evrinex.greenbox.plugins;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Process;
import com.evrinex.util.Properties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

import org.jdom.Element;

public class ConvertPlugin extends Plugin {
    private static final String XML_PREFIX = Properties.get("greenbox.xml.prefix");
    private static final String URN = Properties.get("greenbox.urn");

    private static final String application = "bin/2D/convert";
    private static final String windowsApplication = "bin\\2D\\convert.bat";

    /**
     * Stays null when neither path resolves; the public methods then return false or null, and no
     * format nodes are added.
     */
    private File command = null;

    public ConvertPlugin(Element root) {
	super(root);

        // The Unix-style path is tried first, and the Windows batch file only if that lookup
        // returns null.
        command = FileSupport.getFile(application);
	if (command == null) {
            command = FileSupport.getFile(windowsApplication);
	    if (command == null) {
		Debug.debug.warning("Failed to find plugin's command.");
            }
        }
	if (command != null) {
	    updateXML(root);
        }
    }

    public boolean canExecute() {
        if (command == null) {
            return false;
        }
        return FileSupport.canExecute(command.getPath());
    }

    public Process createProcess(String[] args) {
        if (command == null) {
            return null;
        }
	// The command path takes slot 0, so args {"a.png","b.jpg"} become {path, "a.png", "b.jpg"},
	// and null args give just {path}.
	String[] mergedArgs = new String[(args == null ? 1 : args.length + 1)];
	mergedArgs[0] = command.getPath();
	if (args != null) {
            System.arraycopy(args, 0, mergedArgs, 1, args.length);
        }
        return new Process(mergedArgs, null);
    }

    private void updateXML(Element root) {
	String[] args = { command.getPath(), "-list", "format" };
	Process process = new Process(args, null);
	process.run();

	String line = null;
	// Parses the command's captured stdout line by line and passes each trimmed line to
	// processLine; a read error ends the loop but keeps any nodes already added.
	BufferedReader br = new BufferedReader(new StringReader(process.getStdout()));
	do {
	    try {
		line = br.readLine();
            } catch (IOException ioex) {
		break;
            }
	    if (line != null) {
		processLine(line.trim(), root);
            }
        } while (line != null);
	try {
	    br.close();
	} catch (IOException ioex) {
	    Debug.debug.warning("ConvertPlugin.java IOException for \"close\".");
        }
    }

    private void processLine(String line, Element root) {
	String name, text, perm;

	    // Get the 'name' and 'permissions' of the file format.
	StringTokenizer st = new StringTokenizer(line);
	if (! st.hasMoreTokens()) {
            return;
        }
	name = st.nextToken();

	if (! st.hasMoreTokens()) {
            return;
        }
	perm = st.nextToken();
	// A line counts as a format only if its second token has three characters, with 'r' or '-'
	// first and 'w' or '-' second; any other line, such as a header, is skipped.
	if ((perm == null) || (perm.length() != 3) ||
	    ((perm.charAt(0) != 'r') && (perm.charAt(0) != '-')) ||
	    ((perm.charAt(1) != 'w') && (perm.charAt(1) != '-'))) {
	    return;
        }

	    // Get the text-label (if any) for the file format.
	if (name.charAt(name.length() - 1) == '*') {
	    name = name.substring(0, name.length() - 1);
        }
	StringBuffer sb = new StringBuffer();
	if (st.hasMoreTokens()) {
	    sb.append(st.nextToken());
	    while (st.hasMoreTokens()) {
		sb.append(' ');
		sb.append(st.nextToken());
            }
        }
	// For "PNG* rw- Portable Network Graphics" this gives name "PNG", perm "rw-" and text
	// "Portable Network Graphics", so both an input and an output node are added.
	text = new String(sb);

	    // Now build a <input> and <output> nodes.
	if (perm.charAt(0) == 'r') {
	    root.addContent(buildNode(true, name, text));
        }
	if (perm.charAt(1) == 'w') {
	    root.addContent(buildNode(false, name, text));
        }
    }

    private Element buildNode(boolean input, String name, String text) {
	String suffix = name.toLowerCase();
	String inputOutput = (input ? "input" : "output");

	// The id joins the name and the direction, e.g. "PNGinput"; the suffix is the lowercased name,
	// e.g. "png".
	Element node = new Element(inputOutput, XML_PREFIX, URN);
	node.setAttribute("id", name + inputOutput);

	Element elLabel = new Element("label", XML_PREFIX, URN);
	Element elText = new Element("text", XML_PREFIX, URN);
	elText.setAttribute("encoding", "en_US");
	elText.addContent(text);
	elLabel.addContent(elText);
	node.addContent(elLabel);

	Element elArgument = new Element("argument", XML_PREFIX, URN);
	elArgument.addContent(new Element("filename", XML_PREFIX, URN));
	node.addContent(elArgument);

	Element elFiletype = new Element("filetype", XML_PREFIX, URN);
	elFiletype.setAttribute("name", name);
	elFiletype.setAttribute("version", "");
	elFiletype.setAttribute("suffix", suffix);
	node.addContent(elFiletype);

	// Only input nodes get criteria, which match files by that lowercased suffix.
	if (input) {
	    Element elCriteria = new Element("criteria", XML_PREFIX, URN);
	    Element elSuffix = new Element("suffix", XML_PREFIX, URN);
	    elSuffix.setAttribute("operator", "==");
	    elSuffix.setAttribute("value", suffix);
	    elCriteria.addContent(elSuffix);
	    node.addContent(elCriteria);
        }

	return(node);
    }
}

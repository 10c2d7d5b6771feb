package com.evrinex.greenbox.translators;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;

import java.io.File;

import org.jdom.Element;

/**
 * This class acts as a base class to all command-line-based translations.
 */
public class CommandLineTranslator
extends XMLTranslator
{
    /**
     * This member variable contains the File handle of the translation process
     * that should be executed.
     */
    private File command;

    /**
     * This protected constructor initializes the member variables.
     * 
     * @param command The name of the tool to be executed.
     * @param root The root element of the description of what the
     * translator can do.
     */
    protected CommandLineTranslator(final String command, Element root) {
        super(root);
        String commandBase = "bin/"+command;
        this.command = FileSupport.getFile(commandBase + ".bat");
        if (this.command == null)
            this.command = FileSupport.getFile(commandBase + ".exe");
        if (this.command == null)
            this.command = FileSupport.getFile(commandBase);
        if(this.command == null)
            this.command = new File(command);
        Debug.debug.warning("Using \"" + this.command.getPath() + "\".");
    }

    /**
     * @return true if this translator can potentially translate files.
     */
    @Override
    public boolean canExecute() {
        if (command == null)
            return false;
        else
            return FileSupport.canExecute(command.getPath());
    }

    /**
     * @return a unique identity.
     */
    @Override
    public String getIdentity() {
        return command == null ? null : command.getPath();
    }

    /**
     * @return the process that will perform the actual translation
     * work.
     */
    @Override
    public com.evrinex.util.Process createProcess(String [] args) {
        if (command == null)
            return null;
        String [] commandLine =
            new String [args == null ? 1 : args.length + 1];
        commandLine[0] = command.getPath();
        if (args != null) {
            System.arraycopy(args, 0, commandLine, 1, args.length);
        }
        return new com.evrinex.util.Process(commandLine, null);
    }
}

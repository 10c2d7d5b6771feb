/*
 * Abstract base for plugins: it keeps the root element given at construction, and each subclass
 * decides whether it can run and how to build its process.
 */
package com.evrinex.greenbox.plugins;

import com.evrinex.util.Process;

import org.jdom.Element;

public abstract class Plugin {
    private Element root = null;
    protected Element getRoot() { return(root); }

    public Plugin(Element root) {
        this.root = root;
    }

    private Plugin() {}

    // Methods that must be implemented by subclasses.
    abstract public boolean canExecute();
    abstract public Process createProcess(String[] args);
}

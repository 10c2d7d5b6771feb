/*
 * Adapts a plugin class, named at run time, to the translator interface: it loads the class
 * through reflection and forwards canExecute and createProcess to the instance. Any loading
 * failure leaves plugin null, so the translator then reports that it cannot execute, gives an
 * empty identity and returns no process.
 */
package com.evrinex.greenbox.translators;

import com.evrinex.greenbox.plugins.Plugin;
import com.evrinex.util.Debug;
import com.evrinex.util.Process;

import java.lang.reflect.Constructor;

import org.jdom.Element;

public class PluginTranslator extends Translator {
    private Plugin plugin = null;

    protected PluginTranslator(String className, Element root, Element conversion) {
        super(root, conversion);
        loadPlugin(className);
    }

    public boolean canExecute() {
	return(plugin == null ? false : plugin.canExecute());
    }

    public String getIdentity() {
	return(plugin == null ? "" : plugin.getClass().getName());
    }

    public Process createProcess(String[] args) {
	return(plugin == null ? null : plugin.createProcess(args));
    }

    private void loadPlugin(String className) {
	Class aClass = null;
	try {
	    aClass = Class.forName(className);
	} catch (ClassNotFoundException cnfe) {
	    Debug.debug.warning("Failed to load plug-in " + className);
	    return;
        }

	if (! Plugin.class.isAssignableFrom(aClass)) {
	    Debug.debug.warning("Plugin does not derive from Plugin.java: " + className);
	    return;
        }

	Class[] argTypes = { Element.class };
	Constructor constructor = null;
	try {
	    // getConstructor finds only a public constructor that takes exactly one Element.
	    constructor = aClass.getConstructor(argTypes);
	} catch (NoSuchMethodException nsme) {
	    Debug.debug.warning("Failed to find proper constructor for " + className);
	    return;
        }

	// The plugin receives the root returned by getRoot(), so ConvertPlugin, for example, adds its
	// format nodes to that same element.
	Object[] params = { getRoot() };
	try {
	    plugin = (Plugin) constructor.newInstance(params);
	    Debug.debug.warning("Succeeded in loading plugin \"" + className + "\"");
	} catch (Exception ex) {
	    Debug.debug.warning("Failed to instantiate " + className);
	    Debug.debug.warning(ex.toString());
        }
    }
}

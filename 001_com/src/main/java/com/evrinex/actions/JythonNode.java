/*
 * Runs a Python script through Jython. The first run initializes Jython once for all instances,
 * with python.home under greenbox.home and a cache directory when one is usable. Each run then
 * executes the script in a new interpreter and calls its main function with the input and the
 * variables as keyword arguments, converting the result to an IOObject. eventReceived passes
 * events to the script's eventReceived function in the interpreter of the latest run.
 */
package com.evrinex.actions;

import com.evrinex.objects.IOObject;
import com.evrinex.util.FileSupport;

import java.io.File;
import java.util.EventObject;
import java.util.Map;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyFloat;
import org.python.core.PyFunction;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

/**
 * This class wraps up the Jython interpreter.
 *
 */
class JythonNode
{
	
	private final String code;
	/**
	 * Replaced on every run, so events received before the first run are dropped.
	 */
	private PythonInterpreter interp = null;

	/**
	 * Constructs this object.
	 * @param code The code to use.
	 */
	public JythonNode(String code)
	{
		this.code=code;
	}

	private static boolean initialized=false;
	private static File cachedir=null;
	
	/**
	 * Creates jython/cachedir under the FileSupport location and keeps it only if it is a writable
	 * directory; while no location is found the field stays null and later calls try again.
	 */
	private static File getCachedir()
	{
		synchronized(JythonNode.class)
		{
			if(cachedir==null)
			{
				File bbLoc=FileSupport.getBlueBoxLocation();
				if(bbLoc!=null)
				{
					File jcDir = new File(bbLoc, "jython/cachedir");
	
					if (!jcDir.exists())
						jcDir.mkdirs();
					if (jcDir.exists() && jcDir.isDirectory()
							&& jcDir.canWrite())
						cachedir = jcDir;
					else
						cachedir=null;
				}
			}
			return cachedir;
		}
	}
	
	/**
	 * Runs this macro.
	 * @param vars The variables to use.
	 * @param input The input object.
	 * @return The output object, or null.
	 */
	public IOObject run(Map<String,Object> vars,
						Object input)
	{
		if(!initialized)
		{
			Properties props = new Properties();
			props.setProperty("python.home", com.evrinex.util.Properties.get("greenbox.home") + "/support/jython-2.2");
			// Either the field is already set or getCachedir has just set it, so cachedir is
			// non-null inside this block.
			if(cachedir!=null||getCachedir()!=null)
			{
				props.setProperty("python.cachedir",cachedir.getPath());
			}
			PythonInterpreter.initialize(System.getProperties(), props, new String[] {""});
			initialized=true;
		}
		interp = new PythonInterpreter();
		interp.setOut(System.out);
		interp.setErr(System.err);
		PyObject result = null;
		try
		{
			interp.exec(code);
			// A script without main leaves result null, so run returns null.
			PyFunction func = (PyFunction)interp.get("main");
			if (func != null)
			{
				PyObject inputArg = Py.java2py(input);
				
				if (vars == null)
				{
					result = func.__call__ (inputArg);
				} else {
					// For vars {count=3, verbose=true} the call becomes main(input, count=3,
					// verbose=1): booleans become 1 or 0, numbers and strings map to Python types,
					// and other values go through java2py.
					String[] keywords = new String[vars.size()];
					PyObject args[] = new PyObject[vars.size()];
					int i = 0;
					for (Map.Entry<String,Object> entry: vars.entrySet()) {
						keywords[i]=entry.getKey();

						Object value = entry.getValue();
						if(value instanceof Boolean){
							args[i]=new PyInteger(((Boolean)value).equals(Boolean.TRUE)?1:0);
						} else if (value instanceof Double) {
							args[i]=new PyFloat(((Double)value).doubleValue());
						} else if (value instanceof Float) {
							args[i]=new PyFloat(((Float)value).floatValue());
						} else if (value instanceof Integer) {
							args[i]=new PyInteger(((Integer)value).intValue());
						} else if (value instanceof String) {
							args[i]=new PyString((String)value);
						} else {
							args[i]=Py.java2py(entry.getValue());
						}
						++i;
					}
					result = func.__call__ (inputArg, args, keywords);
				}
			}
		} catch (Exception e)
		{
			// Errors are only printed; result stays null, so run returns null.
			System.err.println(e);
			if (e.getCause() != null)
			{
				System.err.println(e.getCause().getMessage());
			}
		}
		if (result != null)
		{
		    return ((IOObject)(result.__tojava__(IOObject.class)));
		}
		return null;
	}

	/**
	 * Called when an event occurs.
	 * @param event The event that occurred.
	 */
	public void eventReceived(EventObject event)
	{
		if (!initialized || interp==null) return;

		PyFunction func = (PyFunction)interp.get("eventReceived");
		if (func != null)
		{
			PyObject inputArg = Py.java2py(event);
			try
			{
				func.__call__ (inputArg);
			} catch (Exception e)
			{
				System.err.println(e.getMessage());
				if (e.getCause() != null)
				{
					System.err.println(e.getCause().getMessage());
				}
			}
		}
	}
}

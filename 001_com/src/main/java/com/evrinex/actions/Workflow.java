package com.evrinex.actions;

import com.evrinex.objects.IOObject;
import com.evrinex.util.Debug;
import com.evrinex.util.Log;
import com.evrinex.util.Text;
import com.evrinex.util.XMLSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A workflow that will execute the actions. The output of each action in the
 * actions list will be the input to the next action in the list. The input of
 * the first action in the list is the input the workflow was triggered with.
 * <p>
 * Events received by the workflow are passed on to the running trigger or
 * the currently running action.
 */
public class Workflow implements EventListener {
	
	private static final String ROOTNAME = "workflow";
	
	/**
	 * Null when the file has no children, when the first child has no id, or when the first child
	 * is an action.
	 */
	private final TriggerInstance trigger;

	private final List<ActionInstance> actions;
	
	private boolean stopRequested = false;
	
	private boolean runningActions = false, runningTrigger=false;
	
	private String stdout = null, stderr=null;
	
	private final WorkflowDelegate delegate = new WorkflowDelegate (this);
	
	private ActionInstance currentAction = null;
	
	/**
	 * Guards currentAction between the run loop and eventReceived. Lock order is this, then
	 * actionMonitor: stop() holds this while eventReceived takes actionMonitor. Never take this
	 * while holding actionMonitor.
	 */
	private final Object actionMonitor = new Object ();

	
	/**
	 * Set the Output File STDOUT
	 * 
	 * @param out
	 */
	public void setOutputFile(String out) {
		stdout = out;
	}
	
	/**
	 * set the output error file
	 * 
	 * @param err
	 */
	public void setErrorFile(String err) {
		stderr = err;
	}
	
	/**
	 * Return the name of the output file
	 * 
	 * @return the name of the file
	 */
	public String getOutputFile() {
		return stdout;
	}
	
	/**
	 * Return the name of the error file
	 * 
	 * @return the name of the file
	 */
	public String getErrorFile() {
		return stderr;
	}

	/**
	 * Load a workflow
	 * 
	 * @param file
	 *            the file
	 * @return the workflow
	 * @throws IOException
	 *             if there is a problem loading the Actions
	 */
	public static Workflow load(File file) throws IOException {
		Workflow workflow = null;

		try (FileInputStream is = new FileInputStream(file)) {
			SAXBuilder saxBuilder = new SAXBuilder(false);
			// do not resolve external entities from the workflow file
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxBuilder.build(is);

			workflow = new Workflow(doc.getRootElement());

			is.close();
		} catch (JDOMException jde) {
			// JDOM parse errors are rethrown as IOException with the original kept as the cause.
			IOException ioe = new IOException(Text.get("bad_workflow_file"));
			ioe.initCause(jde);
			throw ioe;
		}
		return workflow;
	}

	/**
	 * Create a Workflow with the TriggerInstance and the list of ActionInstances
	 *
	 * @param trigger
	 *            The Trigger
	 * @param actions
	 *            The list of actions
	 */
	public Workflow(TriggerInstance trigger,
			List<ActionInstance> actions) {
		this.trigger = trigger;
		// The list is stored as given, and getActions returns that same list.
		this.actions = actions;
	}

	/**
	 * Create a Workflow from a JDom Element
	 * 
	 * @param root
	 *            the JDom Element
	 * @throws IOException
	 *             throw if there are problem loading the actions
	 */
	public Workflow(Element root) throws IOException {
		actions = new ArrayList<ActionInstance>();

		if (!ROOTNAME.equals(root.getName())) {
			trigger = null;
			throw new IOException("Creating a Workflow object with a non-Workflow XML Element.");
		}

		// A missing attribute gives null, which run treats as no redirection.
		stdout = root.getAttributeValue("output");
		stderr = root.getAttributeValue("error");

		List children = root.getChildren();
		Iterator iter = children.iterator();

		// Only the first child can become the trigger. If the first child is an action, it becomes
		// the first action and the workflow has no trigger.
		if (iter.hasNext()) {
			Element child = (Element) iter.next();
			NodeInstance node = getNodeInstanceByXML(child);

			if (node == null) {
				trigger = null;
			} else if (node instanceof TriggerInstance) {
				trigger = (TriggerInstance) node;
			} else {
				trigger = null;
				actions.add((ActionInstance) node);
			}

			while (iter.hasNext()) {
				child = (Element) iter.next();
				node = getNodeInstanceByXML(child);

				// Later children that are not ActionInstances, including triggers and elements
				// without an id, are dropped.
				if (node instanceof ActionInstance) {
					actions.add((ActionInstance) node);
				}
			}
		} else {
			trigger = null;
		}

	}

	/*
	 * Create a node instance from a JDom Element
	 * 
	 * @param element the JDom Element
	 * @return the node instance, or null if the element has no id
	 */
	public static NodeInstance getNodeInstanceByXML(Element element) {
		String id = XMLSupport.getAttributeValue(element, null, "@id");

		if (id == null || id.length() == 0) {
			return null;
		}

		// Each call registers a new instance with NodeInstanceFactory.
		NodeInstance instance = NodeInstanceFactory.getNodeInstanceByID(id);
		
		if (instance == null) {
			// An unknown id gives a placeholder: an "action" element gives an action placeholder,
			// any other element a trigger placeholder. It keeps the options to write them back.
			if("action".equals(element.getName()))
				instance = new ActionPlaceHolderInstance(id);
			else
				instance = new TriggerPlaceHolderInstance(id);
		}

		Element options = XMLSupport.getNode(element, null,
				"options", Element.class);

		// Without an options element the instance keeps its current values.
		if (options == null)
			return instance; // Return an instance with nothing being set.

		instance.setValues(getOptionValues(options));

		return instance;
	}

	/*
	 * Get the values of the options
	 * 
	 * @param options The JDom element which contains the options
	 * @return a Map with the keys and values
	 */
    @SuppressWarnings("unchecked")
	private static Map<String, Object> getOptionValues(Element options) {
		Map<String, Object> map = new HashMap<String, Object>();

		if (options == null) {
			return map;
		}

		List<Element> optionsList = XMLSupport.getNodes(options, null, "option",
				Element.class);

		if (optionsList == null || optionsList.isEmpty()) {
			return map;
		}

		for (Element option : optionsList) {
			String name = XMLSupport.getAttributeValue(option, null, "@name");

			if (name == null || name.length() == 0) {
				continue;
			}

			// Non-empty trimmed text takes precedence over an array child. With neither, the value
			// is "".
			String value = option.getTextTrim();

			if (value != null && value.length() > 0) {
				map.put(name, value);
				continue;
			}

			Element arrayElement = (Element) XMLSupport.getNode(option, null,
					"array");

			if (arrayElement == null) {
				map.put(name, "");
				continue;
			}

			// getArray may return null, and that null is stored as the value.
			map.put(name, getArray(arrayElement));
		}

		return map;
	}

    @SuppressWarnings("unchecked")
	private static String[][] getArray(Element arrayElement) {
		String rowsStr = XMLSupport.getAttributeValue(arrayElement, null,
				"@numRows");
		String colsStr = XMLSupport.getAttributeValue(arrayElement, null,
				"@numColumns");

		// A missing, non-numeric or negative size gives null.
		if (rowsStr == null || rowsStr.length() == 0 || colsStr == null
				|| colsStr.length() == 0) {
			return null;
		}

		int numRows, numCols;

		try {
			numRows = Integer.parseInt(rowsStr);
			numCols = Integer.parseInt(colsStr);
		} catch (NumberFormatException nfe) {
			return null;
		}

		if (numRows < 0 || numCols < 0) {
			return null;
		}

		List<Element> rows = XMLSupport.getNodes(arrayElement, null, "row",
				Element.class);

		if (rows == null) {
			rows = new ArrayList<Element>();
		}

		// the declared size may not exceed the rows and cells actually present
		int maxCols = 0;
		for (Element row : rows) {
			List<Element> cols = XMLSupport.getNodes(row, null, "cell",
					Element.class);
			if (cols != null && cols.size() > maxCols) {
				maxCols = cols.size();
			}
		}

		// The declared size may not exceed the content. Example: numRows=2, numColumns=3 with rows
		// of 3 and 1 cells passes, and row 2 becomes {x,null,null}. Declaring 3 rows gives null.
		// With numRows=0, any numColumns is accepted.
		if (numRows > rows.size() || (numRows > 0 && numCols > maxCols)) {
			return null;
		}

		String[][] array = new String[numRows][numCols];

		for (int i = 0; i < numRows; i++) {
			for (int j = 0; j < numCols; j++) {
				array[i][j] = null;
			}
		}

		int i = 0;

		// Rows beyond numRows and cells beyond numColumns are ignored. Short rows keep null cells.
		for (Element row : rows) {
			if (i >= numRows) {
				break;
			}

			List<Element> cols = XMLSupport.getNodes(row, null, "cell",
					Element.class);
			int j = 0;

			// A row without cells still uses up an index and stays all null.
			if (cols == null) {
				i++;
				continue;
			}

			for (Element cell : cols) {
				if (j >= numCols) {
					break;
				}

				array[i][j] = cell.getTextTrim();

				j++;
			}

			i++;
		}

		return array;
	}

	/**
	 * Return the State for the Workflow
	 * 
	 * @return the Jdom Element for the state
	 */
	public Element getState() {
		Element root = new Element(ROOTNAME);

		// A null name is written as "", and on reload "" also means no redirection.
		root.setAttribute("output", (stdout == null) ? "" : stdout);
		root.setAttribute("error", (stderr == null) ? "" : stderr);

		if (trigger != null) {
			root.addContent(getTriggerState());
		}
		
		if (actions != null) {
			Iterator<ActionInstance> iter = actions.iterator();

			while (iter.hasNext()) {
				ActionInstance action = iter.next();

				root.addContent(getActionState(action));
			}
		}

		return root;
	}

	private Element getTriggerState() {
		Element root = new Element("trigger");

		root.setAttribute("id", trigger.getID());
		root.setContent(getVariableState(trigger.getValues()));

		return root;
	}
	
	/*
	 * Return the state of an Action
	 * 
	 * @param action
	 * @return a JDOM element which contains the state
	 */
	public static Element getActionState(ActionInstance action) {
		Element root = new Element("action");

		root.setAttribute("id", action.getID());
		root.setContent(getVariableState(action.getValues()));

		return root;
	}

	/*
	 * Return the State for the Variables
	 * 
	 * @param map
	 * @return the SJDOM element for the state
	 */
	private static Element getVariableState(Map<String, Object> map) {
		Element root = new Element("options");

		if (map != null){
			for(Map.Entry<String,Object> entry: map.entrySet()){
				String name = entry.getKey();
				Object value = entry.getValue();
				
				Element option = new Element("option");
				option.setAttribute("name", name);
				
				// Values that are neither String nor String[][] are written with String.valueOf
				// and reload as Strings. A null value reloads as the text "null".
				if (value instanceof String) {
					option.addContent((String)value);
				} else if (value instanceof String[][]) {
					option.addContent(getTable((String[][]) value));
				} else {
					option.addContent(String.valueOf(value));
				}
				
				root.addContent(option);
			}
		}
		
		return root;
	}

	/**
	 * Return the state of the table
	 * 
	 * @param table
	 * @return a JDom element with the State of the table
	 */
	private static Element getTable(String[][] table) {
		Element array = new Element("array");

		int numRows = table.length;
		// The column count comes from row 0. Example: {{"a","b"},{"c","d"}} gives numRows=2,
		// numColumns=2. A shorter later row throws ArrayIndexOutOfBoundsException, and a longer
		// one is cut.
		int numCols = numRows == 0 ? 0 : table[0].length;

		array.setAttribute("numRows", String.valueOf(numRows));
		array.setAttribute("numColumns", String.valueOf(numCols));

		for (int i = 0; i < numRows; i++) {
			Element row = new Element("row");
			array.addContent(row);

			for (int j = 0; j < numCols; j++) {
				Element cell = new Element("cell");
				row.addContent(cell);

				cell.addContent(table[i][j]);
			}
		}

		return array;
	}

	
	/**
	 * Return the Trigger for this workflow
	 * @return the TriggerInstance for this workflow
	 */
	public TriggerInstance getTrigger() {
		return trigger;
	}
	
	/**
	 * Return the list of Actions in this workflow
	 *
	 * @return the list of Actions for this workflow
	 */
	public List<ActionInstance> getActions() {
		return actions;
	}

	/**
	 * Run the workflow. If 'runTrigger' is true then the trigger associated with
	 * this workflow will be run. Otherwise the actions will be run only.
	 * 
	 * @param runTrigger
	 *            run the trigger flag
	 */
	public void run(boolean runTrigger) {
		// save the current out and error streams
		PrintStream out = System.out;
		PrintStream err = System.err;
		// The streams this run opens, closed once the run is over.
		PrintStream runOut = null;
		PrintStream runErr = null;

		// Redirection replaces System.out and System.err for the whole JVM until they are restored
		// below. Each run truncates the files. If opening stdout fails, stderr is not redirected.
		try {
			if (stdout != null && stdout.length() > 0) {
				FileOutputStream newOut = new FileOutputStream(stdout);
				System.setOut(runOut = new PrintStream(newOut));
			}

			if (stderr != null && stderr.length() > 0) {
				FileOutputStream newErr = new FileOutputStream(stderr);
				System.setErr(runErr = new PrintStream(newErr));
			}
		} catch (FileNotFoundException fnfe) {
			Log.log.severe(Text.get("cannot_write"));
		} catch (Exception e) {
			Debug.debug.severe("Workflow.run threw an exception.");
			Debug.debug.info(e.getLocalizedMessage());
		}
		
	
		// On the trigger path, actions run only when the trigger calls the delegate's trigger, and
		// runningTrigger stays true meanwhile. Otherwise the actions run once with null input.
		if(runTrigger && trigger != null)
		{
			try {
				runningTrigger = true;
				trigger.run(delegate);
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace(System.out);
			} finally {
				runningTrigger = false;
			}
		}
		else
		{
			trigger(null, delegate);
		}
		
		System.setOut(out);
		System.setErr(err);
		if (runOut != null)
			runOut.close();
		if (runErr != null)
			runErr.close();
	}
	/**
	 * Run the actions.
	 * 
	 * @param input
	 *            the input of the first action
	 * @param del
	 *            the workflow delegate passed to the actions
	 */
	public void trigger(IOObject input, WorkflowDelegate del) {
		if (actions != null) {
			// Clears any earlier stop so that a new run starts fresh.
			synchronized (this) {
				runningActions = true;
				stopRequested = false;
				currentAction = null;
			}
			
			try {
				IOObject result = input;
				// Stop is checked only between actions. A running action learns of a stop through
				// the StopEvent. Example: null goes into A1, A1's output r1 goes into A2, and A2's
				// output is discarded.
				for (Iterator<ActionInstance> iter = actions.iterator(); !stopRequested() && iter.hasNext(); ) {
					synchronized (actionMonitor) {
						currentAction = iter.next();
					}
					result = currentAction.run(result, del);
					synchronized (actionMonitor) {
						currentAction = null;
					}
				}
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace(System.out);
			} finally {
				synchronized (this) {
					runningActions = false;
					currentAction = null;
				}
			}
		}
	}
	
	/**
	 * Whether a stop was requested or not. This is used to determine if we
	 * should stop executing.  It is cleared before the execution takes place.
	 * @return true if we should stop execution
	 */
	public boolean stopRequested () {
		synchronized (this) {
			return stopRequested;
		}
	}
	
	/**
	 * Stop the executions
	 */
	public void stop () {
		// The event is fired while holding this, so the current node gets it after the flag is
		// set.
		synchronized (this) {
			stopRequested = true;
			
			fireStopRequest ();
		}
	}
	
	// fire the stop request
	private void fireStopRequest () {
		// The delegate is the source, the same object nodes receive in run.
		eventReceived (new StopEvent (delegate));
	}

	
	/**
	 * Whether the actions are running or not
	 * @return true if the actions are running
	 */
	public boolean actionsRunning () {
		synchronized (this) {
			return runningActions;
		}
	}

	/**
	 * Propagate the event to the nodes if appropriate
	 * {@inheritDoc}
	 */
	public void eventReceived(EventObject e) {
		// Events outside a run are dropped. An event goes to the trigger only when no action is
		// current, so between actions with no trigger running it is lost.
		if (!runningTrigger && !runningActions)
			return;
		
		
		synchronized (actionMonitor) {
			if (currentAction == null && trigger != null && runningTrigger)
				trigger.eventReceived (e);
			else if (currentAction != null)
				currentAction.eventReceived(e);
		}
	}
}

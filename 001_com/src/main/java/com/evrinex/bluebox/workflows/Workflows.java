package com.evrinex.bluebox.workflows;

import com.evrinex.actions.Workflow;
import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Pair;
import com.evrinex.util.Properties;
import com.evrinex.util.XMLSupport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

/**
 * Workflow maintains a list of workflow threads and workflow initialization. This allow for
 * scheduling and delegation of triggered workflows. Currently workflow support triggering through
 * polling directories. This is handled transperently by Actions.
 * <p>
 * We maintain a map of workflows: String -> Thread instead of a collection of Thread's to easily
 * support disabling/enabling related to mayDisable, support easier untangling of workflows.
 * 
 */
public class Workflows {
    /**
     * Map of workflow file names -> Thread's. Absence from this list means the workflow file name
     * is not known to the list. Presence in the list, but with a null value means the workflow is
     * known but not enabled. Presence in the list with a non-null value implies that the workflow
     * is known and is enabled.
     */
    private final static Map<String, Thread> workflows = new HashMap<String, Thread>();

    /**
     * The workflow state filename (within the Blue Box location.)
     */
    private final static String stateFileName = "workflowState";

    /**
     * initiates reading workflow state and restarting workflows.
     * <p>
     * restartWorkflows() is the underlying driving method that traverses all workflows.
     */
    public static void initialize() {
        // A second call interrupts all running workflow threads and rebuilds the map from disk.
        restartWorkflows();
    }

    /**
     * Support Action.setupWorkflow to trigger workflow Action.run methods and restart. A new
     * daemon Thread is started for the file and registered under its name.
     * <p>
     * Whenever workflows are initially started this triggers the saving of the Thread state of the
     * workflows.
     * 
     * @param f The file to startup.
     * @return Whether the workflow was started.
     */
    public static boolean startWorkflow(File f) {
        Element root = XMLSupport.readFile(f, false);
        if (root == null) {
            Debug.debug.warning("Failed to load " + f.getPath());
            return false;
        }
        Workflow workflow;
        try {
            workflow = new Workflow(root);
        } catch (IOException ioe) {
            Debug.debug.warning(ioe.toString());
            return false;
        }

        // The thread is named after the file path, which helps tell workflow threads apart.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                workflow.run(true);
            }
        }, f.getPath());

        // As a daemon the thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

        synchronized (workflows) {
            // The key is the file name only; an existing entry under the same name is overwritten
            // without being interrupted.
            workflows.put(f.getName(), thread);
        }

        // Every successful start rewrites the state file.
        saveWorkflowState();

        return true;
    }

    /**
     * removes a workflow by interrupting the associated thread with the filename, dropping it
     * from the list and deleting its workflow file.
     * 
     * @param f workflow file name
     */
    public static void removeWorkflow(String f) {
        Thread thread = workflows.get(f);
        if (thread != null) {
            thread.interrupt();
        }
        synchronized (workflows) {
            // The name is removed whether or not it was enabled.
            thread = workflows.remove(f);
        }

        // State is saved only if the name was known; the file is deleted in either case.
        if (thread != null) {
            saveWorkflowState();
        }

        File wfLoc = getWorkflowsLocation();
        if (wfLoc == null) {
            return;
        }
        File workflowFile = new File(wfLoc, f);
        if (workflowFile.exists()) {
            workflowFile.delete();
        }
    }

    /**
     * Enable/disable a workflow. This basically creates/joins and stops/interrupts threads.
     * Enabling with a new file name will result in an enabled workflow with the same file name.
     * <p>
     * When a workflow is disabled the filename -> thread is mapped to null. This is in contrast
     * to no map entry - which implies unknown.
     * <p>
     * When workflows are enabled/disabled this results in saving the state of the known workflows.
     * 
     * @param f workflow file name
     * @param enabled whether to enable or disable the workflow.
     * @return true if the user request can be carried out.
     */
    public static boolean enableWorkflow(String f, boolean enabled) {
        Thread thread = workflows.get(f);

        // Enabling an unknown or disabled name removes it first, so a failed start leaves the name
        // unknown rather than disabled.
        if (enabled == true && thread == null) {
            File wfLoc = getWorkflowsLocation();
            if (wfLoc == null) {
                return false;
            }
            // workflow changed by enabling, so remove from list
            synchronized (workflows) {
                workflows.remove(f);
            }

            if (startWorkflow(new File(wfLoc, f))) {
                saveWorkflowState();
                return true;
            } else {
                return false;
            }
        } else if (enabled == false && thread == null) {
            // Disabling a name that is unknown or already disabled changes nothing and reports
            // false.
            return false;
        } else if (enabled == false && thread != null) {
            synchronized (workflows) {
                // Mapping to null keeps the name known but disabled.
                workflows.remove(f);
                workflows.put(f, null);
            }

            // Interrupting only asks the thread to stop; it is not joined.
            thread.interrupt();

            saveWorkflowState();

            return true;
        }

        // Enabling a workflow that is already running reports false.
        return false;
    }

    /**
     * Lists the curent workflows - see map for semantics.
     * 
     * @return a list of Pairs, showing the workflow file name and it's enabled state.
     */
    @SuppressWarnings("unchecked")
    public static List<Pair<String, Boolean>> listWorkflows() {
        List<Pair<String, Boolean>> list;
        synchronized (workflows) {
            // Order follows the HashMap's iteration order and is not sorted.
            list = new ArrayList<Pair<String, Boolean>>(workflows.size());
            int i = 0;
            for (Map.Entry<String, Thread> e : workflows.entrySet()) {
                list.add(i++, new Pair<String, Boolean>(e.getKey(), e.getValue() != null));
            }
        }
        return list;
    }

    /**
     * Save the current workflows and run state. This writes to the stateFileName
     * the workflows; this works by scanning the file and then havign the threads, mapped by name,
     * non-nul implying running. A file for each workflow entry is expected.
     * 
     */
    private static void saveWorkflowState() {
        BufferedWriter bw = null;
        File bbLoc = FileSupport.getBlueBoxLocation();
        if (bbLoc == null) {
            Debug.debug.severe("BlueBox location does not exist.");
            return;
        }
        File wfLoc = getWorkflowsLocation();
        if (wfLoc == null) {
            Debug.debug.severe("Workflows location does not exist.");
            return;
        }
        try {
            // FileWriter truncates the state file, so it is rebuilt in full every save.
            bw = new BufferedWriter(new FileWriter(new File(bbLoc, stateFileName)));
        } catch (IOException ioe) {
            Debug.debug.severe("Unable to open \"" + stateFileName + "\". ");
            return;
        }
        try {
            synchronized (workflows) {
                for (Map.Entry<String, Thread> e : workflows.entrySet()) {
                    String stuff = e.getKey();
                    File f = new File(wfLoc, stuff);
                    if (!f.exists()) {
                        continue;
                    }
                    bw.write(stuff, 0, stuff.length());
                    bw.write(' ');
                    stuff = e.getValue() == null ? "disabled" : "enabled";
                    bw.write(stuff, 0, stuff.length());
                    bw.newLine();
                }
            }
        } catch (IOException ioe) {
            Debug.debug.severe("Unable to write to \"" + stateFileName + "\".");
        }

        // Close runs even after a write failure, which leaves whatever was written so far.
        try {
            bw.close();
        } catch (IOException ioe) {
            Debug.debug.severe("Unable to close \"" + stateFileName + "\". ");
        }
    }

    /**
     * Scrap the whole show and rebuild the workflows based on the state read from the file on disk.
     */
    private static void restartWorkflows() {
        // Old threads are interrupted before the map is cleared, since they could not be reached
        // once their entries are gone.
        for (Map.Entry<String, Thread> e : workflows.entrySet()) {
            Thread thread = e.getValue();
            if (thread != null) {
                thread.interrupt();
            }
        }

        workflows.clear();
        File bbLoc = FileSupport.getBlueBoxLocation();
        if (bbLoc == null) {
            Debug.debug.severe("Cannot locate BlueBox location.");
            return;
        }
        File wfLoc = getWorkflowsLocation();
        if (wfLoc == null) {
            return;
        }
        BufferedReader br = null;
        try {
            // With no state file nothing is read, and the .wf files in the directory are added
            // below as disabled.
            br = new BufferedReader(new FileReader(new File(bbLoc, stateFileName)));
        } catch (IOException ioe) {
            Debug.debug.info("Unable to open \"" + stateFileName + "\". ");
        }
        try {
            String line;
            while (br != null && (line = br.readLine()) != null) {
                // Splits on " dis" or " enabled": "a.wf disabled" gives ["a.wf", "abled"], "a.wf
                // enabled" gives ["a.wf"]; parts[0] is the name.
                String[] parts = line.split("( dis)|( en)abled");
                if ((parts == null) || (parts.length == 0)) {
                    continue;
                }
                File f = new File(wfLoc, parts[0]);
                if (!f.exists()) {
                    Debug.debug.warning("Workflow file \"" + f + "\" does not exist.");
                    continue;
                }
                // Only a line ending in "enabled" starts the workflow; any other line marks it
                // disabled.
                if (line.endsWith("enabled")) {
                    startWorkflow(f);
                } else {
                    workflows.put(parts[0], null);
                }
            }
        } catch (IOException ioe) {
            Debug.debug.severe("Unable to read from \"" + stateFileName + "\".");
        }

        try {
            if (br != null) {
                br.close();
            }
        } catch (IOException ioe) {
            Debug.debug.severe("Unable to close \"" + stateFileName + "\".");
        }

        // also get all files and add them in, but in a disabled state.
        File[] files = wfLoc.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return false;
                }
                if (!pathname.canRead()) {
                    return false;
                }

                if (!pathname.getParentFile().equals(wfLoc)) {
                    return false;
                }
                // Locale.ENGLISH keeps the lowercase mapping independent of the default locale.
                return pathname.getName().toLowerCase(Locale.ENGLISH).endsWith(".wf");
            }
        });

        if (files == null || files.length <= 0) {
            return;
        }

        for (File file : files) {
            String name = file.getName();
            // Entries already read from the state file keep their state; only new files are added
            // as disabled.
            if (!workflows.containsKey(name)) {
                workflows.put(name, null);
            }
        }
    }

    /**
     * The workflow location for Workflow file - this includes directory watch specific files and
     * files that are enabled/disables
     */
    private static File workflowsLocation = null;

    /**
     * Gets the workflow location. This also ensures the location exists, is a dir, and is
     * writable.
     * 
     * @return The workflow location override from properties, if that is not set
     *         <bluebox>/<Workflows>; null if the location is not usable.
     */
    public static File getWorkflowsLocation() {
        // This locks the class, not the map, so it does not contend with map updates.
        synchronized (Workflows.class) {
            // A usable directory is cached for good; a null result is not cached, so later calls
            // try again.
            if (workflowsLocation == null) {
                File wfDir = null;
                // The property overrides the default of "Workflows" inside the Blue Box location.
                if (Properties.get("bluebox.workflow.location", null) == null) {
                    File bbLoc = FileSupport.getBlueBoxLocation();
                    if (bbLoc == null) {
                        return null;
                    }

                    wfDir = new File(bbLoc, "Workflows");
                } else {
                    wfDir = new File(Properties.get("bluebox.workflow.location"));
                }

                if (!wfDir.exists()) {
                    // The mkdirs result is not used; the checks below decide whether the directory
                    // is usable.
                    wfDir.mkdirs();
                }

                if (!wfDir.exists() || !wfDir.isDirectory() || !wfDir.canWrite()) {
                    workflowsLocation = null;
                } else {
                    workflowsLocation = wfDir;
                }
            }
            return workflowsLocation;
        }
    }

    /**
     * Don't instantiate Workflows utility class.
     */
    private Workflows() {}
}

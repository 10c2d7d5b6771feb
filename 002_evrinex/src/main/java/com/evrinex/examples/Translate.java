package com.evrinex.examples;

import com.evrinex.actions.Action;
import com.evrinex.actions.WorkflowDelegate;
import com.evrinex.objects.FilesObject;
import com.evrinex.objects.IOObject;
import com.evrinex.ui.ChoiceItem;
import com.evrinex.ui.Panel;
import com.evrinex.ui.UndoableCheckBox;
import com.evrinex.ui.UndoableComboBox;
import com.evrinex.ui.UndoableIntegerField;
import com.evrinex.workflows.Autodesk;
import com.evrinex.workflows.Response;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Demonstrates usage of the Autodesk translation interface by translating
 * input files to a chosen output type.
 */
public class Translate extends Action {

	private static final Class[] inputClasses =
		{FilesObject.class};

	private static final Class[] outputClasses =
		{FilesObject.class};

	/** Creates a new instance of Translate */
	public Translate() throws InstantiationException {
		// The class name doubles as the action id.
		super(Translate.class.getName(), inputClasses, outputClasses);
	}

	/**
	 * Thread class used to run Autodesk translations in parallel.
	 */
	private class Translation implements Runnable {

		/** New file type */
		private String fileType = null;

		/** Provides information to communicate with the user */
		private WorkflowDelegate delegate = null;

		/** Flag indicating whether or not to write to temp directory */
		private boolean writeToTemp = false;

		/** Flag indicating whether or not to delete spline data */
		private boolean deleteSplineFit = false;

		/** New file suffixes for the output type */
		private String[] suffixes = null;

		/** Temporary directory name */
		private String tmpDir = null;

		/** File to translate */
		private File file = null;

		/** Result list */
		private List<File> result = null;

		/**
		 * Create a new translation object for running Autodesk data translation
		 * on a separate thread.
		 *
		 * @param file file to translate
		 * @param fileType new file type to pass to Autodesk for translation
		 * @param del delegate for monitoring translation
		 * @param writeToTemp flag indicating whether or not to write translated
		 * files to the temp directory, true will do so, false will write
		 * translated files to the same directory as the input file
		 * @param deleteSplineFit flag indicating whether or not to delete
		 * spline data as a post translation step
		 * @param suffixes array of acceptable suffixes for the new file type
		 * (the first one is used to name the translated output)
		 * @param tmpDir temporary directory to write translated files
		 * @param result list to store the result
		 */
		public Translation(
			File file,
			String fileType,
			WorkflowDelegate del,
			boolean writeToTemp,
			boolean deleteSplineFit,
			String[] suffixes,
			String tmpDir,
			List<File> result) {
			
			this.file = file;
			this.fileType = fileType;
			this.delegate = del;
			this.writeToTemp = writeToTemp;
			this.deleteSplineFit = deleteSplineFit;
			this.suffixes = suffixes;
			this.tmpDir = tmpDir;
			this.result = result;
		}

		/**
		 * The last extension is replaced with the first suffix. Example: "a.v1.ipt" with "stp"
		 * gives "a.v1.stp", and "a" gives "a.stp". ".cfg" has its dot at index 0, so it keeps it
		 * and gives ".cfg.stp".
		 */
		public void run() {
			// Choose the output name...
			String srcStr = file.getName();
			int dotIndex = srcStr.lastIndexOf(".");
			String dstStr = srcStr;
			if (dotIndex > 0)
				dstStr = srcStr.substring(0, dotIndex);
			dstStr += ('.' + suffixes[0]);
			File dst = null;
			if (writeToTemp)
				dst = new File(tmpDir, dstStr);
			else
				dst = new File(file.getParent(), dstStr);

			// Run the translation
			Response response = Autodesk.translate(
				file.getPath(),
				dst.getPath(),
				deleteSplineFit);
			// The file is left out of the result, and only a console message marks the failure.
			if (response == null) {
				System.out.println(
					"Translate: No response from translator.");
				return;
			}

			// Handle any output
			if (response.getJobStdout() != null)
				System.out.println(response.getJobStdout());
			if (response.getJobStderr() != null)
				System.err.println(response.getJobStderr());
			// A null status counts as success and the output is kept. Only a non-null status other
			// than "Success" drops it.
			if (response.getStatus() != null &&
				!response.getStatus().equals("Success")) {
				System.out.println(
					"Translate: Translation returned "+
						response.getStatus() + '.');
			}
			else {
				// Every pool thread adds to the same ArrayList, which is not thread-safe, so each
				// add locks on the list.
				synchronized (result) {
					result.add(dst);
				}
			}
		}
	}

	/**
	 * Performs translation of the given input files. New files will be written
	 * to the directory of each input file or to the temp directory.
	 *
	 * @param inputFiles input files to translate (must be supported by the
	 * Autodesk translation extensions)
	 * @param fileType new file type to pass to Autodesk for translation
	 * @param del delegate for monitoring translation
	 * @param writeToTemp flag indicating whether or not to write translated
	 * files to the temp directory, true will do so, false will write translated
	 * files to the same directory as the input file
	 * @param deleteSplineFit flag indicating whether or not to delete spline
	 * data as a post translation step
	 * @param numProcesses number of files to be translated at a single time
	 */
	private File[] doTranslations(
		File[] inputFiles,
		String fileType,
		WorkflowDelegate del,
		boolean writeToTemp,
		boolean deleteSplineFit,
		int numProcesses) {

		// Find the list of acceptable suffixes
		String[] suffixes = Autodesk.getSuffixes(fileType);
		// Without a suffix no output name can be formed, so nothing is queued. runImpl then wraps
		// a null file array.
		if(suffixes==null || suffixes.length == 0) {
			System.out.println("No suffixes available for "+fileType+".");
			return null;
		}

		// Create the thread pool for running translations
		ExecutorService pool = Executors.newFixedThreadPool(numProcesses);

		// Temporary directory
		String tmpDir = System.getProperty("java.io.tmpdir");

		// Package the translation outputs and run the translations
		List<File> files = new ArrayList<File>();
		for (File file : inputFiles) {
			// A stop request only prevents queuing further files. Tasks already queued still run,
			// and their outputs are returned.
			if (del.stopRequested())
				break;

			// Inform the user about what is occurring
			System.out.println("Translating "+file.getPath()+" to "+
				fileType + ".");

			// Run the thread
			Translation translation = new Translation(file, fileType, del,
				writeToTemp, deleteSplineFit, suffixes, tmpDir, files);
			// Outputs enter the result in completion order, which can differ from input order.
			pool.execute(translation);
		}

		// Wait for all translations to finish
		pool.shutdown();
		try {
			// Waits up to 1,000,000 seconds, about 11.6 days. On interruption the running
			// translations are interrupted too, the thread keeps its interrupt, and whatever has
			// finished so far is returned.
			pool.awaitTermination(1000000, TimeUnit.SECONDS);
		}
		catch (InterruptedException ie) {
			System.out.println(
				"Received exception waiting for the threadpool " +
					"to shutdown.");
			pool.shutdownNow();
			Thread.currentThread().interrupt();
		}

		synchronized (files) {
			return files.toArray(new File[files.size()]);
		}
	}

	protected IOObject runImpl(
		Map<String, Object> vars,
		IOObject input,
		WorkflowDelegate del) {

		if (del.stopRequested())
			return null;

		// Only the exact string "true" turns on writeToTemp or deleteSplineFit. Variables named
		// "writeToTemp", "deleteSplineFit" and "processors" must exist. The thread count is
		// clamped to between 1 and availableProcessors, so 0 becomes 1, and 16 on an 8-core
		// machine becomes 8.
		if ((input instanceof FilesObject)&&(vars!=null)) {
			// Do we write to the temp directory or the same directory as
			// the input
			boolean writeToTemp =
				"true".equals(vars.get("writeToTemp").toString());

			// Do we delete spline data?
			boolean deleteSplineFit =
				"true".equals(vars.get("deleteSplineFit").toString());

			// Number of files we can process at a time
			int numProcesses = Integer.parseInt(
				vars.get("processors").toString());

			// Check the number of processors
			if (numProcesses < 1)
				numProcesses = 1;
			else if (numProcesses>Runtime.getRuntime().availableProcessors())
				numProcesses = Runtime.getRuntime().availableProcessors();

			// Get the output file type
			String fileType = (String)vars.get("output");
			// "output" must hold a String, or the cast throws. A missing value yields null.
			if (fileType == null)
				return null;

			// Run the translations
			File baseDirectory = ((FilesObject)input).getBaseDirectory();
			FilesObject fInput = (FilesObject)input;
			// A null file list gives null. An empty array still starts a pool and returns a
			// FilesObject with no files.
			if (fInput.getFiles() == null) {
				return null;
			}
			else {
				// The input's base directory is kept even when the outputs were written to the
				// temp directory.
				return new FilesObject(
					baseDirectory,
					doTranslations(
						fInput.getFiles(),
						fileType,
						del,
						writeToTemp,
						deleteSplineFit,
						numProcesses));
			}
		}
		else {
			return null;
		}
	}

	/** The displayed name of the action in the workflow */
	public String getName() {
		return "Translate Files";
	}

	private final String sectionID = "Showcase";

	private final String[] sectionNames = {
		"Showcase"
	};

	/** Show this as part of the "Showcase" section */
	public String getSectionID() {
		return sectionID;
	}

	/** Show this as part of the "Showcase" section */
	public String[] getSectionNames() {
		return sectionNames;
	}

	/**
	 * The component names are the variable keys runImpl reads: output, deleteSplineFit,
	 * writeToTemp and processors.
	 */
	public JPanel getPanel() {
		// Create a panel for this action to be part of the modal dialog
		Panel panel = new Panel();

		// Arrange top to bottom
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// Combo box for the output file type
		JPanel choicePanel = new JPanel();
		choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.LINE_AXIS));
		JLabel label = new JLabel("Select a translation type for output: ");
		choicePanel.add(label);
		panel.add(choicePanel);
		String[] outputs = Autodesk.getTranslationOutputs();
		UndoableComboBox comboBox = new UndoableComboBox();
		for (String output : outputs)
			comboBox.addItem(new ChoiceItem(output,output));
		choicePanel.add(comboBox);
		// The default is the first offered output, or an empty string when none exist.
		if (outputs.length > 0)
			panel.addNamedComponent("output", outputs[0], comboBox);
		else
			panel.addNamedComponent("output", "", comboBox);

		// Check box for deleting spline data
		JPanel splinePanel = new JPanel();
		splinePanel.setLayout(new BoxLayout(splinePanel, BoxLayout.LINE_AXIS));
		label = new JLabel("Delete Spline Data: ");
		splinePanel.add(label);
		panel.add(splinePanel);
		JCheckBox splineBox = new UndoableCheckBox();
		splineBox.setSelected(false);
		splinePanel.add(splineBox);
		panel.addNamedComponent("deleteSplineFit", "false", splineBox);

		// Check box for writing to the temp directory
		JPanel tempPanel = new JPanel();
		tempPanel.setLayout(new BoxLayout(tempPanel, BoxLayout.LINE_AXIS));
		label = new JLabel("Write to Temp Directory: ");
		tempPanel.add(label);
		panel.add(tempPanel);
		JCheckBox tempBox = new UndoableCheckBox();
		tempBox.setSelected(false);
		tempPanel.add(tempBox);
		panel.addNamedComponent("writeToTemp", "false", tempBox);

		// Panel for the number of process to run at once
		JPanel conPanel = new JPanel();
		conPanel.setLayout(new BoxLayout(conPanel, BoxLayout.LINE_AXIS));
		label = new JLabel("Number of Concurrent Translations: ");
		conPanel.add(label);
		panel.add(conPanel);
		UndoableIntegerField field = new UndoableIntegerField(1, 1,
			Runtime.getRuntime().availableProcessors(), 4);
		conPanel.add(field);
		// The default of "1" matches the lower bound runImpl clamps to.
		panel.addNamedComponent("processors", "1", field);

		// Space things out
		panel.add(Box.createRigidArea(new Dimension(20,0)));

		return panel;
	}
}

package com.evrinex.greenbox.translators;

import com.evrinex.util.Debug;
import com.evrinex.util.Lock;
import com.evrinex.util.Log;
import com.evrinex.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 
 * A TranslationJob is a package for running a translation process.  It
 * encapsulates the data and method calls needed to run a translation process
 * and wait for its completion without intervention by external processes.
 */
public class TranslationJob implements Serializable {

	// ---ATTRIBUTES---

	// Static fields
	private static final Map lockMap = new HashMap();
	private static final String NO_TRANSLATOR = "greenbox.no_translator";
	private static final String DELETE_FAILED = "greenbox.delete_failed";
	private static final String CREATE_FAILED = "greenbox.create_failed";
	public static final long NO_JOB = 0;

	// Private class for generating job IDs
	private static class JobID {
		/**
		 * Leaves room for 100 IDs per millisecond before IDs run ahead of the clock. At 1000 ms
		 * the first ID is 100000, and two more calls in that millisecond give 100001 and 100002.
		 */
		private static final int MULTIPLIER = 100;
		private long lastResult;

		// Constructor
		public JobID() {
			reset();
		}

		// Reset method
		private void reset() {
			lastResult = System.currentTimeMillis() * MULTIPLIER;
		}

		// Returns the next ID, always greater than the previous one
		public long getNext() {
			long result = System.currentTimeMillis() * MULTIPLIER;
			// The clock can repeat a value or step back, so the ID is bumped past the last one to
			// keep the sequence strictly increasing.
			if (result <= lastResult) {
				result = lastResult + 1;
			}
			lastResult = result;
			return result;
		}
	}
	private static JobID currentJobID = new JobID();

	// Returns a guaranteed-unique job ID (at least since last startup)
	// (Synchronized)
	private static long getNextJobID() {
		long jobID = NO_JOB;
		// Zero is NO_JOB, so it is never handed out. The lock is needed because getNext reads and
		// writes lastResult.
		while (jobID == NO_JOB) {
			synchronized (currentJobID) {
				jobID = currentJobID.getNext();
			}
		}
		return jobID;
	}

	// The ID of _this_ job
	private long jobID = NO_JOB;

	// The input file
	private File inputFile = null;
	// The output file
	private File outputFile = null;

	// Whether input file is a temp file
	private boolean inputFileIsTemp = false;
	// Whether output file is a temp file
	private boolean outputFileIsTemp = false;

	// Filenames possibly output by translator
	private String[] filenames = null;

	// The process being run
	private com.evrinex.util.Process process = null;
	// The arguments for the translator
	private String[] translatorArguments = null;

	// What time this job was created
	private final long timestamp = System.currentTimeMillis();

	// Has this job been killed?
	private boolean killed = false;
	// Is this job waiting in a queue
	private transient Lock queue = null;
	private transient boolean waitingOnQueue = false;

	// ---CONSTRUCTORS / INITIALIZERS---

	// Constructor (creates job)
	protected TranslationJob(String inputFileName, String outputFileName,
			String inputFileType, String outputFileType, String[] args) {
		// Get translator and verify it's valid
		Translator translator = Translators.getTranslator(inputFileType,
				outputFileType);
		// Returning here leaves jobID at 0 (NO_JOB) and no process, so the job reports idle and
		// createJob hands back NO_JOB.
		if (translator == null) {
			// Error! No translators that can do the conversion!
			Log.log.warning(Text.get(
					NO_TRANSLATOR,
					null,
					new Object[] { inputFileType, outputFileType }));
			Debug.debug.warning("No translator for " + inputFileType + " to "
					+ outputFileType + ".");
			return;
		}

		// Create input file and output file
		if (inputFileName != null) {
			inputFile = new File(inputFileName);
		}
		if (outputFileName != null) {
			outputFile = new File(outputFileName);
			// Add output filename to filenames list
			filenames = new String[1];
			// cleanup deletes every path in filenames regardless of the temp flags, so this output
			// file is removed with the job.
			filenames[0] = outputFile.getPath();
		}

		// Initialize the job
		initialize(translator, args);
	}

	// Constructor (creates job)
	protected TranslationJob(File file, String inputFileType,
			String outputFileType, String[] args) {
		// Get translator and verify it's valid
		Translator translator = Translators.getTranslator(inputFileType,
				outputFileType);
		if (translator == null) {
			// Error! No translators that can do the conversion!
			Log.log.warning(Text.get(NO_TRANSLATOR) + ' '
					+ inputFileType + " : " + outputFileType);
			return;
		}

		// Create the output file
		try {
			// Only the first suffix is used, with a dot added if missing: "dwg" becomes ".dwg".
			String suffix = translator.getOutputSuffixes() == null ? null
					: translator.getOutputSuffixes()[0];
			if (suffix != null && suffix.length() > 0 && suffix.charAt(0) != '.') {
				suffix = "." + suffix;
			}
			outputFile = File.createTempFile("GreenBoxOut", suffix == null ? "out"
					: suffix);
		} catch (IOException e) {
			Log.log.warning(Text.get(CREATE_FAILED, null,
					new Object[] { "GreenBoxOut" }));
			Log.log.info(e.toString());
			Debug.debug.warning("Failed to create " + "GreenBoxOut"
					+ " temp file.");
			Debug.debug.info(e.toString());
			// As with a missing translator, jobID stays 0 and there is no process.
			return;
		}
		// Create the input file and rename temp file
		try {
			String suffix = translator.getInputSuffixes() == null ? null
					: translator.getInputSuffixes()[0];
			if (suffix != null && suffix.length() > 0 && suffix.charAt(0) != '.') {
				suffix = "." + suffix;
			}
			File tmp = File.createTempFile("GreenBoxIn", suffix == null ? "in"
					: suffix);
			// On success the caller's file is moved under the temp name and no longer exists at
			// its old path.
			if (file.renameTo(tmp)) {
				inputFile = tmp;
			} else {
				// Couldn't rename file -- just use the original file
				Debug.debug.warning("Failed to rename " + file.getPath()
						+ " to " + tmp.getPath());
				tmp.delete();
				inputFile = file;
			}
		} catch (IOException e) {
			Log.log.warning(Text.get(CREATE_FAILED, null,
					new Object[] { "GreenBoxIn" }));
			Log.log.info(e.toString());
			Debug.debug.warning("Failed to create " + "GreenBoxIn"
					+ " temp file.");
			Debug.debug.info(e.toString());
			return;
		}

		filenames = new String[1];
		filenames[0] = outputFile.getPath();

		// We had to create our own files, so get rid of em' later.
		inputFileIsTemp = true;
		outputFileIsTemp = true;

		// Initialize the job
		initialize(translator, args);
	}

	// Initializes the job
	private void initialize(Translator translator, String[] args) {
		// Set job ID
		jobID = getNextJobID();

		// Get flags
		String inputFlag = translator.getInputFlag();
		String outputFlag = translator.getOutputFlag();

		// Get temporary command line args
		String[] tmpCommand = new String[4 + (args == null ? 0 : args.length)];
		// At most four fixed entries come before the extra arguments: input flag, input path,
		// output flag, output path.
		int index = 0;

		// Set translator arguments (i.e. the command line)
		if ((inputFlag != null) && (inputFlag.length() > 0)) {
			tmpCommand[index++] = inputFlag;
		}
		if ((inputFile != null) && (inputFile.getPath().length() > 0)) {
			tmpCommand[index++] = inputFile.getPath();
		}
		if ((outputFlag != null) && (outputFlag.length() > 0)) {
			tmpCommand[index++] = outputFlag;
		}
		if ((outputFile != null) && (outputFile.getPath().length() > 0)) {
			tmpCommand[index++] = outputFile.getPath();
		}
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if ((args[i] != null) && (args[i].length() > 0)) {
					tmpCommand[index++] = args[i];
				}
			}
		}

		// Null and empty entries were skipped, so the array is trimmed to what was filled. Flags
		// "-i" and "-o" with args {"-v", ""} give {-i, in, -o, out, -v}.
		translatorArguments = new String[index];
		for (int i = 0; i < index; i++) {
			translatorArguments[i] = tmpCommand[i];
		}

		process = translator.createProcess(translatorArguments);

		// Handle limit and queues (a limit of 0 means unlimited)
		int limit = translator.getLimit();
		// All jobs of one translator share a single Lock through lockMap, so at most limit of them
		// run at once. queue is transient, so a job restored from disk runs without the limit.
		if (limit != 0) {
			// This translator is limited in some way/capacity, so check for
			// Lock
			// and create if necessary
			// (Synchronized)
			synchronized (lockMap) {
				// Lookup and insert stay under one lock so two jobs of the same translator cannot
				// create separate Locks.
				queue = (Lock) lockMap.get(translator); // Get the Lock
				if (queue == null) {
					// Create the Lock
					queue = new Lock(translator.getLimit()); // One permit per
																// allowed
																// thread
				}
				// Put queue into map
				lockMap.put(translator, queue);
			}
		}
	}

	// ---METHODS---

	// Call process translation
	protected void doTranslation() {
		// Blocks on the caller's thread through the queue wait and process.run.
		if (!killed) {
			Lock.Key key = null;
			// Check for queue
			if (queue != null) {
				// The flag is set under the job's monitor so getStatus reports idle while blocked.
				// getKey is called outside the monitor so status queries are not held up by the
				// wait.
				synchronized (this) {
					waitingOnQueue = true;
				}
				key = queue.getKey();
				synchronized (this) {
					waitingOnQueue = false;
				}
			}
			// Run it; the key goes back even if the run throws.
			try {
				if ((!killed) && (process != null)) {
					process.run();
				}
			} finally {
				if (key != null) {
					queue.returnKey(key);
				}
			}
		}
	}

	// Kill process and thread
	protected void killProcess() {
		if (process != null) {
			process.kill();
		}
		// Set even when there is no process, so a job that has not started will never run.
		killed = true;
	}

	// Clean up temp files and anything else sketchy (e.g. on removal)
	protected void cleanup() {
		// Delete temp input file (if any)
		if (inputFileIsTemp && (inputFile != null) && (inputFile.exists())) {
			if (!inputFile.delete()) {
				Log.log.warning(Text.get(DELETE_FAILED, null,
						new Object[] { inputFile.getPath() }));
			}
		}

		// Delete temp output file (if any)
		if (outputFileIsTemp && (outputFile != null) && (outputFile.exists())) {
			if (!outputFile.delete()) {
				Log.log.warning(Text.get(DELETE_FAILED, null,
						new Object[] { outputFile.getPath() }));
			}
		}

		// Delete all possible output files
		if (filenames != null) {
			for (int i = 0; i < filenames.length; i++) {
				File file = new File(filenames[i]);
				if ((file != null) && file.exists()) {
					if (!file.delete()) {
						Log.log.warning(Text.get(DELETE_FAILED, null,
								new Object[] { file.getPath() }));
					}
				}
			}
		}
	}

	// Returns the job ID
	protected long getJobID() {
		return jobID;
	}

	// Return int status code
	protected int getStatus() {
		// Codes index the status tables in TranslationJobFactory, 0 to 8. Waiting (8) is reported
		// as idle (1), so this never returns 8.
		if (killed) {
			return com.evrinex.util.Process.PROCESS_KILLED;
		}
		synchronized (this) {
			if (waitingOnQueue) {
				return com.evrinex.util.Process.PROCESS_IDLE;
			}
		}
		int status = (process == null ? com.evrinex.util.Process.PROCESS_IDLE : process.getProcessStatus());
		if (status == com.evrinex.util.Process.PROCESS_WAITING) {
			// A waiting process is reported as idle
			status = com.evrinex.util.Process.PROCESS_IDLE;
		}
		return status;
	}

	// Return exit status of process
	protected int getExitValue() {
		return (process == null ? -1 : process.getExitStatus());
	}

	// Return stdout
	protected String getStdout() {
		return (process == null ? null : process.getStdout());
	}

	// Return stderr
	protected String getStderr() {
		return (process == null ? null : process.getStderr());
	}

	// Return destination file
	protected File getDestinationFile() {
		return outputFile;
	}

	/**
	 * The idea of this method is to deal with translators that may return
	 * multiple files.
	 * 
	 * @param index index of the file to return
	 */
	protected File getFile(int index) {
		// index + 1 > length is the same bound as index >= length. An out-of-range index or no
		// list gives null.
		if (filenames == null || index < 0 || index + 1 > filenames.length) {
			return null;
		}
		return new File(filenames[index]);
	}

	// Return timestamp
	protected long getTimestamp() {
		return timestamp;
	}

	// Returns a String of the command
	protected String getCommand() {
		if (process == null) {
			return null;
		}
		String[] command = process.getCommand();
		if (command == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < command.length; i++) {
			buffer.append(command[i]);
			// Arguments are joined by single spaces without quoting, so an argument containing a
			// space cannot be told apart from two.
			if (i < command.length - 1) {
				buffer.append(' ');
			}
		}
		return new String(buffer);
	}

	protected void setFilenames(String[] filenames) {
		// cleanup deletes every path in this list.
		this.filenames = filenames;
	}

	protected String[] getFilenames() {
		return filenames;
	}
}

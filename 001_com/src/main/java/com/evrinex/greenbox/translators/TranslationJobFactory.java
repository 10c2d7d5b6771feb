package com.evrinex.greenbox.translators;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Globals;
import com.evrinex.util.Process;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * A static class for managing TranslationJobs. Maintains a table of jobs and
 * does nifty things like delete old jobs, etc.
 */
public class TranslationJobFactory {
	// Static fields
	private static final String JOB_REMOVED = "greenbox.job_removed";
	private static final String LIFESPAN_STR = "greenbox.lifespan";
	private static final String NAPTIME_STR = "greenbox.naptime";
	public static final long NO_JOB = 0;

	// Status strings
	private static final int NUM_STATUS_CODES = 9;
	/**
	 * Indexed directly by the codes from TranslationJob.getStatus, 0 to 8. A code outside that
	 * range throws ArrayIndexOutOfBoundsException in getJobStatus.
	 */
	public static final String[] statusCodes = new String[NUM_STATUS_CODES];
	public static final String[] localizedStatusCodes = new String[NUM_STATUS_CODES];

	// Length of time to hold on to jobs after they are created, and the
	// interval between reaper runs (in milliseconds)
	private static long LIFESPAN = 0;
	private static long NAPTIME = 0;

	// The job table
	private static Hashtable<Long, TranslationJob> jobTable = new Hashtable<Long, TranslationJob>();

	// The job-table file
	private static File serFile = null;

	static {
		// If we're exiting right away, don't do anything!
		if (Globals.isQuitting()) {
			// No reaper, job-table file or status text is set up, and the status tables keep null
			// entries.
			LIFESPAN = 0;
			NAPTIME = 0;
			serFile = null;
		} else {
			long startTime = System.currentTimeMillis();


			// Initialize status codes strings
			for (int i = 0; i < NUM_STATUS_CODES; i++) {
				statusCodes[i] = "";
				localizedStatusCodes[i] = "";
			}

			localizedStatusCodes[0]
					= Text.get("greenbox.no_job");
			localizedStatusCodes[1]
					= Text.get("greenbox.job_idle");
			localizedStatusCodes[2] 
					= Text.get("greenbox.job_running");
			localizedStatusCodes[3] 
					= Text.get("greenbox.job_failed");
			localizedStatusCodes[4] 
					= Text.get("greenbox.job_process_failed");
			localizedStatusCodes[5] 
					= Text.get("greenbox.job_done");
			localizedStatusCodes[6] 
					= Text.get("greenbox.job_interrupted");
			localizedStatusCodes[7] 
					= Text.get("greenbox.job_killed");
			localizedStatusCodes[8] 
					= Text.get("greenbox.job_waiting");


			statusCodes[0] = "No such job.";
			statusCodes[1] = "Job idle.";
			statusCodes[2] = "Job running.";
			statusCodes[3] = "Job failed.";
			statusCodes[4] =
				"Job process failed.";
			statusCodes[5] = "Job done.";
			statusCodes[6] 
					= "Job interrupted.";
			statusCodes[7] = "Job killed.";
			statusCodes[8] = "Job waiting.";


			long tmp = 0L;

			try {
				// A missing or non-numeric value leaves 0, which disables the reaper.
				tmp = Long.parseLong(Properties.get(LIFESPAN_STR));
			} catch (NumberFormatException e) {
				Debug.debug.warning("TranslationJobFactory.java " 
						+"NumberFormatException occurred for \"LIFESPAN\".");
			}

			LIFESPAN = tmp;

			tmp = 0L;
			try {
				tmp = Long.parseLong(Properties.get(NAPTIME_STR));
			} catch (NumberFormatException e) {
				Debug.debug.warning("TranslationJobFactory.java " 
						+"NumberFormatException occurred for \"NAPTIME\".");
			}

			NAPTIME = tmp;

			// Create reaper thread
			if ((LIFESPAN > 0) && (NAPTIME > 0)) {
				// Runs only when both values are positive. It then checks job ages every NAPTIME
				// ms for the life of the process, and an interrupt only cuts one sleep short.
				Thread reaper = new Thread(new Runnable() {
					// Main method
					public void run() {
						while (true) {
							try {
								Thread.sleep(NAPTIME);
							} catch (InterruptedException e) {
							}
							removeDormantJobs();
						}
					}
				}, "Reaper");
				reaper.start();
			}

			// Set directory location of job-table file
			String[] dirs = { Properties.get("java.io.tmpdir"), "/var/tmp",
					"/tmp", "/usr/tmp", "/WINNT", "C:\\WINNT",
					Properties.get("user.home") + "/tmp",
					Properties.get("user.dir"), Properties.get("user.home") };

			// The first usable directory in this list holds the job table. If none qualifies, the
			// file goes in the working directory.
			File dir = FileSupport.getValidDirectory(dirs);

			if (dir == null) {
				serFile = new File("GreenBox.ser");
			} else {
				serFile = new File(dir, "GreenBox.ser");
			}

			// Read job-table from file
			try (FileInputStream fis = new FileInputStream(serFile);
					ObjectInputStream ois = new ObjectInputStream(fis) {
					// Only classes passing isJobTableClass are deserialized. InvalidClassException
					// is an IOException, so a rejected file is logged and the table starts empty.
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						Class<?> c = super.resolveClass(desc);
						if (!isJobTableClass(c)) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in job table");
						}
						return c;
					}
				}) {
				Hashtable<?, ?>  savedTable = (Hashtable<?, ?> ) ois.readObject();
				ois.close();

				Iterator<?>  i = savedTable.values().iterator();
				while (i.hasNext()) {
					// Restored jobs keep their IDs, timestamps and killed flag. queue is
					// transient, so they no longer share a translator's Lock.
					addJob((TranslationJob) i.next());
				}

				ois.close();
			} catch (IOException ioe) {
				Debug.debug.warning("Caught IOException reading serialized "
						+ "data.\n" + ioe.getMessage());
			} catch (ClassNotFoundException cnfe) {
				Debug.debug.warning("Serialization file is incompatible.");
			}

			Debug.debug.info("TranslationJobFactory.java "
					+ "startup (ms): " + (System.currentTimeMillis() - startTime));
		}
	}

	// Returns whether a class may appear in the serialized job-table

	private static boolean isJobTableClass(Class<?> c) {
		// Arrays are judged by their element type.
		while (c.isArray()) {
			c = c.getComponentType();
		}
		if (c.isPrimitive() || c == Hashtable.class || c == File.class) {
			return true;
		}
		String name = c.getName();
		// "java.lang." is 10 characters, so a last dot at index 9 admits classes directly in
		// java.lang, such as java.lang.Long, but not java.lang.reflect classes.
		return name.startsWith("com.evrinex.")
				|| (name.startsWith("java.lang.") && name.lastIndexOf('.') == 9);
	}

	// Adds a job to the table

	private static void addJob(TranslationJob job) {
		synchronized (jobTable) {
			// A job whose creation failed has ID 0. It is stored under key 0, but getJob never
			// looks up NO_JOB, so it stays unreachable.
			jobTable.put(new Long(job.getJobID()), job);
		}
	}

	// Creates a new job and returns its job ID

	public static long createJob(String inputFileName, String outputFileName, 
			String inputFileType, String outputFileType, String[] args) {
		TranslationJob job = new TranslationJob(inputFileName, outputFileName, 
				inputFileType, outputFileType, args);
		addJob(job);
		return job.getJobID();
	}

	// Creates a new job and returns its job ID

	public static long createJob(File file, String inputFileType, 
			String outputFileType, String[] args) {
		TranslationJob job = new TranslationJob(file, inputFileType, 
				outputFileType, args);
		addJob(job);
		return job.getJobID();
	}

	// Returns the job for the specified job ID (null if DNE)

	private static TranslationJob getJob(long jobID) {
		if (jobID == NO_JOB) {
			return null;
		}

		TranslationJob job = null;

		synchronized (jobTable) {
			job = jobTable.get(new Long(jobID));
		}

		return job;
	}

	// Shuts down all the processes and serializes the job-table

	public static void shutdown() {
		// Every job is killed before the table is written, so restored jobs report killed (7) and
		// removeJob accepts them. Holding the table lock keeps jobs from being added or removed
		// mid-write.
		synchronized (jobTable) {
			Collection<TranslationJob> c = jobTable.values();

			if (c != null) {
				Iterator<TranslationJob>  i = c.iterator();

				while (i.hasNext()) {
					TranslationJob job = i.next();
					job.killProcess();
				}
			}

			if (serFile != null) {
				// Write job-table to disk
				try {
					ObjectOutputStream oos = new ObjectOutputStream(
							new FileOutputStream(serFile));
					oos.writeObject(jobTable);
					oos.close();
				} catch (IOException ioe) {
					Debug.debug.warning("Failed to write serialization file.\n"
							+ ioe.getMessage());
				}
			}
		}
	}

	// Returns the status number code of the job

	public static int getJobStatusCode(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job == null) {
			return 0; // no such job
		}

		int status;

		synchronized (job) {
			status = job.getStatus();
		}

		return status;
	}

	// Returns the status of the job

	public static String getJobStatus(long jobID) {
		return statusCodes[getJobStatusCode(jobID)];
	}

	// Returns the localized status of the job

	public static String getLocalizedJobStatus(long jobID) {
		return localizedStatusCodes[getJobStatusCode(jobID)];
	}

	// Returns the job's process's stdout (null if DNE)

	public static String getJobStdout(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job == null) {
			return null;
		}

		String stdout;

		synchronized (job) {
			stdout = job.getStdout();
		}

		return stdout;
	}

	// Returns the job's process's stderr (null if DNE)

	public static String getJobStderr(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job == null) {
			return null;
		}

		String stderr;

		synchronized (job) {
			stderr = job.getStderr();
		}

		return stderr;
	}

	// Returns the job's process's exit value (-1 if Process not developed)

	public static int getJobExitValue(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job == null) {
			return -1;
		}

		int exitValue;

		synchronized (job) {
			exitValue = job.getExitValue();
		}

		return exitValue;
	}

	// Launches the appropriate process and place the content in the
	// destination file.

	public static void startJob(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job != null) {
			job.doTranslation();
		}
	}

	// Stops the job

	public static void killJob(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job != null) {
			job.killProcess();
		}
	}

	// Remove the job (if not running, idle or waiting); return true if
	// removed and false otherwise

	public static boolean removeJob(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job != null) {
			// Only finished jobs are removed. getStatus reports a queued job as idle (1), so it is
			// kept.
			int status = job.getStatus();

			if ((status != Process.PROCESS_RUNNING) && 
					(status != Process.PROCESS_IDLE) &&
					(status != Process.PROCESS_WAITING)) {
				synchronized (jobTable) {
					jobTable.remove(new Long(jobID));
				}

				Debug.debug.warning(Text.get(JOB_REMOVED) + ' ' 
						+ Long.toString(jobID) + " \"" + job.getCommand() 
						+ "\".");

				// Files are deleted after the job has left the table, outside the table lock.
				job.cleanup();

				return true;
			}
		}

		return false;
	}

	// Removes dormant jobs from the table (i.e. remove old jobs)
	// (Synchronized)

	protected static void removeDormantJobs() {
		long[] jobIDs;

		// IDs are copied under the lock and each job is handled afterwards, so kills and file
		// deletes do not hold the table. A job removed in between comes back null.
		synchronized (jobTable) {
			Set keys = jobTable.keySet();
			Iterator iter = keys.iterator();
			int i = 0;
			jobIDs = new long[keys.size()];

			while (iter.hasNext()) {
				jobIDs[i++] = ((Long) iter.next()).longValue();
			}
		}

		for (int i = 0; i < jobIDs.length; i++) {
			TranslationJob job = getJob(jobIDs[i]);

			if (job != null) {
				long timestamp = 0;

				synchronized (job) {
					timestamp = job.getTimestamp();
				}

				// Age counts from creation, not completion, so a job older than LIFESPAN is killed
				// even while running. Killing first makes its status 7, so removeJob accepts it.
				if (System.currentTimeMillis() - timestamp > LIFESPAN) {
					killJob(jobIDs[i]);
					removeJob(jobIDs[i]);
				}
			}
		}
	}

	/**
	 * Returns the destination file object of the job.
	 * 
	 * @param jobID
	 *            the job ID
	 */
	public static File getDestinationFile(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job == null) {
			return null;
		}

		File destinationFile;

		synchronized (job) {
			destinationFile = job.getDestinationFile();
		}

		return destinationFile;
	}

	/**
	 * The idea of this method is to deal with translators that may return
	 * multiple files.
	 * 
	 * @param jobID
	 *            the job ID
	 * @param index
	 *            the index number of the file
	 */
	public static File getFile(long jobID, int index) {
		TranslationJob job = getJob(jobID);

		if (job == null) {
			return null;
		}

		File file;

		synchronized (job) {
			file = job.getFile(index);
		}

		return file;
	}

	/**
	 * The idea of this method is to deal with translators that may return
	 * multiple files.
	 * 
	 * @param jobID
	 *            the job ID
	 */
	public static String[] getFilenames(long jobID) {
		TranslationJob job = getJob(jobID);

		if (job == null) {
			return null;
		}

		String[] filenames;

		synchronized (job) {
			// This is the job's own array, and changes to it alter what cleanup deletes.
			filenames = job.getFilenames();
		}

		return filenames;
	}
}

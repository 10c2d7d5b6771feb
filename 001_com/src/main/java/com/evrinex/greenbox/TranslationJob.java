package com.evrinex.greenbox;

import com.evrinex.greenbox.translators.Translator;
import com.evrinex.greenbox.translators.Translators;
import com.evrinex.util.Debug;
import com.evrinex.util.Lock;
import com.evrinex.util.Log;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A single translation, run by an external translator process, together with
 * its input, output and log files.
 */
public class TranslationJob implements Serializable {
        /** Per-translator locks limiting how many of its processes run at once. */
        private static final Map<Translator, Lock> lockMap = new HashMap<Translator, Lock>();

        private static final String NO_TRANSLATOR = "greenbox.no_translator";

        private static final String DELETE_FAILED = "greenbox.delete_failed";

        private static final String NO_BASE_ATTRIBUTE = "greenbox.no_base";

        private static final String NO_REMOVE_ATTRIBUTE = "greenbox.no_remove";

        private static final String CREATE_FAILED = "greenbox.create_failed";

        private static final String INPUT_FLAG = "greenbox.input.flag";

        private static final String LOGFILE_BASE = "greenbox.logfile.base";

        private static final String LOGFILE_BASE_USE_OUTPUT = "greenbox.logfile.base.output";

        private static final String LOGFILE_REMOVESUFFIX = "greenbox.logfile.removeSuffix";

        private static final String LOGFILE_SUFFIX = "greenbox.logfile.suffix";

        private static final String OUTPUT_FLAG = "greenbox.output.flag";

        public static final long NO_JOB = 0L;

        private static JobID currentJobID = new JobID();

        private static class JobID {
                private static final int MULTIPLIER = 100;

                private long lastResult = System.currentTimeMillis() * MULTIPLIER;

                public JobID() {
                        reset();
                }

                private void reset() {
                        lastResult = System.currentTimeMillis() * MULTIPLIER;
                }

                public long getNext() {
                        long result = System.currentTimeMillis() * MULTIPLIER;
                        if (result <= lastResult) {
                                // Two TranslationJob's in the same millisecond. Need to fudge.
                                result = lastResult + 1;
                        }
                        lastResult = result;
                        return result;
                }
        }

        private static long getNextJobID() {
                long result = 0L;

                while (result == NO_JOB) {
                        synchronized (currentJobID) {
                                result = currentJobID.getNext();
                        }
                }

                return result;
        }

        private long jobID = NO_JOB;

        private File inputFile = null;

        private File outputFile = null;

        private boolean inputFileIsTemp = false;

        private boolean outputFileIsTemp = false;

        private String[] filenames = null;

        private com.evrinex.util.Process process = null;

        private String[] translatorArguments = null;

        private final long timestamp = System.currentTimeMillis();

        private boolean killed = false;

        private String logfilename = null;

        private transient Lock queue = null;

        private transient boolean waitingOnQueue = false;

        /**
         * Create a TranslationJob.
         * 
         * @param inputFilename
         *            The complete pathname of the file to be translated.
         * @param outputFilename
         *            The complete pathname of the file to be created.
         * @param inputType
         *            The type of the input file, e.g., "max".
         * @param outputType
         *            The type of the output file, e.g., "ma".
         * @param arguments
         *            Extra arguments for the translator.
         */
        protected TranslationJob(String inputFilename, String outputFilename, String inputType, String outputType, String[] arguments) {

                /* Get the command to run... */
                Translator translator = Translators.getTranslator(inputType, outputType);
                if (translator == null) {
                        Log.log.warning(Text.get(NO_TRANSLATOR) + ' ' + inputType + " : " + outputType);
                        return;
                }

                if (inputFilename != null) {
                        inputFile = new File(inputFilename);
                }

                if (outputFilename != null) {
                        outputFile = new File(outputFilename);
                        filenames = new String[1];
                        filenames[0] = outputFile.getPath();
                }

                initialize(translator, arguments);
        }

        /**
         * Create a TranslationJob.
         * 
         * @param inFile
         *            The input file.
         * @param inputType
         *            The type of the input file, e.g., "max".
         * @param outputType
         *            The type of the output file, e.g., "ma".
         * @param arguments
         *            Extra arguments for the translator.
         */
        protected TranslationJob(File inFile, String inputType, String outputType, String[] arguments) {
                /* Get the command to run... */
                Translator translator = Translators.getTranslator(inputType, outputType);
                if (translator == null) {
                        Log.log.warning(Text.get(NO_TRANSLATOR) + ' ' + inputType + " : " + outputType);
                        return;
                }

                try {
                        // Create the output file...
                        String suffix = translator.getOutputSuffix();
                        if (suffix != null && suffix.length() > 0 && suffix.charAt(0) != '.') {
                                suffix = '.' + suffix;
                        }
                        outputFile = File.createTempFile("GreenBoxOut", suffix == null ? "out" : suffix);
                } catch (IOException e) {
                        Log.log.warning(Text.get(CREATE_FAILED) + "GreenBoxOut" + '\n' + e);
                        return;
                }

                // Create the input file...

                try {
                        String suffix = translator.getInputSuffix();
                        if (suffix != null && suffix.length() > 0 && suffix.charAt(0) != '.') {
                                suffix = '.' + suffix;
                        }
                        File file = File.createTempFile("GreenBoxIn", suffix == null ? "in" : suffix);
                        // Rename inFile to have this file as the mapped in file for the translator
                        // run...
                        boolean result = inFile.renameTo(file);
                        if (result)
                                inputFile = file;
                        else {
                                Debug.debug.warning("Failed to rename " + inFile.getPath() + " to " + file.getPath());
                                file.delete();
                                inputFile = inFile;
                        }
                } catch (IOException e) {
                        Log.log.warning(Text.get(CREATE_FAILED) + "GreenBoxOut" + '\n' + e);
                        return;
                }

                filenames = new String[1];
                filenames[0] = outputFile.getPath();

                inputFileIsTemp = true;
                outputFileIsTemp = true;

                initialize(translator, arguments);
        }

        private void initialize(Translator translator, String[] arguments) {
                jobID = getNextJobID();

                // Create the array of arguments for the translator...
                String flag = translator.getAttributeValue(Properties.get(INPUT_FLAG));
                String outflag = translator.getAttributeValue(Properties.get(OUTPUT_FLAG));

                // Work out the logfile name...
                logfilename = getLogfileName(translator);

                String[] newArguments = new String[4 + (arguments == null ? 0 : arguments.length)]; // For the flags and
                // filenames.
                int i = 0;
                if (flag != null && flag.length() > 0) {
                        newArguments[i++] = flag;
                }

                if (inputFile != null && inputFile.getPath().length() > 0) {
                        newArguments[i++] = inputFile.getPath();
                }

                if (outflag != null && outflag.length() > 0) {
                        newArguments[i++] = outflag;
                }

                if (outputFile != null && outputFile.getPath().length() > 0) {
                        newArguments[i++] = outputFile.getPath();
                }

                if (arguments != null) {
                        for (int j = 0; j < arguments.length; ++j) {
                                if (arguments[j] != null && arguments[j].length() > 0) {
                                        newArguments[i++] = arguments[j];
                                }
                        }
                }

                // Lose the extra empty slots in newArguments...
                translatorArguments = new String[i];
                for (int j = 0; j < i; ++j)
                        translatorArguments[j] = newArguments[j];

                /* Assemble the command... */
                process = translator.createProcess(translatorArguments);

                if (translator.getLimit() != 0) {
                        synchronized (lockMap) {
                                queue = lockMap.get(translator);

                                if (queue == null) {
                                        queue = new Lock(translator.getLimit());
                                }
                                lockMap.put(translator, queue);
                        }
                }
        }

        /**
         * doTranslation Waits for a key from the translator's queue, if it has one,
         * then runs the process.
         */
        protected void doTranslation() {
                Lock.Key key = null;
                if (!killed) {
                        if (queue != null) {
                                synchronized (this) {
                                        waitingOnQueue = true;
                                }
                                key = queue.getKey();
                                synchronized (this) {
                                        waitingOnQueue = false;
                                }
                        }

                        try {
                                if (!killed && process != null) // got the key but someone wants this job dead.
                                        process.run();
                        } finally {
                                if (key != null) {
                                        queue.returnKey(key);
                                }
                        }
                }
        }

        /**
         * killProcess Kills the process and marks this job as killed.
         */
        protected void killProcess() {
                if (process != null) {
                        process.kill();
                }
                killed = true;
        }

        /**
         * cleanup Erases any files that were created to do this job.
         * 
         */
        protected void cleanup() {
                // Delete the input
                if (inputFileIsTemp && inputFile != null && inputFile.exists()) {
                        if (!inputFile.delete()) {
                                Log.log.warning(Text.get(DELETE_FAILED) + ' ' + inputFile.getPath());
                        }
                }

                // Delete the output...
                if (outputFileIsTemp && outputFile != null && outputFile.exists()) {
                        if (!outputFile.delete()) {
                                Log.log.warning(Text.get(DELETE_FAILED) + ' ' + outputFile.getPath());
                        }
                }

                // Delete the logfile.
                File logFile = getLogfile();
                if (logFile != null && logFile.exists()) {
                        if (!logFile.delete()) {
                                Log.log.warning(Text.get(DELETE_FAILED) + ' ' + logFile.getPath());
                        }
                }

                if (filenames != null) {
                        for (int i = 0; i < filenames.length; ++i) {
                                File file = new File(filenames[i]);

                                if (file != null && file.exists()) {
                                        if (!file.delete()) {
                                                Log.log.warning(Text.get(DELETE_FAILED) + ' ' + file.getPath());
                                        }
                                }
                        }
                }
        }

        /**
         * getJobID Return the jobID.
         * 
         * 
         * @return jobID
         */
        protected long getJobID() {
                return jobID;
        }

        /**
         * getStatus Returns the status code of the translation.
         * 
         * 
         * @return status
         */
        protected int getStatus() {
                if (killed)
                        return 7;

                synchronized (this) {
                        if (waitingOnQueue)
                                return 1;
                }

                int actualStatus = process == null ? 1 : process.getProcessStatus();

                /*
                 * To add slightly more specificity to the response, a job in NOT_SET (8) means
                 * that it has not yet been run, so let the client think the process is still
                 * PENDING (1).
                 */
                if (actualStatus == 8)
                        return 1;
                return actualStatus;
        }

        /**
         * getExitValue Return the value that the process exited with, or -1 if
         * there is no process.
         * 
         * @return this jobs Integer exitCode
         */
        protected int getExitValue() {
                return process == null ? -1 : process.getExitStatus();
        }

        /**
         * getStdout Return the stdout produced by the process.
         * 
         * @return a String holding all characters written to stdout by the process
         * started to do this job.
         */
        protected String getStdout() {
                return process == null ? null : process.getStdout();
        }

        /**
         * getStderr Return the stderr produced by the process.
         * 
         * @return a String holding all characters written to stderr by the process
         * started to do this job.
         */
        protected String getStderr() {
                return process == null ? null : process.getStderr();
        }

        /**
         * getDestinationFile
         * 
         * @return A File pointing to the destination file.
         */
        protected File getDestinationFile() {
                return outputFile;
        }

        /**
         * getFile
         * 
         * @param num
         *            The index of the file to return
         * @return the File at that index, or null if num is outside of the range of in
         * the internal filename array.
         */
        protected File getFile(int num) {
                if (filenames == null || num < 0 || num + 1 > filenames.length)
                        return null;

                return new File(filenames[num]);
        }

        /**
         * getTimestamp Return a timestamp for when this job was created.
         * 
         * @return a timestamp (as a long).
         */
        protected long getTimestamp() {
                return timestamp;
        }

        /**
         * getCommand Return the command used to do the job, nicely formatted as one
         * long String.
         * 
         * @return A nicely formatted command string.
         */
        protected String getCommand() {
                if (process == null)
                        return null;

                String command[] = process.getCommand();
                if (command == null)
                        return null;

                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < command.length; ++i) {
                        buf.append(command[i]);
                        if (i < command.length - 1)
                                buf.append(' ');
                }

                return new String(buf);
        }

        protected File getLogfile() {
                String logName = getLogfileName();
                if (logName == null)
                        return null;

                File logFile = null;
                if (outputFile == null) {
                        logFile = new File(logName);
                } else {
                        logFile = new File(outputFile.getParentFile(), logName);
                }
                return logFile;
        }

        protected String getLogfileName() {
                return logfilename;
        }

        private String getLogfileName(Translator translator) {
                String base = translator.getAttributeValue(Properties.get(LOGFILE_BASE));
                if (base == null)
                        Debug.debug.warning(Text.get(NO_BASE_ATTRIBUTE) + ' ' + translator.getIdentity());

                int result = 1;
                if (base != null && base.equals(Properties.get(LOGFILE_BASE_USE_OUTPUT))) {
                        result = 0;
                }

                String shouldRemoveSuffix = translator.getAttributeValue(Properties.get(LOGFILE_REMOVESUFFIX));
                if (shouldRemoveSuffix == null)
                        Debug.debug.warning(Text.get(NO_REMOVE_ATTRIBUTE) + ' ' + translator.getIdentity());

                boolean removeSuffix = shouldRemoveSuffix == null ? true : Boolean.valueOf(shouldRemoveSuffix).booleanValue();

                String suffix = translator.getAttributeValue(Properties.get(LOGFILE_SUFFIX));
                String name = result == 0 ? (outputFile == null ? null : outputFile.getName()) : (inputFile == null ? null : inputFile.getName());

                if (name != null && removeSuffix) {
                        int lastIndexOfStop = name.lastIndexOf(".");
                        if (lastIndexOfStop > 0)
                                name = name.substring(0, lastIndexOfStop);
                        else if (lastIndexOfStop == 0)
                                name = "";
                }

                if (suffix != null) {
                        if (name == null)
                                name = suffix;
                        else {
                                StringBuffer buffer = new StringBuffer(name);
                                if (suffix.charAt(0) != '.')
                                        buffer.append('.');
                                buffer.append(suffix);
                                name = new String(buffer);
                        }
                }

                return name;
        }

        protected void setFilenames(String[] newFilenames) {
                filenames = newFilenames;
        }

        protected String[] getFilenames() {
                return filenames;
        }
}

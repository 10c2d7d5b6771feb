package com.evrinex.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
   Process wrapper.  This runs arbitrary executables or
   functions in a separate Thread and handles the multiprocess
   io pipes.  This may be done as part of a task pool.
 */
public class Process implements Serializable {
    /** Limit the number of running processes. */
    private static Lock lock = null;

    static {
	// A positive property sets the count. Zero or a negative value is added to the processor count
	// if the result stays above 0, e.g. 8 processors and -2 give 6, while -8 leaves 8.
	int numThreads = Runtime.getRuntime().availableProcessors();
	try {
	    String threadsStr = Properties.get("greenbox.translation.threads");
	    if(threadsStr != null) {
		int tmp = Integer.parseInt(threadsStr);
		if(tmp > 0) numThreads = tmp;
		else if(numThreads + tmp > 0) numThreads += tmp;
	    }
	} catch(NumberFormatException nfe) {
	    Debug.debug.warning("greenbox.translation.threads is not an integer.");
	}
	if(numThreads < 1) numThreads = 1;
	// One lock is shared by every Process, capping how many run at once.
	lock = new Lock(numThreads);
    }
    
    /** Complete the runnable with a notice of the stdout and stderr buffers. */
    public static abstract class Runnable implements java.lang.Runnable, Serializable {
	/** The stderr buffer. */
	private StringBuffer stderr = null;
	
	/** The stdout buffer. */
	private StringBuffer stdout = null;
	
	/** Set the buffers used for capturing stdout and stderr. */
	protected void setBuffers(StringBuffer out, StringBuffer err) {
	    stdout = out;
	    stderr = err;
	}
	
	/** Write to stderr. */
	protected void stderr(String str) { synchronized(stderr) { stderr.append(str); } }

	/** Write to stdout. */
	protected void stdout(String str) { synchronized(stdout) { stdout.append(str); } }
	
	public abstract void run();
    };	

    /** The exit code is not known. */
    public static final int EXIT_UNKNOWN = -1;

    /** No process status. */
    public static final int NO_PROCESS = 0;

    /** The process is idle. */
    public static final int PROCESS_IDLE = 1;

    /** The process is running. */
    public static final int PROCESS_RUNNING = 2;

    /** The process failed. */
    public static final int PROCESS_FAILED = 3;
    
    /** The process failed to start in the first palce. */
    public static final int PROCESS_PROCESS_FAILED = 4;

    /** The process is done. */
    public static final int PROCESS_DONE = 5;

    /** The process thread was interrupted. */
    public static final int PROCESS_INTERRUPTED = 6;

    /** The process thread was killed. */
    public static final int PROCESS_KILLED = 7;

    /** The process is waiting for a lock. */
    public static final int PROCESS_WAITING = 8;

    /** The status of this process. */
    private int status = PROCESS_IDLE;	
    
    /** The command this process runs. */
    private String[] command = null;
    
    /** The environment. */
    private String[] envp = null;
    
    /** The stdout buffer. */
    private final StringBuffer stdout = new StringBuffer();
    
    /** The stderr buffer. */
    private final StringBuffer stderr = new StringBuffer();
    
    /** The runnable task. */
    private Runnable runnable = null;

    /** The process exit code.  Defaults to -1. */
    private int exitValue = EXIT_UNKNOWN;

    /**
     * Not serialized, so a deserialized instance starts with no process or thread.
     */
    private transient java.lang.Process process = null;
    private transient Thread thread = null;
    private transient Thread waitingThread = null;
    
    // *****************************************************************
    /**
       Returns the status of this process.
       @return The process's status.
    */
    public int getProcessStatus() { return status; }
    
    // *****************************************************************
    /**
       Returns the status of this process after it has exited.
       @return The return value.
    */
    public int getExitStatus() { return exitValue; }
    
    // *****************************************************************
    /**
       Returns the programs stdout.
       @return The stdout buffer as a String.
     */
    public String getStdout() { synchronized(stdout) { return new String(stdout); } }
    
    // *****************************************************************
    /**
       Returns the programs stderr.
       @return The stderr buffer as a String.
     */
    public String getStderr() { synchronized(stderr) { return new String(stderr); } }
    
    // *****************************************************************
    /** Return the command used to run this. */
    public String[] getCommand() { return command; }
    
    // *****************************************************************
    /**
       Threaded reading of stdout and stderr.
       @param b The buffer to append to.
       @param is The stdout or stderr stream.
       @return The thread.
     */
    private Thread readStream(StringBuffer b, InputStream is) {
	Thread reader = new Thread(new java.lang.Runnable() {
		final StringBuffer buffer = b;
		// No charset is given, so the platform default decodes the output.
		final InputStreamReader stream = new InputStreamReader(new BufferedInputStream(is));
		public void run() {
		    try {
                        int SIZE = 256;
                        char[] buffer = new char[SIZE];
                        int numRead = 0;
                        do {
                            numRead = stream.read(buffer, 0, SIZE);
                            if(numRead > 0) {
                                // Appends under the buffer's monitor, the same one getStdout and
                                // getStderr use.
                                synchronized(b) { b.append(new String(buffer, 0, numRead)); }
                            }
                        } while(numRead >= 0);
                    } catch(IOException e) {
                        Debug.debug.warning("Process.java readStream() threw IOException.");
                    }                                                      
		}
	    }, "ProcessStreamReader");
	reader.start();
	return reader;
    }

    private static int numRunning = 0;
    private static int numWaiting = 0;

    // *****************************************************************
    /** Return the number of running processes. */
    public static int numberOfRunningProcesses() { synchronized(Process.class) { return numRunning; }}

    // *****************************************************************
    /** Return the number of waiting processes. */
    public static int numberOfWaitingProcesses() { synchronized(Process.class) { return numWaiting; }}

    // *****************************************************************
    /** Run the command in a separate thread. */
    public void run() {
        // A second call while a process or thread is active returns immediately.
        if(thread != null || process != null) return;
	synchronized(this) {
	    status = PROCESS_WAITING;
	    waitingThread = Thread.currentThread();
	}
	Lock.Key key = null;
	synchronized(Process.class) { numWaiting++; }
	try {
	    key = lock.getKey();
	} finally {
	    synchronized(Process.class) { numWaiting--; }
	}
	synchronized(this) {
	    waitingThread = null;
	}
	// A null key means the wait was interrupted, as kill() does. Status is then already
	// PROCESS_KILLED.
	if(key == null) return;
	// If kill() ran after the key was granted, nothing is started, but the key is still returned.
	if(getProcessStatus() == PROCESS_WAITING) {
	    try {
		synchronized(Process.class) { numRunning++; }
		if(runnable == null) runProcess();
		else runThread();
	    } finally {
		synchronized(Process.class) { numRunning--; }
	    }
	}
	lock.returnKey(key);
    }

    // *****************************************************************
    /** Run this as a Thread. */
    private void runThread() {
	thread = new Thread(runnable, "ProcessThread");
	status = PROCESS_RUNNING;
	thread.start();
	try {
	    thread.join();
	} catch(InterruptedException e) { }
	synchronized(this) {
	    thread = null;
	    if(status != PROCESS_KILLED) status = PROCESS_DONE;
	}
    }
    
    // *****************************************************************
    /** Run this as an external process. */
    private void runProcess() {
	// A null command returns without changing the status.
	if(command == null) return;
	/* 
	   Open the process.
	*/
	Runtime runTime = Runtime.getRuntime();
	try {
	    this.process = runTime.exec(command, envp);
	} catch(Exception e) {
	    // exec itself failed, which is distinct from the process running and failing.
	    status = PROCESS_PROCESS_FAILED;
	    return;
	}
	if(process == null) {
	    status = PROCESS_FAILED;
	    return;
	}
	/* 
	   Read out the streams in a couple of Threads in order to avoid buffer
	   underrun.
	*/
	Thread stdoutThread = null;
	Thread stderrThread = null;
	// Both pipes are drained at once so the child never blocks on a full pipe.
	if(stdout != null) stdoutThread = readStream(stdout, process.getInputStream());
	if(stderr != null) stderrThread = readStream(stderr, process.getErrorStream());
	status = PROCESS_RUNNING;
        int jobStatus = status;
	try {
	    exitValue = this.process.waitFor();
	} catch(InterruptedException e) {
	    /* Stop the child and interrupt all dependent threads. */
	    jobStatus = PROCESS_INTERRUPTED;
	    synchronized(this) { if(this.process != null) this.process.destroy(); }
	    if(stdoutThread != null && stdoutThread.isAlive()) stdoutThread.interrupt();
	    if(stderrThread != null && stderrThread.isAlive()) stderrThread.interrupt();
	}
	// Exit value 0 gives DONE. Any other value gives FAILED, unless waitFor was interrupted, which
	// leaves -1 and INTERRUPTED.
	if(exitValue == 0) jobStatus = PROCESS_DONE;
	else if(jobStatus != PROCESS_INTERRUPTED) jobStatus = PROCESS_FAILED;
	synchronized(this) {
            // A kill is kept unless the process still exited with 0.
            if(jobStatus == PROCESS_DONE || status != PROCESS_KILLED) status = jobStatus;
	    this.process = null;
	}
	/* Wait for io threads to finish. */
	if(stdoutThread != null && stdoutThread.isAlive()) {
	    try {
		stdoutThread.join();
	    } catch(InterruptedException ie) {
	    	Debug.debug.warning("Process.runProcess() interrupted while joining stdoutThread.");
	    }
	}
	if(stderrThread != null && stderrThread.isAlive()) {
	    try {
		stderrThread.join();
	    } catch(InterruptedException ie) {
		Debug.debug.warning("Process.runProcess() interrupted while joining stderrThread.");
	    }
	}
	// The caller's thread keeps the interrupt that ended the wait.
	if(jobStatus == PROCESS_INTERRUPTED) Thread.currentThread().interrupt();
    }
    
    // *****************************************************************
    /** Kill the Thread or process running this job. */
    public void kill() {
	synchronized(this) {
	    // A job still waiting for a key is interrupted out of getKey.
	    if(waitingThread != null) {
		waitingThread.interrupt();
		waitingThread = null;
		status = PROCESS_KILLED;
		return;
	    }
	    // Killing an idle or finished job does nothing.
	    if(getProcessStatus() != PROCESS_RUNNING) return;
	    status = PROCESS_KILLED;
	    // This runs under this object's monitor and waits for the process or thread to end, so
	    // runProcess and runThread block at their final synchronized step until the kill
	    // completes.
	    if(process != null) killProcess();
	    else if(thread != null) killThread();
	}
    }
    
    // *****************************************************************
    /** Kill an external process. */
    private void killProcess() {
	this.process.destroy();
	try {
	    this.process.waitFor();
	} catch(InterruptedException e) { }
	this.process = null;
    }
    
    // *****************************************************************
    /** Kill a thread. */
    private void killThread() {
	thread.interrupt();
	try {
	    thread.join();
	} catch(InterruptedException e) { }
	thread = null;
    }
    
    // *****************************************************************
    /**
       Create an external process.
       @param command The command to run, it's arguments and their values.
       @param envp The full environment.
    */
    public Process(String[] command, String[] envp) {
	// The command array is copied. A null envp is kept null, so the child inherits this process's
	// environment. Every new Process also clears the quitting flag.
	this.command = command.clone();
	this.envp = envp == null ? null : envp.clone();
	Globals.setIsQuitting(false);
    }
    
    // *****************************************************************
    /**
       Create a Thread to run.
       @param runnable The task to run.
    */
    public Process(Runnable runnable) {
	this.runnable = runnable;
	// The task writes into this Process's own stdout and stderr buffers.
	runnable.setBuffers(this.stdout, this.stderr);
	Globals.setIsQuitting(false);
    }

    private Process() { }
}

/*
 * Starts the workflow runner and the Jython precompiler as separate JVMs from the installed folder
 * named by the greenbox.home property, with its lib jars as classpath and that folder as working
 * directory. java() stores the exit status in exit, sends stderr to a temporary file and returns
 * stdout, so after each call a test checks the files written, the printed text and the status.
 */
package com.evrinex.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * editor.runner and support.CompileJython, started as the README does.
 */
public class RunnerIT {
	private static final String HOME = System.getProperty("greenbox.home");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Exit status of the last java() call, read right after that call.
	 */
	private int exit;

	/** Runs the main class in its own JVM (working directory: the home folder), returns its stdout. */
	private String java(String mainClass, String... args) throws Exception {
		// Each call takes a new temporary folder as user.home, so runs share no cached state.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", HOME + "/lib/*",
				"-Dgreenbox.home=" + HOME, "-Duser.home=" + tmp.newFolder(), mainClass));
		command.addAll(Arrays.asList(args));
		File log = tmp.newFile();
		Process p = new ProcessBuilder(command).directory(new File(HOME))
				.redirectError(tmp.newFile()).redirectOutput(log).start();
		exit = p.waitFor();
		return new String(Files.readAllBytes(log.toPath()));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void runsTheActionsInOrderIntoTheWorkflowsFiles() throws Exception {
		File data = tmp.newFolder("data");
		Files.write(new File(data, "a.igs").toPath(), "a".getBytes());
		File out = new File(tmp.getRoot(), "out.txt"), err = new File(tmp.getRoot(), "err.txt");
		File wf = tmp.newFile("list.wf");
		Files.write(wf.toPath(), ("<workflow output='" + out + "' error='" + err + "'>"
				+ "<action id='RunCommand'><options><option name='command'>find " + data
				+ " -type f</option></options></action>"
				+ "<action id='RunCommand'><options><option name='command'>ls -l --no-such-flag"
				+ "</option></options></action>"
				+ "<action id='RunCommand'><options><option name='command'>echo got</option>"
				+ "</options></action></workflow>").getBytes());
		java("com.evrinex.editor.runner", wf.getPath());
		// The runner exits 0 even though the second command failed.
		assertEquals(0, exit);
		// find names the file, ls fails on it (error file), echo gets it from ls's pass-through
		assertTrue(read(out), read(out).contains("got " + data + "/a.igs"));
		assertTrue(read(err), read(err).contains("no-such-flag"));
	}

	@Test
	public void usageAndMissingFile() throws Exception {
		// With no argument the runner prints its usage and exits 1; a missing file is quoted in
		// the message and also gives exit status 1.
		assertEquals("Usage: runner <workflowfile>\n", java("com.evrinex.editor.runner"));
		assertEquals(1, exit);
		assertEquals("\"none.wf\" does not exist.\n", java("com.evrinex.editor.runner", "none.wf"));
		assertEquals(1, exit);
	}

	@Test
	public void compileJythonPrecompilesAFolder() throws Exception {
		File dir = tmp.newFolder("py");
		Files.write(new File(dir, "tool.py").toPath(), "def f():\n    return 1\n".getBytes());
		java("com.evrinex.support.CompileJython", dir.getPath());
		// The compiled module is written beside its source as tool$py.class.
		assertTrue(new File(dir, "tool$py.class").isFile());
	}
}

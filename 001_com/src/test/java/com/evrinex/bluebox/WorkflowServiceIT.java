/*
 * Starts the service in a separate process with -s inside a temporary root, and drives it through
 * Client commands that submit, list, get, enable or disable, and remove workflows. Each service
 * runs in try-with-resources, so it is closed at the end of its block. A restart is a second
 * ServerProcess on the same root, which must find the stored workflows and their enabled state.
 * The service runs workflows asynchronously, so awaitFile and awaitProcessed poll the file system
 * for each run's effect: an output file that appears, or dropped files that get copied.
 */
package com.evrinex.bluebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrinex.greenbox.ServerProcess;
import com.evrinex.greenbox.commands.Client;
import com.evrinex.workflows.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workflow commands against GreenBox -s, and the state the service keeps over a restart.
 */
public class WorkflowServiceIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both arguments derive from the test's temporary root, so a second start within the same test
	 * sees the state kept by the first.
	 */
	private ServerProcess startService() throws Exception {
		return new ServerProcess(tmp.getRoot(), ServerProcess.isolated(tmp.getRoot()),
				Collections.<String>emptyList(), "-s");
	}

	/**
	 * The tests expect stored workflows in the Workflows subfolder of this folder, beneath the
	 * temporary root.
	 */
	private File blueBox() {
		return new File(tmp.getRoot(), "Library/Autodesk/BlueBox");
	}

	/** An action-only workflow: it runs once when started, and its run creates the output file. */
	private File workflow(String name, File output) throws Exception {
		// Each call gets a new temporary folder, so two workflow files with the same name don't
		// collide.
		File file = new File(tmp.newFolder(), name);
		Files.write(file.toPath(), ("<workflow output=\"" + output + "\" error=\"\">"
				+ "<action id=\"Nothing\"><options/></action></workflow>").getBytes());
		return file;
	}

	/**
	 * The file goes as an attachment under the given name, and that name, not the file's own, is
	 * what the service stores and lists: upload.wf is submitted as a.wf and listed as a.wf.
	 */
	private static Response submit(Client client, String name, File file) throws Exception {
		return client.send("SubmitWorkflow", new String[] { name }, new File[] { file });
	}

	/**
	 * Polls up to 100 times at 100 ms, so about 10 seconds, then fails with the file's path in the
	 * message.
	 */
	private static void awaitFile(File file) throws InterruptedException {
		for (int i = 0; i < 100 && !file.exists(); i++)
			Thread.sleep(100);
		assertTrue(file + " was not written", file.exists());
	}

	@Test
	public void commandsSubmitListEnableGetAndRemoveAWorkflow() throws Exception {
		File output = new File(tmp.getRoot(), "a.out");
		try (ServerProcess service = startService()) {
			Client client = service.client();
			// A submitted workflow is enabled and runs once, which is why its output file appears
			// without any enable command.
			assertEquals("Success", submit(client, "a.wf", workflow("upload.wf", output)).getStatus());
			awaitFile(output);
			// With a single workflow, the list text is exactly its name followed by its state.
			assertEquals("a.wf enabled", client.send("ListWorkflows").getText());

			Response get = client.send("GetWorkflow a.wf");
			assertEquals("Success", get.getStatus());
			// The returned XML is the stored workflow, and its root keeps the output path given at
			// submission.
			Element root = (Element) get.getXML().get(0);
			assertEquals("workflow", root.getName());
			assertEquals(output.getPath(), root.getAttributeValue("output"));

			assertEquals("Success", client.send("EnableWorkflow a.wf disable").getStatus());
			assertEquals("a.wf disabled", client.send("ListWorkflows").getText());
			assertEquals("Success", client.send("EnableWorkflow a.wf enable").getStatus());
			assertEquals("a.wf enabled", client.send("ListWorkflows").getText());

			File stored = new File(blueBox(), "Workflows/a.wf");
			assertTrue(stored.exists());
			// Removing deletes the stored file as well as the list entry.
			assertEquals("Success", client.send("RemoveWorkflow a.wf").getStatus());
			assertEquals("", client.send("ListWorkflows").getText());
			assertFalse(stored.exists());
		}
	}

	@Test
	public void commandsRefuseUnknownAndOutsideNamesAndMissingArguments() throws Exception {
		// A workflow file there before the first start, with no state kept yet, is listed disabled.
		File kept = new File(blueBox(), "Workflows/kept.wf");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "<workflow/>".getBytes());
		try (ServerProcess service = startService()) {
			Client client = service.client();
			File upload = workflow("upload.wf", new File(tmp.getRoot(), "x.out"));
			// A name containing .. is refused as InvalidArgument and nothing is written one level
			// up; a submit with no attached file gives AbsentArgument.
			assertEquals("InvalidArgument", submit(client, "../x.wf", upload).getStatus());
			assertFalse(new File(blueBox(), "x.wf").exists());
			assertEquals("AbsentArgument", client.send("SubmitWorkflow x.wf").getStatus());

			// A workflow beside the workflow folder: reachable by name, but outside.
			File outside = new File(blueBox(), "outside.wf");
			Files.copy(upload.toPath(), outside.toPath());
			// A name that leads outside the folder fails as IOException when read and is refused
			// by RemoveWorkflow, and the file outside is left in place.
			assertEquals("IOException", client.send("GetWorkflow ../outside.wf").getStatus());
			assertEquals("InvalidArgument", client.send("RemoveWorkflow ../outside.wf").getStatus());
			assertTrue(outside.exists());

			assertEquals("IOException", client.send("GetWorkflow unknown.wf").getStatus());
			assertEquals("AbsentArgument", client.send("GetWorkflow").getStatus());
			assertEquals("AbsentArgument", client.send("RemoveWorkflow").getStatus());
			// For an unknown name, EnableWorkflow without the enable or disable word gives
			// AbsentArgument, and with either word gives InvalidArgument, as RemoveWorkflow does.
			assertEquals("AbsentArgument", client.send("EnableWorkflow unknown.wf").getStatus());
			assertEquals("InvalidArgument", client.send("EnableWorkflow unknown.wf enable").getStatus());
			assertEquals("InvalidArgument", client.send("EnableWorkflow unknown.wf disable").getStatus());
			assertEquals("InvalidArgument", client.send("RemoveWorkflow unknown.wf").getStatus());
			// None of the refused commands changed anything: the list still holds only the file
			// that was there before the start, disabled.
			assertEquals("kept.wf disabled", client.send("ListWorkflows").getText());
		}
	}

	@Test
	public void restartedServiceRunsEnabledWorkflowsAndKeepsDisabledOnes() throws Exception {
		File on = new File(tmp.getRoot(), "on.out");
		File off = new File(tmp.getRoot(), "off.out");
		// Both workflows run once on submit, off.wf included before it is disabled, so both output
		// files must appear.
		try (ServerProcess service = startService()) {
			Client client = service.client();
			assertEquals("Success", submit(client, "on.wf", workflow("on.wf", on)).getStatus());
			assertEquals("Success", submit(client, "off.wf", workflow("off.wf", off)).getStatus());
			assertEquals("Success", client.send("EnableWorkflow off.wf disable").getStatus());
			awaitFile(on);
			awaitFile(off);
		}
		// Deleting both outputs lets the restarted service show what it runs on start: on.out must
		// come back and off.out must not.
		assertTrue(on.delete() && off.delete());

		try (ServerProcess service = startService()) {
			String list = service.client().send("ListWorkflows").getText();
			assertTrue(list, list.contains("on.wf enabled"));
			assertTrue(list, list.contains("off.wf disabled"));
			awaitFile(on);
			assertFalse(off.exists());
		}
	}

	/**
	 * The user's whole path: a workflow whose trigger (WatchFolder, of the engine's definitions)
	 * watches a folder copies the files dropped there (RunCommand), stops while disabled, and runs
	 * again after enabling and after a restart of the service, which the Shutdown tool ends.
	 */
	@Test
	public void watchedFolderIsProcessedWhileItsWorkflowIsEnabledAndAfterARestart() throws Exception {
		File inbox = tmp.newFolder("inbox");
		File done = tmp.newFolder("done");
		File file = new File(tmp.newFolder(), "watch.wf");
		// Empty output and error attributes; the copy can only work if the dropped file's path
		// reaches cp after the target folder.
		Files.write(file.toPath(), ("<workflow output=\"\" error=\"\">"
				+ "<trigger id=\"WatchFolder\"><options><option name=\"directory\">" + inbox
				+ "</option><option name=\"interval\">1</option></options></trigger>"
				+ "<action id=\"RunCommand\"><options><option name=\"command\">cp -t " + done
				+ "</option></options></action></workflow>").getBytes());
		try (ServerProcess service = startService()) {
			Client client = service.client();
			assertEquals("Success", submit(client, "watch.wf", file).getStatus());
			awaitProcessed(inbox, done, "a");
			Thread.sleep(1500); // the trigger is done with a* and waits for its next look

			// While the workflow is disabled, a file b dropped and three one-second intervals must
			// leave no b* in done.
			assertEquals("Success", client.send("EnableWorkflow watch.wf disable").getStatus());
			drop(inbox, "b");
			Thread.sleep(3000);
			assertEquals(0, done.list((dir, name) -> name.startsWith("b")).length);

			assertEquals("Success", client.send("EnableWorkflow watch.wf enable").getStatus());
			awaitProcessed(inbox, done, "c");
		}
		try (ServerProcess service = startService()) {
			assertEquals("watch.wf enabled", service.client().send("ListWorkflows").getText());
			awaitProcessed(inbox, done, "d");
			// Runs the Shutdown tool in its own JVM with the same isolated home; its output must
			// name this service's port, and the service process must then exit within 20 seconds.
			String out = ServerProcess.java(tmp.getRoot(), ServerProcess.isolated(tmp.getRoot()),
					"com.evrinex.greenbox.Shutdown");
			assertTrue(out, out.startsWith("A server is running on port " + service.port));
			assertTrue(service.process.waitFor(20, TimeUnit.SECONDS));
		}
	}

	private static void drop(File folder, String name) throws Exception {
		Files.write(new File(folder, name).toPath(), name.getBytes());
	}

	/**
	 * Drops name0, name1, ... until one of them is copied: a file dropped before the trigger's
	 * first look at the folder counts as already there.
	 */
	private static void awaitProcessed(File inbox, File done, String name) throws Exception {
		// At most 60 drops, half a second apart, so about 30 seconds; a copy of any earlier drop
		// with the same prefix also counts as success.
		for (int i = 0; i < 60; i++) {
			drop(inbox, name + i);
			Thread.sleep(500);
			if (done.list((dir, n) -> n.startsWith(name)).length > 0)
				return;
		}
		throw new AssertionError("no " + name + "* was processed");
	}
}

/*
 * Runs the workflow engine in process, against the shipped WatchFolder and RunCommand definitions
 * and against small description files written into temporary folders. Each test builds a Workflow
 * from XML text through workflow(), runs it once or on its own thread, and then checks the output
 * and error files through read() or inspects the element that getState() returns. Before any test
 * runs, the user home is moved to a fresh temporary folder, so the script cache and extra
 * definitions are kept apart from the real home.
 */
package com.evrinex.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrinex.objects.TextObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workflow engine with the shipped definitions (dist/xml/ui), in process.
 */
public class WorkflowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Setting user.home changes it for the whole JVM, so every test of this class, and any later
	 * class in the same JVM, sees this temporary home.
	 */
	@BeforeClass
	public static void isolateBlueBoxFolder() throws IOException {
		// Jython's cache and extra definitions live under <user.home>/Library/Autodesk/BlueBox.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
	}

	/**
	 * Parses the text with SAXBuilder and passes the root element to the Workflow constructor,
	 * which is the same entry point the round trip uses with getState().
	 */
	private static Workflow workflow(String xml) throws Exception {
		return new Workflow(new SAXBuilder().build(new StringReader(xml)).getRootElement());
	}

	/**
	 * A missing file reads as an empty string, so a check on output that was never written fails
	 * on contains() instead of throwing; the text also serves as the assertion message.
	 */
	private static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void optionValuesReachTheScriptAndRoundTrip() throws Exception {
		File out = tmp.newFile("out.txt");
		String dir = tmp.newFolder("in").getPath();
		Workflow wf = workflow("<workflow output='" + out + "' error=''>"
				+ "<trigger id='WatchFolder'><options><option name='directory'>" + dir
				+ "</option><option name='interval'>7</option></options></trigger>"
				+ "<action id='RunCommand'><options><option name='command'>echo hello options</option>"
				+ "</options></action></workflow>");
		// run(false) returns once it has run, and the command's stdout is expected in the file
		// named by the output attribute.
		wf.run(false);
		assertTrue(read(out), read(out).contains("hello options"));

		// Builds a second workflow from the saved state, so the checks cover what survives that
		// round trip: the command comes back as text and the interval as the Long 7, not as the
		// string "7".
		Workflow again = new Workflow(wf.getState());
		assertEquals("echo hello options", again.getActions().get(0).getValues().get("command"));
		Map<String, Object> trigger = again.getTrigger().getValues();
		assertEquals(dir, trigger.get("directory"));
		assertEquals(7L, trigger.get("interval"));
	}

	@Test
	public void triggerRunsTheActionsOnNewFilesUntilStopped() throws Exception {
		File out = tmp.newFile("out.txt");
		File dir = tmp.newFolder("in");
		final Workflow wf = workflow("<workflow output='" + out + "' error=''>"
				+ "<trigger id='WatchFolder'><options><option name='directory'>" + dir
				+ "</option><option name='interval'>1</option></options></trigger>"
				+ "<action id='RunCommand'><options><option name='command'>echo seen</option>"
				+ "</options></action></workflow>");
		// run(true) keeps going until stop() is called, so it runs on its own thread while the
		// test drops files.
		Thread thread = new Thread(() -> wf.run(true));
		thread.start();
		// Files there before the trigger looks the first time are not new: drop one a second.
		File dropped = null;
		// Runs at most 30 one-second rounds, each dropping a new part<i>.igs; the loop ends as
		// soon as the output holds "seen " followed by the folder, meaning echo got a dropped
		// file's path.
		for (int i = 0; i < 30 && !read(out).contains("seen " + dir); i++) {
			dropped = new File(dir, "part" + i + ".igs");
			Files.write(dropped.toPath(), "data".getBytes());
			Thread.sleep(1000);
		}
		assertTrue(read(out), read(out).contains("seen " + dir + File.separator + "part"));
		// stop() has to end run(true): the join waits up to 10 seconds, and the thread must be
		// finished after it.
		wf.stop();
		thread.join(10000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void unknownIdGivesAPlaceholderThatKeepsItsElement() throws Exception {
		Workflow wf = workflow("<workflow><action id='NoSuchAction'><options>"
				+ "<option name='size'>3</option></options></action></workflow>");
		// An unknown id gives a placeholder instead of an error; running it must not throw, and
		// the saved state must give back its id and its option text unchanged.
		assertTrue(wf.getActions().get(0) instanceof ActionPlaceHolderInstance);
		wf.run(false);
		Element action = wf.getState().getChild("action");
		assertEquals("NoSuchAction", action.getAttributeValue("id"));
		assertEquals("3", action.getChild("options").getChild("option").getText());

		// A trigger placeholder takes the stop event of its workflow.
		Workflow triggered = workflow("<workflow><trigger id='NoSuchTrigger'/></workflow>");
		// The only check here is that the event, with the workflow as its source, is taken without
		// throwing.
		triggered.getTrigger().eventReceived(new java.util.EventObject(triggered));
	}

	/**
	 * Writes <name>.xml with the given name as both id and title, in the namespace the loader
	 * reads, with body placed after the title.
	 */
	private File definition(String name, String body) throws IOException {
		File f = tmp.newFile(name + ".xml");
		Files.write(f.toPath(), ("<description xmlns='urn:Autodesk:Server' id='" + name
				+ "'><title>" + name + "</title>" + body + "</description>").getBytes());
		return f;
	}

	@Test
	public void definitionWithoutCodeOrClassIsSkipped() throws Exception {
		// A description with options but no code or class makes loadAndReplace return null and
		// leaves nothing registered under its id.
		assertNull(NodeFactory.loadAndReplace(definition("DocOnly",
				"<options><option name='x'>1</option></options>")));
		assertNull(NodeFactory.getNodeByID("DocOnly"));
	}

	@Test
	public void reloadingADefinitionLoadsANewIdAndReplacesTheInstancesOfAnOldOne() throws Exception {
		File file = definition("Reloaded", "<code>def main(input, **options):\n    return None\n</code>");
		assertTrue(NodeInstanceFactory.replaceNode(file));
		Node first = NodeFactory.getNodeByID("Reloaded");
		// Asks for an instance, so one exists when the node is replaced.
		NodeInstanceFactory.getNodeInstanceByID("Reloaded");

		// Loading the same file again must register a new Node object under the id, not keep the
		// first one.
		assertTrue(NodeInstanceFactory.replaceNode(file));
		assertFalse(first == NodeFactory.getNodeByID("Reloaded"));

		// Under a new title the node is listed by that name alone.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()))
				.replace(">Reloaded<", ">Renamed<").getBytes());
		// After the title is rewritten and reloaded, the action names list Renamed and no longer
		// list Reloaded.
		assertTrue(NodeInstanceFactory.replaceNode(file));
		List<String> names = Arrays.asList(NodeFactory.getActionNames());
		assertTrue(names.toString(), names.contains("Renamed") && !names.contains("Reloaded"));
	}

	@Test
	public void actionGetsAnOutputItsInputClassDoesNotAccept() throws Exception {
		NodeFactory.loadAndReplace(definition("TextOut",
				"<output>com.evrinex.objects.TextObject</output><code>"
				+ "from com.evrinex.objects import TextObject\n"
				+ "def main(input, **options):\n    return TextObject('text')\n</code>"));
		File out = tmp.newFile("out.txt"), err = tmp.newFile("err.txt");
		Workflow wf = workflow("<workflow output='" + out + "' error='" + err + "'>"
				+ "<action id='TextOut'/><action id='RunCommand'><options>"
				+ "<option name='command'>echo ran</option></options></action></workflow>");
		ActionInstance runCommand = wf.getActions().get(1);
		// TextOut returns a TextObject, and RunCommand reports that it does not accept that class;
		// the run below shows what happens when such an output reaches it anyway.
		assertFalse(runCommand.accepts(new Class[] {TextObject.class}));
		wf.run(false);
		// The text reaches RunCommand unconverted; its script fails on it and runs nothing.
		assertFalse(read(out), read(out).contains("ran"));
		assertTrue(read(err), read(err).contains("getFiles"));
	}
}

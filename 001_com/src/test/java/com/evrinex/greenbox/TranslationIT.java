/*
 * Starts one translation server for the whole class and drives it through a single Client. The
 * tests check answers to catalogue queries (GetPairs, GetInputs, GetOutputs, GetNode, Property)
 * and to job commands (DoTranslation, GetStatus, GetFile, KillJob, RemoveJob). The server's temp
 * folder is set to serverTmp, so uploaded inputs and job results can be found there by path.
 * Asynchronous jobs are followed by polling GetStatus through awaitStatus. Two tests start servers
 * of their own, one reading definitions from a folder with a checksum file and one in debug mode,
 * and close them before returning.
 */
package com.evrinex.greenbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrinex.greenbox.commands.Client;
import com.evrinex.workflows.Response;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The translation commands sent through commands.Client to a started server, with both
 * converters: the aruba stand-in (STL to APF) and ImageMagick's convert (PNG to JPEG, defined in
 * xml/server/ImageMagick.xml).
 */
public class TranslationIT {
	/**
	 * A class rule, not a per-test rule, because the server and the input files made in start
	 * outlive each single test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every test: one server process and one client for it, set up once in start.
	 */
	private static ServerProcess server;
	private static Client client;
	private static File png;
	private static File stl;
	/** The server's temp folder: uploads and its job table. */
	private static File serverTmp;

	@BeforeClass
	public static void start() throws Exception {
		serverTmp = tmp.newFolder("server");
		server = new ServerProcess(Collections.singletonList("-Djava.io.tmpdir=" + serverTmp));
		client = new Client("localhost", server.port, 30000);
		png = new File(tmp.getRoot(), "in.png");
		// A new TYPE_INT_RGB image is all zero pixels; its content does not matter, only that
		// convert can read it as PNG.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		stl = new File(tmp.getRoot(), "part.stl");
		Files.write(stl.toPath(), "solid part\nendsolid part\n".getBytes());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.close();
	}

	@Test
	public void listsPairsInputsOutputsAndInputSuffixes() throws Exception {
		// Each line of the GetPairs answer names one input and output type pair, so a pair is
		// found by matching a whole line.
		List<String> pairs = lines(client.send("GetPairs"));
		assertTrue(pairs.toString(), pairs.contains("PNG JPEG all") && pairs.contains("STL APF maui"));
		// With a target type, GetInputs answers the input types that can reach it, each followed
		// by its suffixes.
		assertEquals("PNG png", client.send("GetInputs JPEG").getText());
		assertTrue(lines(client.send("GetInputs")).contains("STL stl stla stlb"));
		assertEquals("JPEG", client.send("GetOutputs PNG").getText());
		// Without an argument every output type is listed with its suffixes, one per line.
		assertTrue(lines(client.send("GetOutputs")).contains("SPF wire"));

		// The at prefix is the namespace prefix of the definition files, and this path selects the
		// suffix attribute of the input filetype.
		String xpath = "/at:translator/at:input/at:filetype/@suffix";
		Response node = client.send("GetNode PNG JPEG at " + xpath);
		assertEquals("Success", node.getStatus());
		assertEquals("png", node.getText());
		// Several suffixes in one attribute come back space-separated, as the IGES definition
		// gives them.
		assertEquals("igs iges", client.send("GetNode IGES SPF at " + xpath).getText());
		assertEquals("Deprecated", client.send("GetNode PNG JPEG at /at:translator/@id").getStatus());
		// PNG to STL is a pair that no translator offers, which GetNode answers with
		// AbsentArgument.
		assertEquals("AbsentArgument", client.send("GetNode PNG STL at " + xpath).getStatus());
	}

	@Test
	public void translatesPathsSynchronouslyWithBothConverters() throws Exception {
		File jpg = new File(tmp.getRoot(), "out.jpg");
		// Arguments are source path, destination path, input type, output type and whether to wait
		// for the job; with true the answer already carries the finished job's message and exit
		// value.
		Response r = client.send("DoTranslation " + png + " " + jpg + " PNG JPEG true");
		assertEquals("Success", r.getStatus());
		assertEquals("Job done.", r.getJobMessage());
		assertEquals(0, r.getJobExitValue());
		assertTrue(r.getJobID() != 0);
		assertJpeg(Files.readAllBytes(jpg.toPath()));

		File apf = new File(tmp.getRoot(), "part.apf");
		// The extra -v after the wait flag makes the job's stdout hold the converter's report
		// line, asserted next.
		r = client.send("DoTranslation " + stl + " " + apf + " STL APF true -v");
		assertEquals("Job done.", r.getJobMessage());
		assertEquals(0, r.getJobExitValue());
		assertEquals("aruba: translated " + stl + " to " + apf, r.getJobStdout());
		assertArrayEquals(Files.readAllBytes(stl.toPath()), Files.readAllBytes(apf.toPath()));

		// The converters' own failures come back with their exit values and messages.
		File missing = new File(tmp.getRoot(), "missing.stl");
		// A missing input makes the STL converter exit with 1 and a message naming the path, which
		// turns the status into CommandFailed.
		r = client.send("DoTranslation " + missing + " " + apf + " STL APF true");
		assertEquals("CommandFailed", r.getStatus());
		assertEquals("Job failed.", r.getJobMessage());
		assertEquals(1, r.getJobExitValue());
		assertEquals("aruba: cannot read input \"" + missing + "\"", r.getJobStderr());
		// Here only exit value above zero and the file name in stderr are checked, since convert's
		// own code and wording are not fixed by this server.
		r = client.send("DoTranslation " + missing + " " + jpg + ".2 PNG JPEG true");
		assertEquals("Job failed.", r.getJobMessage());
		assertTrue(r.getJobExitValue() > 0);
		assertTrue(r.getJobStderr(), r.getJobStderr().contains("missing.stl"));
	}

	@Test
	public void translatesAnUploadedFileAndHandsBackItsFiles() throws Exception {
		// Synchronous: the result lies in the server's temp folder, named by GetFile list.
		Response r = client.send("DoTranslation PNG JPEG true", new File[] {png});
		assertEquals("Job done.", r.getJobMessage());
		assertEquals(0, r.getJobExitValue());
		String name = client.send("GetFile " + r.getJobID() + " list").getText();
		// The result's path is serverTmp followed by a GreenBoxOut name with the output suffix.
		assertTrue(name, name.startsWith(serverTmp + "/GreenBoxOut") && name.endsWith(".jpg"));
		assertJpeg(Files.readAllBytes(new File(name).toPath()));

		// Asynchronous: the job runs after the answer; GetFile sends the file itself.
		r = client.send("DoTranslation STL APF false", new File[] {stl});
		assertEquals("Success", r.getStatus());
		long id = r.getJobID();
		Response status = awaitStatus(id, "Job done.");
		assertEquals(0, status.getJobExitValue());
		String list = client.send("GetFile " + id + " list").getText();
		// One result file gives one path with no newline.
		assertTrue(list, list.endsWith(".apf") && !list.contains("\n"));
		String content = new String(Files.readAllBytes(stl.toPath()));
		// The file can be asked for by index 0 or by dest; both yield the same bytes, equal to the
		// STL input.
		assertEquals(content, getFile(id, "0"));
		assertEquals(content, getFile(id, "dest"));

		assertEquals("Success", client.send("RemoveJob " + id).getStatus());
		assertEquals("NoSuchJob", client.send("GetStatus " + id).getStatus());
		// RemoveJob also deletes the result file, not only the job entry.
		assertFalse(new File(list).exists());
	}

	@Test
	public void killsARunningJob() throws Exception {
		// A big picture keeps convert busy for a few seconds.
		File big = new File(tmp.getRoot(), "big.png");
		// 6000 by 6000 pixels keep the conversion running long enough for KillJob to find it still
		// in progress.
		ImageIO.write(new BufferedImage(6000, 6000, BufferedImage.TYPE_BYTE_GRAY), "png", big);
		Response r = client.send("DoTranslation " + big + " " + tmp.getRoot() + "/big.jpg PNG JPEG false");
		long id = r.getJobID();
		// Waiting for the running state first makes sure KillJob hits a live job rather than one
		// not yet started or already done.
		awaitStatus(id, "Job running.");
		r = client.send("KillJob " + id);
		assertEquals("Success", r.getStatus());
		assertEquals("Job killed.", r.getJobMessage());
		r = client.send("GetStatus " + id);
		assertEquals("Job killed.", r.getJobMessage());
		// Removing the killed job keeps the shared server's job table free of it for later tests.
		assertEquals("Success", client.send("RemoveJob " + id).getStatus());
	}

	@Test
	public void answersErrorsOfTheCommands() throws Exception {
		assertEquals("NoSuchCommand", client.send("Translate").getStatus());
		// help exists only while debugging
		assertEquals("NoSuchCommand", client.send("help").getStatus());
		// Job id 12345 is never handed out here; these three commands answer NoSuchJob, while
		// RemoveJob answers CommandFailed instead.
		for (String command : Arrays.asList("GetStatus 12345", "KillJob 12345", "GetFile 12345 list"))
			assertEquals(command, "NoSuchJob", client.send(command).getStatus());
		assertEquals("CommandFailed", client.send("RemoveJob 12345").getStatus());
		// Each of these lacks a required argument, the job id or, for GetFile, which file.
		for (String command : Arrays.asList("GetStatus", "KillJob", "RemoveJob", "GetFile 12345"))
			assertEquals(command, "AbsentArgument", client.send(command).getStatus());
		// too few arguments, and pairs that no translator offers
		assertEquals("NoSuchJob", client.send("DoTranslation a.png b.jpg PNG").getStatus());
		assertEquals("NoSuchJob", client.send("DoTranslation a.png b.stl PNG STL true").getStatus());
		assertEquals("NoSuchJob",
				client.send("DoTranslation JPEG PNG true", new File[] {png}).getStatus());
	}

	@Test
	public void definitionsTheChecksumFileDoesNotListAreSkipped() throws Exception {
		// defs (greenbox.xml.location, found in the working directory): a definition the checksum
		// file does not list, and a blank line there; the built-in translators stay.
		File dir = tmp.newFolder("work"), defs = new File(dir, "defs");
		assertTrue(defs.mkdir());
		Files.copy(new File(ServerProcess.HOME, "xml/server/ImageMagick.xml").toPath(),
				new File(defs, "ImageMagick.xml").toPath());
		// The checksum file lists only Other.xml and a blank line, so the copied ImageMagick.xml
		// is not listed and is skipped, while the built-in STL to APF translator remains.
		Files.write(new File(defs, "checksum").toPath(), "\nOther.xml 1\n".getBytes());
		// The relative location defs resolves against this server's working directory dir;
		// try-with-resources stops the second server again.
		try (ServerProcess s = new ServerProcess(dir, null,
				Collections.singletonList("-Dgreenbox.xml.location=defs"))) {
			List<String> pairs = lines(new Client("localhost", s.port, 30000).send("GetPairs"));
			assertTrue(pairs.toString(), pairs.contains("STL APF maui") && !pairs.contains("PNG JPEG all"));
		}
	}

	@Test
	public void readsPropertiesAndSetsNoneWithoutDebugging() throws Exception {
		// Without arguments Property lists every property as name = value, one per line.
		List<String> all = lines(client.send("Property"));
		assertTrue(all.contains("greenbox.port = " + server.port));
		assertTrue(all.contains("greenbox.xml.location = xml/server"));
		// Without debug mode a set is ignored: the answer still reports the old value 1, and so
		// does the read that follows.
		assertEquals("greenbox.cut = 1", client.send("Property greenbox.cut 2").getText());
		assertEquals("greenbox.cut = 1", client.send("Property greenbox.cut").getText());
	}

	@Test
	public void debuggingServerSetsPropertiesGivesHelpAndQuits() throws Exception {
		// A second server in debug mode, sharing serverTmp with the class's server.
		ServerProcess debug = new ServerProcess(Arrays.asList(
				"-Dgreenbox.debug=true", "-Djava.io.tmpdir=" + serverTmp));
		try {
			Client c = new Client("localhost", debug.port, 30000);
			assertEquals("greenbox.cut = 2", c.send("Property greenbox.cut 2").getText());
			assertEquals("greenbox.cut = 2", c.send("Property greenbox.cut").getText());
			assertTrue(c.send("help").getText().startsWith("help [commandName]"));
			assertTrue(c.send("help GetStatus").getText().startsWith("GetStatus [jobID]"));
			assertEquals("NoSuchCommand", c.send("help Translate").getStatus());

			// Quit ends the debug server's process with exit value 0; close in finally still stops
			// it if an assertion before fails.
			assertEquals("Success", c.send("Quit").getStatus());
			assertTrue(debug.process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
			assertEquals(0, debug.process.exitValue());
		} finally {
			debug.close();
		}
	}

	/** Polls GetStatus until the job reports the message. */
	private static Response awaitStatus(long id, String message) throws Exception {
		// Gives up after 30 seconds, reporting the last job message seen.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			Response r = client.send("GetStatus " + id);
			if (message.equals(r.getJobMessage()))
				return r;
			assertTrue("job " + id + ": " + r.getJobMessage(), System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** GetFile answers with the file's bytes rather than a response document. */
	private static String getFile(long id, String which) throws Exception {
		// The XML command is chunked, then an empty chunk is appended, and the whole is sent with
		// sendPlainText so the raw reply comes back as a string.
		byte[] command = Client.chunkData(Client.buildXMLCommand("GetFile",
				new String[] {Long.toString(id), which}).getBytes());
		return client.sendPlainText(new String(command) + new String(Client.chunkData(new byte[0])));
	}

	private static List<String> lines(Response r) {
		// split drops trailing empty strings, so a final newline adds no empty line.
		return Arrays.asList(r.getText().split("\n"));
	}

	private static void assertJpeg(byte[] data) {
		// A JPEG file starts with the bytes FF D8; the length check keeps the indexing in range.
		assertTrue(data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8);
	}
}

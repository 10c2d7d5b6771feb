package com.evrinex.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.greenbox.commands.Client;
import com.evrinex.util.Version;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The typed client started as the README does, with no server running: it starts one in its own
 * JVM on the port it finds in the port cache and prints the server's answers.
 */
public class TestClientIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final StringBuffer output = new StringBuffer();

	@Test
	public void startsAServerInItsOwnJvmAndPrintsItsAnswers() throws Exception {
		File dir = tmp.getRoot();
		int port = ServerProcess.freePort();
		File png = new File(dir, "in.png");
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);

		Process client = client(port).redirectErrorStream(true).start();
		try {
			final InputStream out = client.getInputStream();
			Thread reader = new Thread(new Runnable() {
				public void run() {
					try {
						for (int c; (c = out.read()) != -1;)
							output.append((char) c);
					} catch (IOException e) {
					}
				}
			});
			reader.start();
			awaitServer(port);
			assertTrue(output.toString(),
					output.toString().contains("Server is not running. Starting server on port " + port + "."));

			File jpg = new File(dir, "out.jpg");
			type(client, 1, "DoTranslation " + png + " " + jpg + " PNG JPEG true");
			type(client, 2, "help GetStatus");
			type(client, 3, "quit");
			assertTrue(client.waitFor(30, TimeUnit.SECONDS));
			reader.join();
			assertEquals(0, client.exitValue());

			String printed = output.toString();
			assertTrue(printed, printed.contains("Status = Success\nMessage = Job done.\n"));
			assertTrue(printed, printed.contains("$? = 0\n"));
			assertTrue(printed, printed.contains("Text = GetStatus [jobID]: gets the status of a job."));
			byte[] data = Files.readAllBytes(jpg.toPath());
			assertTrue((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8);
		} finally {
			client.destroy();
		}
	}

	@Test
	public void endsAtTheEndOfItsInput() throws Exception {
		Process client = client(ServerProcess.freePort()).redirectInput(tmp.newFile("empty"))
				.redirectOutput(tmp.newFile("out")).start();
		try {
			assertTrue(client.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue());
		} finally {
			client.destroy();
		}
	}

	/** The client in the test's folder, with the port in the port cache there. */
	private ProcessBuilder client(int port) throws IOException {
		File dir = tmp.getRoot();
		// the port cache (a file in the working directory under bluebox.unittesting)
		Files.write(new File(dir, Version.getProductName() + '.' + Version.getVersion() + '@')
				.toPath(), (port + "\n").getBytes());
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", ServerProcess.HOME + "/lib/*", "-Dgreenbox.home=" + ServerProcess.HOME,
				"-Dbluebox.unittesting=true", "-Dgreenbox.port=" + port,
				"-Djava.io.tmpdir=" + dir, "TestClient").directory(dir);
	}

	private static void awaitServer(int port) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				new Client("localhost", port).send("Ping");
				return;
			} catch (IOException e) {
				assertTrue("no server on " + port, System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Types a line after the client's prompt number n: it drops what waits on its input before
	 * each prompt.
	 */
	private void type(Process client, int n, String line) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (output.toString().split("Command: ", -1).length <= n) {
			assertTrue(output.toString(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Thread.sleep(300);
		OutputStream in = client.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
	}
}

/*
 * Runs workflows through the workflow engine, built from XML strings or loaded from the shipped
 * example, and checks their effects: translated files on disk and mail received by a GreenMail
 * SMTP server started fresh for each test. Before any test it writes two action definitions,
 * MailOut building a MailObject and SendObject running SendMail without options, into the BlueBox
 * xml folder under a temporary home and rebuilds the NodeFactory. Each test passes the SMTP
 * server's port to the workflow as an option, since the port changes on every run.
 */
package com.evrinex.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.actions.NodeFactory;
import com.evrinex.actions.Workflow;
import com.evrinex.objects.TextObject;
import com.evrinex.util.FileSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Translate and SendMail from the examples jar, and the example workflow, run by the workflow
 * engine with the shipped definitions.
 */
public class ExamplesIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail mail;

	@BeforeClass
	public static void isolateBlueBoxFolder() throws IOException {
		// Done before FileSupport resolves the BlueBox folder, so the xml folder written next lies
		// under a fresh temporary home.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// An action that hands on a mail as a MailObject, with the server port given as its option,
		// and SendMail defined without options.
		File xml = new File(FileSupport.getBlueBoxLocation(), "xml");
		xml.mkdirs();
		// SendObject binds the SendMail class with no options, so it must take server and port
		// from the object it receives.
		Files.write(new File(xml, "SendObject.xml").toPath(), ("<description xmlns='urn:Autodesk:Server'"
				+ " id='SendObject'><title>SendObject</title><class id='com.evrinex.examples.SendMail'/>"
				+ "</description>").getBytes());
		// MailOut's code builds a MailObject for localhost over SMTP; its port option arrives as
		// text and int turns it into a number.
		Files.write(new File(xml, "MailOut.xml").toPath(), ("<description xmlns='urn:Autodesk:Server'"
				+ " id='MailOut'><title>MailOut</title><options><option name='port'/></options><code>\n"
				+ "from com.evrinex.examples import MailObject\ndef main(input, port=None):\n"
				+ "    m = MailObject()\n    m.setServerName('localhost')\n"
				+ "    m.setProtocol(MailObject.Protocol.SMTP)\n    m.setPort(int(port))\n"
				+ "    m.setFrom('flow@localhost')\n    m.setTo('ann@localhost')\n"
				+ "    m.setMessage('From the object.')\n    return m\n</code></description>").getBytes());
		// Rebuilt after the files are written, so the ids MailOut and SendObject resolve in the
		// workflows below.
		NodeFactory.rebuild();
	}

	@Before
	public void startSmtp() throws IOException {
		int port;
		// Binding port 0 yields a free port; the socket is closed before GreenMail binds the same
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A new server per test keeps the received messages to this test's own, so index 0 is
		// always its first mail.
		mail = new GreenMail(new ServerSetup(port, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
	}

	@After
	public void stopSmtp() {
		mail.stop();
	}

	private static Workflow workflow(String xml) throws Exception {
		return new Workflow(new SAXBuilder().build(new StringReader(xml)).getRootElement());
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void translateConvertsTheInputFilesAndReturnsTheOutputs() throws Exception {
		File data = tmp.newFolder("data");
		Files.write(new File(data, "a.igs").toPath(), "part a".getBytes());
		File out = tmp.newFile("out.txt");
		// find lists the files of data, Translate turns each into WIRE, and echo gets the
		// translated paths as arguments, whose output goes to out.
		workflow("<workflow output='" + out + "'>"
				+ "<action id='RunCommand'><options><option name='command'>find " + data
				+ " -type f</option></options></action>"
				+ "<action id='com.evrinex.examples.Translate'><options>"
				+ "<option name='output'>WIRE</option></options></action>"
				+ "<action id='RunCommand'><options><option name='command'>echo translated"
				+ "</option></options></action></workflow>").run(false);
		// The translation copies the bytes, so a.wire holds the input's text.
		assertEquals("part a", read(new File(data, "a.wire")));
		assertTrue(read(out), read(out).contains("translated " + data + "/a.wire"));
	}

	@Test
	public void sendMailSendsItsOptionValues() throws Exception {
		workflow("<workflow><action id='SendMail'><options>"
				+ "<option name='port'>" + mail.getSmtp().getPort() + "</option>"
				+ "<option name='from'>flow@localhost</option>"
				+ "<option name='to'>ann@localhost</option><option name='cc'>bob@localhost</option>"
				+ "<option name='subject'>Report</option><option name='message'>All done.</option>"
				+ "</options></action></workflow>").run(false);
		// GreenMail keeps one copy per recipient, so the to and cc addresses make two messages.
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		MimeMessage msg = mail.getReceivedMessages()[0];
		assertEquals("Report", msg.getSubject());
		assertEquals("flow@localhost", msg.getFrom()[0].toString());
		assertEquals("ann@localhost", msg.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("bob@localhost", msg.getRecipients(Message.RecipientType.CC)[0].toString());
		assertTrue(GreenMailUtil.getBody(msg).contains("All done."));
	}

	@Test
	public void sendMailTakesTheServerAndPortOfAMailObjectWhereItHasNoOptions() throws Exception {
		// Only MailOut is given the port; SendObject has no options of its own and sends the
		// MailObject it is handed.
		workflow("<workflow><action id='MailOut'><options><option name='port'>"
				+ mail.getSmtp().getPort() + "</option></options></action>"
				+ "<action id='SendObject'/></workflow>").run(false);
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage msg = mail.getReceivedMessages()[0];
		assertEquals("flow@localhost", msg.getFrom()[0].toString());
		assertTrue(GreenMailUtil.getBody(msg).contains("From the object."));

		// As text, the mail names its sender once.
		MailObject m = new MailObject();
		m.setFrom("flow@localhost");
		String text = String.join("\n", ((TextObject) m.convert(TextObject.class)).getText());
		// Equal first and last positions mean From: occurs no more than once in the text form.
		assertEquals(text, text.indexOf("From:"), text.lastIndexOf("From:"));
	}

	@Test
	public void exampleWorkflowTranslatesAndMailsTheFiles() throws Exception {
		// The example workflow writes its result under java.io.tmpdir, so pointing that at the
		// test folder places bracket.wire there.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		Workflow wf = Workflow.load(new File("examples/workflows/TranslateAndMail.wf"));
		// The third action of the example gets the port of this test's SMTP server, since the port
		// differs on each run.
		wf.getActions().get(2).setValues(Collections.<String, Object>singletonMap(
				"port", String.valueOf(mail.getSmtp().getPort())));
		wf.run(false);
		assertTrue(new File(tmp.getRoot(), "bracket.wire").isFile());
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage msg = mail.getReceivedMessages()[0];
		assertEquals("user@localhost", msg.getRecipients(Message.RecipientType.TO)[0].toString());
		// The mail body names the translated file by its full path.
		assertTrue(GreenMailUtil.getBody(msg).contains(tmp.getRoot() + "/bracket.wire"));
	}
}

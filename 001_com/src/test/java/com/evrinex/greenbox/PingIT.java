/*
 * Starts GreenBox through ServerProcess on a free port and checks the answers to two commands:
 * Ping names the server and ends with the port and another number in parentheses, and Property
 * returns greenbox.port. try-with-resources ends the process.
 */
package com.evrinex.greenbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.workflows.Response;

import java.util.Collections;

import org.junit.Test;

public class PingIT {
	@Test
	public void answersPingWithVersionAndBothPorts() throws Exception {
		try (ServerProcess server = new ServerProcess(Collections.<String>emptyList())) {
			Response ping = server.client().send("Ping");
			String text = ping.getText();
			assertTrue(text, text.contains("BlueBox Server"));
			assertTrue(text, text.matches("(?s).*\nPort: " + server.port + " \\(\\d+\\)$"));

			Response property = server.client().send("Property greenbox.port");
			assertEquals("greenbox.port = " + server.port, property.getText());
		}
	}
}

/*
 * Feeds FileSupport.readFileWithHeaders an in-memory stream of header lines, a blank line and
 * content, and checks the name and bytes of the file it writes.
 */
package com.evrinex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A file uploaded with a command, read back from its headers as the translation server does. */
public class FileSupportTest {
	private static File upload(String headers, String content) throws Exception {
		return FileSupport.readFileWithHeaders(
				new ByteArrayInputStream((headers + "\r\n\r\n" + content).getBytes()));
	}

	@Test
	public void theHeadersNameTheFileAndGiveItsLength() throws Exception {
		// nanoTime keeps the requested name unique, so no older file of that name is met.
		String name = "upload" + System.nanoTime() + ".txt";
		// Content-Length 3 with no space after the colon still limits the read: of abcdef only abc
		// is written.
		File named = upload("Content-Length:3\r\nContent-Type: text/plain; name=\"" + name
				+ "\"; charset=US-ASCII", "abcdef");
		File unnamed = upload("Content-Length: 2\r\nContent-Type: text/plain", "xy");
		try {
			assertEquals(name, named.getName());
			assertEquals("abc", new String(Files.readAllBytes(named.toPath())));
			// Without a name parameter the file gets a generated name starting with GreenBox.
			assertTrue(unnamed.getName(), unnamed.getName().startsWith("GreenBox"));
			assertEquals("xy", new String(Files.readAllBytes(unnamed.toPath())));
		} finally {
			named.delete();
			unnamed.delete();
		}
	}
}

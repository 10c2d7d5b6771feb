/*
 * Writes a small translator definition into a temp file, loads it through TranslatorFactory and
 * checks the id, the flags of input and output, and the criteria test.
 */
package com.evrinex.greenbox.translators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A command-line translator read from a definition file, validated against the schema. */
public class XMLTranslatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsEachFlagUnderItsOwnKeyAndTheCriteria() throws Exception {
		File xml = tmp.newFile("t.xml");
		Files.write(xml.toPath(), ("<at:translator xmlns:at='urn:Autodesk:Server' id='T'>"
				+ "<at:application>convert</at:application>"
				+ "<at:input type='PNG' flag='-in'><at:filetype suffix='png'/>"
				+ "<at:criteria><at:header value='PNG' offset='1'/></at:criteria></at:input>"
				+ "<at:output type='JPEG' flag='-out'><at:filetype suffix='jpg'/></at:output>"
				+ "</at:translator>").getBytes());
		Translator t = TranslatorFactory.newInstance(xml);
		assertEquals("T", t.getID());
		assertEquals("-in", t.getInputFlag());
		assertEquals("-out", t.getOutputFlag());
		// The header criteria compares PNG at offset 1, which the four bytes match from index 1;
		// the name a has no suffix, yet the test passes.
		assertTrue(t.getTest().evaluate("a", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
		// Here the name has the png suffix but the bytes differ at offset 1, and the test fails,
		// so the criteria decides on content.
		assertFalse(t.getTest().evaluate("a.png", "GIF89a".getBytes()));
	}
}

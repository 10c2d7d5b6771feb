/*
 * Builds processes that apply an XSL stylesheet to an XML file and write the pretty-printed result
 * to a second file. The stylesheet file is resolved once in the constructor, then compiled lazily
 * by canExecute and cached in transformer. createProcess calls canExecute itself, so the compiled
 * transformer exists before the returned Runnable runs.
 */
package com.evrinex.greenbox.translators;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Process;
import com.evrinex.util.Text;
import com.evrinex.util.XSLSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XSLTransformer extends Translator {
    private final File XSLFile;
    /**
     * Compiled on the first canExecute that succeeds, then reused; it stays null while compilation
     * fails, so each later call tries again.
     */
    private Transformer transformer = null;

    protected XSLTransformer(String XSLFileName, Element root, Element conversion) {
        super(root, conversion);

	XSLFile = FileSupport.getFile(XSLFileName);
	if (XSLFile != null) {
	    Debug.debug.warning("Using \"" + XSLFile.getPath() + "\".");
	}
    }

    public boolean canExecute() {
	if (XSLFile == null) {
            return false;
        }
	if (transformer == null) {
	    transformer = XSLSupport.compileXSL(XSLFile);
        }
	return(transformer != null);
    }

    public String getIdentity() {
	return(XSLFile == null ? null : XSLFile.getPath());
    }

    public Process createProcess(String[] args) {
        // Besides the check, canExecute makes sure transformer is non-null, which the synchronized
        // block below depends on.
        if ((XSLFile == null) || (! canExecute())) {
            return null;
        }
        // args[0] is the XML input path and args[1] the output path; any further elements are
        // ignored.
        if ((args == null) || (args.length < 2) || (args[0] == null) || (args[1] == null)) {
            return null;
        }
        final File xmlFile = new File(args[0]);
        return new Process(new Process.Runnable() {
            public void run() {
                Document rawDoc = null;
                // Every process from this translator shares one compiled Transformer, and JAXP
                // transformers are not thread-safe, so the transforms are serialized.
                synchronized (transformer) {
                    rawDoc = XSLSupport.applyXSL(transformer, xmlFile);
                }
                // A failed transform yields null; then nothing is written and no message is
                // reported here.
                if (rawDoc != null) {
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(args[1]);
                    } catch (FileNotFoundException ioex) {
                        stderr(Text.get("greenbox.not_writable") + args[1] + '\n');
                        return;
                    }
                    XMLOutputter output = new XMLOutputter(Format.getPrettyFormat());
                    try {
                        output.output(rawDoc, os);
                    } catch (IOException ioex) {
                        stderr(Text.get("greenbox.write_failed") + args[1] + '\n');
                    }
                    // The stream is closed even when writing the output failed.
                    try {
                        os.close();
                    } catch (IOException ioex) {
                        stderr(Text.get("greenbox.close_failed") + args[1] + '\n');
                    }
                }
            }
        });
    }
}

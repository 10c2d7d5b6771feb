package com.evrinex.workflows;

import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class creates Response objects. It has a mechanism to generate the
 * appropriate XML document from a collection of the object's fields.
 * Conversely, the class can create a new Response object from an XML input
 * stream or document.
 */
public class Response
{
    //**************************************************************************
    // Static variables
    //**************************************************************************

    private static final String JOBID = "jobID";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String LMESSAGE = "localizedMessage";
    private static final String STDOUT = "stdout";
    private static final String STDERR = "stderr";
    private static final String TEXT = "text";
    private static final String XML = "xml";
    private static final String PERCENT = "percent";
    private static final String RESPONSE = "response";
    private static final String DEBUG = "debug";
    private static final String EXITVALUE = "exitValue";
    /**
     * This is both the mark read limit for marked input and the chunk size when copying unparsed
     * input to the output stream.
     */
    private static int BUFFER_SIZE = 65536;

    //**************************************************************************
    // Instance variables
    //**************************************************************************

    private long jobID = 0;
    private String status = null;
    private String jobMessage = null;
    private String localizedJobMessage = null;
    private String jobStdout = null;
    private String jobStderr = null;
    private List xmlList = null;
    private byte[] binaryBuffer = null;
    private File file = null;
    /**
     * -1 means not reported. The percent is written only when it is 0 or more.
     */
    private int percentComplete = -1;
    private String text = null;
    private String debugStr = null;
    /**
     * -1 means unset. outputXML omits the exit value when it equals -1, so a real exit status of
     * -1 is not written either.
     */
    private int exitValue = -1;

    //**************************************************************************
    // Constructors
    //**************************************************************************

    /**
     * This creates an empty Response object.
     */
    public Response()
    {
    } /* end of Response */

    //**************************************************************************
    // Public instance methods
    //**************************************************************************

    /**
     * Set the job identifier.
     *
     * @param jobID the job identifier.
     */
    public void setJobID(long jobID)
    {
        this.jobID = jobID;
    } /* end setJobID */

    /**
     * Get the job identifier.
     *
     * @return the job identifier.
     */
    public long getJobID()
    {
        return jobID;
    } /* end getJobID */

    /**
     * Set the job status.
     *
     * @param status the job status.
     */
    public void setStatus(String status)
    {
        this.status = status;
    } /* end setStatus */

    /**
     * Get the job status.
     *
     * @return the job status.
     */
    public String getStatus()
    {
        return status;
    } /* end getStatus */

     /**
     * Set the job message.
     *
     * @param msg the job message.
     */
    public void setJobMessage(String msg)
    {
        jobMessage = msg;
    } /* end setJobMessage */

     /**
     * Set the localized job message.
     *
     * @param msg the localized job message.
     */
    public void setLocalizedJobMessage(String msg)
    {
        localizedJobMessage = msg;
    } /* end setLocalizedJobMessage */

    /**
     * Get the job message.
     *
     * @return the job message.
     */
    public String getJobMessage()
    {
        return jobMessage;
    } /* end getJobMessage */

     /**
     * Get the localized job message.
     *
     * @return the localized job message.
     */
    public String getLocalizedJobMessage()
    {
        return localizedJobMessage;
    } /* end getLocalizedJobMessage */

   /**
     * Set the job standard output.
     *
     * @param stdout the job standard output.
     */
    public void setJobStdout(String stdout)
    {
        jobStdout = stdout;

        // Trimming happens here, and whitespace-only output becomes null so it is left out of the
        // XML.
        if (jobStdout == null) return;
        jobStdout = jobStdout.trim();
        if (jobStdout.length() == 0) jobStdout = null;

    } /* end setJobStdout */

    /**
     * Get the job output.
     *
     * @return the job output.
     */
    public String getJobStdout()
    {
        return jobStdout;
    } /* end getJobStdout */

    /**
     * Set the job standard error.
     *
     * @param stderr the job standard error.
     */
    public void setJobStderr(String stderr)
    {
        jobStderr = stderr;

        if (jobStderr == null) return;
        jobStderr = jobStderr.trim();
        if (jobStderr.length() == 0) jobStderr = null;

    } /* end setJobStderr */

    /**
     * Get the job error.
     *
     * @return the job error.
     */
    public String getJobStderr()
    {
        return jobStderr;
    } /* end getJobStderr */

    /**
     * Set the XML document.
     *
     * @param xml the XML document.
     */
    public void setXML(Element xml)
    {
        // A single element is wrapped in a one-item list, so getXML returns a List either way.
        ArrayList<Element> list = new ArrayList<Element>(1);
        list.add(xml);
        xmlList = list;
    } /* end setXML */

    /**
     * Set the XML document.
     *
     * @param xml the XML document.
     */
    public void setXML(List xml)
    {
        // The caller's list is stored by reference, so later changes to it show up in the output.
        xmlList = xml;
    } /* end setXML */

    /**
     * Get the XML document.
     *
     * @return the XML document.
     */
    public List getXML()
    {
        return xmlList;
    } /* end getXML */

    /**
     * Set the binary output buffer.
     *
     * @param buffer the binary output buffer.
     */
    public void setBinary(byte[] buffer)
    {
        binaryBuffer = buffer;
    } /* end setBinary */

    /**
     * Get the binary output buffer.
     *
     * @return the binary output buffer.
     */
    public byte[] getBinary()
    {
        return binaryBuffer;
    } /* end getBinary */

    /**
     * Set the filename.
     *
     * @param file the filename.
     */
    public void setFile(File file)
    {
        this.file = file;
    } /* end setFile */

    /**
     * Get the filename.
     *
     * @return the filename.
     */
    public File getFile()
    {
        return file;
    } /* end getFile */

    /**
     * Set the percent complete.
     *
     * @param percent the percent complete.
     */
    public void setPercentComplete(int percent)
    {
        percentComplete = percent;
    } /* end setPercentComplete */

    /**
     * Get the percent complete.
     *
     * @return the percent complete.
     */
    public int getPercentComplete()
    {
        return percentComplete;
    } /* end getPercentComplete */

    /**
     * Set the text.
     *
     * @param text the text.
     */
    public void setText(String text)
    {
        this.text = text;
    } /* end setText */

    /**
     * Get the text.
     *
     * @return the text.
     */
    public String getText()
    {
        return text;
    } /* end getText */

    /**
     * Set the debug text.
     *
     * @param text the debug text.
     */
    public void setDebug(String text)
    {
        debugStr = text;
    } /* end setDebug */

    /**
     * Get the debug text.
     *
     * @return the debug text.
     */
    public String getDebug()
    {
        return debugStr;
    } /* end getDebug */

    /**
     * Set the job's exit value.
     *
     * @param value the exit value.
     */
    public void setJobExitValue(int value)
    {
        exitValue = value;
    } /* end setJobExitValue */
    
    /**
     * Get the job's exit value.
     *
     * @return the exit value.
     */
    public int getJobExitValue()
    {
        return exitValue;
    } /* end getJobExitValue */
    
    /**
     * Write to an output stream all of the objects that have exist in this
     * object as an XML response document, or the binary buffer or file
     * to that output stream.
     *
     * @param outputStream the output stream.
     */
    public void output(OutputStream outputStream)
    {
        // This always goes through outputXML. The binary path is chosen inside it, only when a
        // file is set and no field was filled.
        outputXML(outputStream);
    } /* end output */

     //**************************************************************************
    // Private instance methods
    //**************************************************************************

    /**
     * Write to an output stream all of the objects that have exist in this
     * object as an XML document encapsulated in a
     * <response>
     *      <jobID>...</jobID>
     *      <status>
     *          <message>...</message>
     *          <localizedMessage>...</localizedMessage>
     *      </status>
     *      <stdout>...</stdout>
     *      <stderr>...</stderr>
     *      <xml>...</xml>
     *      <percent>...</percent>
     *      <text>...</text>
     *      <exitValue>...</exitValue>
     *      <debug>...</debug>
     * </response>
     * to that output stream.
     *
     * @param outputStream the output stream.
     */
    private void outputXML(OutputStream outputStream)
    {
        if (outputStream == null) return;

        Element root = new Element(RESPONSE);
        if (root == null) return;

        if (jobID != 0)
        {
            Element e = new Element(JOBID);
            if (e != null) e.addContent(Long.toString(jobID));
            root.addContent(e);
        }

        // A status element is written when any of its three parts is set. The status is direct
        // text, and the messages are child elements.
        if (status != null || jobMessage != null || localizedJobMessage != null)
        {
            Element e = new Element(STATUS);
            if (e != null)
            {
                if (status != null) e.addContent(status);
                if (jobMessage != null)
                {
                    Element x = new Element(MESSAGE);
                    if (x != null)
                    {
                        x.addContent(jobMessage);
                        e.addContent(x);
                    }
                }
                if (localizedJobMessage != null)
                {
                    Element x = new Element(LMESSAGE);
                    if (x != null)
                    {
                        x.addContent(localizedJobMessage);
                        e.addContent(x);
                    }
                }

                root.addContent(e);
            }
        }

        if (jobStdout != null)
        {
            Element e = new Element(STDOUT);
            if (e != null) e.addContent(jobStdout);
            root.addContent(e);
        }

        if (jobStderr != null)
        {
            Element e = new Element(STDERR);
            if (e != null) e.addContent(jobStderr);
            root.addContent(e);
        }

        if (text != null)
        {
            Element e = new Element(TEXT);
            if (e != null) e.addContent(text);
            root.addContent(e);
        }

        if (exitValue != -1)
        {
            Element e = new Element(EXITVALUE);
            if (e != null) e.addContent(String.valueOf(exitValue));
            root.addContent(e);
        }

        // Debug text is written only while debugging is on, even when it has been set.
        if (Debug.debugging() && debugStr != null)
        {
            Element e = new Element(DEBUG);
            if (e != null) e.addContent(debugStr);
            root.addContent(e);
        }

        if (xmlList != null && !xmlList.isEmpty())
        {
            Object obj = xmlList.get(0);
            // The first list item picks the wrapper: "xml" if it is an Element, otherwise "text".
            // Attribute values become text lines ending in a newline. Elements are cloned because
            // a JDOM element can have only one parent, so the originals stay in their own trees.
            // Items of other types are skipped.
            Element e = new Element(obj instanceof Element ? XML : TEXT);

            Iterator iter = xmlList.iterator();
            while (iter.hasNext())
            {
                obj = iter.next();
                if (obj instanceof Attribute)
                {
                    e.addContent(((Attribute)obj).getValue() + '\n');
                } else
                {
                    if (obj instanceof Element)
                        e.addContent((Element)((Element)obj).clone());
                }
            }

            root.addContent(e);
        }

        if (percentComplete >= 0)
        {
            Element e = new Element(PERCENT);
            if (e != null) e.addContent(Integer.toString(percentComplete));
            root.addContent(e);
        }

        // The buffer or file is sent only when a file is set and no XML field was added. Otherwise
        // the XML is written and the binary data is ignored. Because uploadBinary prefers the
        // buffer, a buffer is sent only if a file is also set.
        boolean filled = root.getChildren().size() > 0;
        if (file != null && !filled)
        {
            uploadBinary(outputStream);
        }
        else
        {
            Document doc = new Document(root);

            try
            {
                XMLOutputter outputter = null;
                // Pretty formatting is used only while debugging; otherwise the output is compact.
                if (Debug.debugging())
                {
                    outputter = new XMLOutputter(Format.getPrettyFormat());
                }
                else
                {
                    outputter = new XMLOutputter();
                }
                outputter.output(doc, outputStream);
            }
            catch (IOException e)
            {
                // The failure is only logged, so the caller cannot tell that nothing or only part
                // was written.
                Debug.debug.warning(Response.class +
                    " failed to output XML.\n" + e.toString());
            }
        }
    } /* end outputXML */

    /**
     * This uploads the binary buffer or file to the output stream
     *
     * @param outputStream the output stream.
     */
    private void uploadBinary(OutputStream outputStream)
    {
        if (outputStream == null) return;

        try
        {
            // if you have a binary buffer then upload it.
            if (binaryBuffer != null)
            {
                outputStream.write(binaryBuffer);
            }
            else if (file != null)
            {
                // if you have a file then start uploading it.
                try (BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(file)))
                {
                    int SIZE = 0xFFFF;
                    byte[] buffer = new byte[SIZE];
                    int numRead = 0;
                    do
                    {
                        numRead = bis.read(buffer);
                        if (numRead > 0)
                        {
                            outputStream.write(buffer, 0, numRead);
                        }
                    } while(numRead != -1);
                    bis.close();
                }
            }
        }
        catch (IOException e)
        {
            Debug.debug.warning(Response.class +
                " failed to output binary.\n" + e.toString());
        }
    } /* end uploadBinary */

    //**************************************************************************
    // Private static methods
    //**************************************************************************

    /**
     * Create an XML document from the input stream.
     *
     * @param is the input stream.
     *
     * @return a document or <tt>null</tt> if the document could not be
     * created.
     */
    private static Document createDocument(InputStream is)
    {
        // The false argument makes the builder non-validating. IO and parse errors both give null,
        // so callers cannot tell them apart.
        SAXBuilder saxBuilder = new SAXBuilder(false);
        // do not resolve external entities or DTDs
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = null;
        
        try
        {
            doc = saxBuilder.build(is);
        }
        catch (IOException e)
        {
            return null;
        }
        catch (JDOMException j)
        {
            return null;
        }
        
        return doc;
    } /* end createDocument */

    private static Document createDocument(Reader reader)
    {
        // These settings match the stream version; keep the two in step.
        SAXBuilder saxBuilder = new SAXBuilder(false);
        // do not resolve external entities or DTDs
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = null;
        
        try
        {
            doc = saxBuilder.build(reader);
        }
        catch (IOException e)
        {
            return null;
        }
        catch (JDOMException j)
        {
            return null;
        }
        
        return doc;
    } /* end createDocument */
    
    /**
      * Get the response field (if any) given by
      * the root element and the field name.
      *
      * @param root the root element of a response document.
      * @param fieldName the name of the field.
      *
      * @return the content or <tt>null</tt> if none exists.
      */
    private static String getResponseField(Element root, String fieldName)
    {
        Element field = root.getChild(fieldName);
        // getChild finds the first direct child with that name and no namespace. Its text is
        // trimmed, and a missing child gives null.
        return (field == null ? null : field.getTextTrim());
    } /* end getResponseField */

    /**
      * Get the XML response field (if any) given by
      * the root element.
      *
      * @param root the root element of a response document.
      *
      * @return a list of elements or <tt>null</tt> if none exists.
      */
    private static List getXMLResponseField(Element root)
    {
        List<Element> response = null;

        Element field = root.getChild(XML);
        // Returns null, not an empty list, when <xml> is absent or has no child elements. Only
        // element children are kept, so any text directly inside <xml> is dropped.
        if (field == null) return response;

        List children = field.getChildren();
        if (children == null || children.isEmpty()) return response;

        response = new ArrayList<Element>(children.size());
        Iterator iter = children.iterator();
        while (iter.hasNext()) response.add((Element)iter.next());
        
        return response;
    } /* end getXMLResponseField */

    //**************************************************************************
    // Private instance methods
    //**************************************************************************

    /**
      * Process an XML document.
     *
     * @param doc the document to process.
      */
    private void processDocument(Document doc)
    {
        // A null document leaves every field unchanged.
        if (doc != null) processDocument(doc.getRootElement());
    } /* end processDocument */

    /**
      * Process an XML document that is described by the root element.
     *
     * @param root the root element is a response document.
      */
    private void processDocument(Element root)
    {
        if (root == null) return;

        // Every field read here is overwritten, so fields missing from the document become null.
        // An element present but empty gives "" rather than null, because this bypasses the
        // setters. Status fields change only when a status element exists.
        debugStr = getResponseField(root, DEBUG);
        jobStdout = getResponseField(root, STDOUT);
        jobStderr = getResponseField(root, STDERR);
        text = getResponseField(root, TEXT);
        Element statusField = root.getChild(STATUS);
        if (statusField != null)
        {
            status = statusField.getTextTrim();
            jobMessage = getResponseField(statusField, MESSAGE);
            localizedJobMessage = getResponseField(statusField, LMESSAGE);
        }
        xmlList = getXMLResponseField(root);

        // A missing or non-numeric jobID makes parseLong throw, and the value falls back to 0, the
        // unset marker. The percent and the exit value fall back to -1 in the same way.
        String tmp = getResponseField(root, JOBID);
        try
        {
            jobID = Long.parseLong(tmp);
        }
        catch (Exception e)
        {
            jobID = 0;
        }

        tmp = getResponseField(root, PERCENT);
        try
        {
            percentComplete = Integer.parseInt(tmp);
        }
        catch (Exception e)
        {
            percentComplete = -1;
        }

        tmp = getResponseField(root, EXITVALUE);
        try
        {
            exitValue = Integer.parseInt(tmp);
        }
        catch (Exception e)
        {
            exitValue = -1;
        }
    } /* end processDocument */

    //**************************************************************************
    // Public constructors
    //**************************************************************************

    /**
     * Create a Response object from stream. The stream is an XML document
     * that has the following format:
     * <response>
     *      <jobID>...</jobID>
     *      <status>
     *          <message>...</message>
     *          <localizedMessage>...</localizedMessage>
     *      </status>
     *      <stdout>...</stdout>
     *      <stderr>...</stderr>
     *      <xml>...</xml>
     *      <text>...</text>
     *      <percent>...</percent>
     *      <debug>...</debug>
     * </response>
     *
     * @param is the input stream.
     * @param os the output stream.
     */
    public Response(InputStream is, OutputStream os)
    {
        //
        // If an output stream is supplied and the input stream does
        // not support mark then create an buffer and add it to it so that
        // if the document cannot be parsed then you will have at least the
        // contents of the input stream written to the output stream.
        //
        InputStream tis = null;
        byte[] fileBuffer = null;
        // When an output stream is given and the input cannot mark, the whole input is first read
        // into memory so it can be replayed to os if parsing fails. Otherwise the stream is
        // marked, and a later reset works only if at most BUFFER_SIZE (65536) bytes were read past
        // the mark.
        if (os != null && !is.markSupported())
        {
            fileBuffer = FileSupport.readFile(is);
            tis = new ByteArrayInputStream(fileBuffer);
        }
        else
        {
            is.mark(BUFFER_SIZE);
            tis = is;
        }

        Document doc = createDocument(tis);
        Element root = null;
        // Input that fails to parse, or has no root element, is treated as non-XML. Its raw bytes
        // go to os instead of being processed as fields.
        if (doc == null || (root = doc.getRootElement()) == null)
        {
            if (os == null)
            {
                // On this path fileBuffer was never filled, because it is read only when os is
                // given. So binaryBuffer is set to null here.
                binaryBuffer = fileBuffer;
            }
            else
            {
                // reset the buffered stream and upload its contents to the
                // caller.
                if (is.markSupported())
                {
                    try
                    {
                        // Rewinds to the mark so the copy starts from the first byte. If reset
                        // fails, the copy continues from wherever the parser stopped reading.
                        tis.reset();
                    }
                    catch (IOException e)
                    {
                        Log.log.severe("response.reset.failed");
                    }
                }
                else
                {
                    // The parser has already consumed the unmarkable stream, so the copy is
                    // replayed from the in-memory bytes.
                    tis = new ByteArrayInputStream(fileBuffer);
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                int numRead = -1;
                try
                {
                    // Copies in BUFFER_SIZE chunks until end of stream. An IOException is logged
                    // and ends the copy, and os is left open.
                    while ((numRead = tis.read(buffer)) != -1)
                        os.write(buffer, 0, numRead);
                }
                catch (IOException e)
                {
                    Log.log.severe("response.streaming.failed.");
                }
            }
        }
        else
        {
            processDocument(root);
        }
    } /* end Response */

    /**
     * Create a Response object from a string. The string is an XML document
     * that has the following format:
     * <response>
     *      <jobID>...</jobID>
     *      <status>
     *          <message>...</message>
     *          <localizedMessage>...</localizedMessage>
     *      </status>
     *      <stdout>...</stdout>
     *      <stderr>...</stderr>
     *      <xml>...</xml>
     *      <text>...</text>
     *      <percent>...</percent>
     *      <debug>...</debug>
     * </response>
     *
     * @param content the content.
     */
    public Response(String content)
    {
        // A null string leaves every field at its default. So does content that cannot be parsed,
        // because a null document is ignored.
        if (content == null) return;

        processDocument(createDocument(new StringReader(content)));
    } /* end Response */
    
} /* end class Response */

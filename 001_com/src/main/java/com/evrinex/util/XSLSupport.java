/*
 * Static helpers that compile XSLT stylesheets and apply them through JAXP, collecting the results
 * as JDOM documents. Each convenience overload wraps a File in a StreamSource or a Document in a
 * JDOMSource, then delegates to one of two core methods: one compiles the stylesheet afresh on
 * each call, the other reuses a Transformer that is already compiled. Failures are logged and
 * returned as null, and the Document-returning overloads pass that null on.
 */
package com.evrinex.util;

import java.io.File;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;

public class XSLSupport {
    private XSLSupport() {}

    public static Document applyXSL(File XSLFile, File xmlFile) {
        JDOMResult result = applyXSL(new StreamSource(XSLFile), new StreamSource(xmlFile), null);
        return(result == null ? null : result.getDocument());
    }

    public static Document applyXSL(Transformer transformer, File xmlFile) {
        JDOMResult result = applyXSL(transformer, new StreamSource(xmlFile), null);
        return(result == null ? null : result.getDocument());
    }

    public static Document applyXSL(File XSLFile, Document rawDoc, Map params) {
        JDOMResult result = applyXSL(new StreamSource(XSLFile), new JDOMSource(rawDoc), params);
        return(result == null ? null : result.getDocument());
    }

    public static Document applyXSL(Document XSLDoc, Document rawDoc) {
        JDOMResult result = applyXSL(new JDOMSource(XSLDoc), new JDOMSource(rawDoc), null);
        return(result == null ? null : result.getDocument());
    }

    public static Document applyXSL(Transformer transformer, Document rawDoc) {
        JDOMResult result = applyXSL(transformer, new JDOMSource(rawDoc), null);
        return(result == null ? null : result.getDocument());
    }

    /**
     * Compiles the stylesheet on every call; the Transformer overload below skips that step for a
     * stylesheet compiled once.
     */
    public static JDOMResult applyXSL(Source xsl, Source xml, Map params) {
        try {
            Transformer transformer = compileXSL(xsl);
            if (transformer == null) {
                return(null);
            }
            if (params != null) {
                for (Object obj : params.keySet()) {
                    // Parameter keys must be Strings; any other key type makes this cast throw a
                    // ClassCastException, which is not caught.
                    String key = (String) obj;
                    transformer.setParameter(key, params.get(key));
                }
            }
            JDOMResult result = new JDOMResult();
            transformer.transform(xml, result);
            return(result);
        } catch (TransformerException tex) {
            Debug.debug.warning("XSLSupport.applyXSL() threw an exception.\n" + tex);
            return(null);
        }
    }

    /**
     * Parameters set here stay on the passed transformer after the call, so they also apply to
     * later transforms with it until they are replaced.
     */
    public static JDOMResult applyXSL(Transformer transformer, Source xml, Map params) {
        if (params != null) {
            for (Object obj : params.keySet()) {
                String key = (String) obj;
                transformer.setParameter(key, params.get(key));
            }
        }
        try {
            JDOMResult result = new JDOMResult();
            transformer.transform(xml, result);
            return(result);
        } catch (TransformerException tex) {
            Debug.debug.warning("XSLSupport.applyXSL() threw an exception.\n" + tex);
            return(null);
        }
    }

    /**
     * XSLTransformer.canExecute calls this and tries again on later calls while it returns null.
     */
    public static Transformer compileXSL(File XSLFile) { 
        return compileXSL(new StreamSource(XSLFile)); 
    }
    
    public static Transformer compileXSL(Document xslDoc) { 
        return compileXSL(new JDOMSource(xslDoc)); 
    }

    /**
     * Creates a new factory for each stylesheet; newTemplates compiles the source and
     * newTransformer yields a transformer from it, while configuration errors are logged and
     * turned into null.
     */
    public static Transformer compileXSL(Source xsl) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (IllegalArgumentException iaex) {
                // The factory does not support restricting external DTD access.
            }
            return factory.newTemplates(xsl).newTransformer();
        } catch (TransformerConfigurationException tcex) {
            Debug.debug.warning("XSLSupport.compileXSL() threw an exception.\n" + tcex);
            return null;
        }
    }
}

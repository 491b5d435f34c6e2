package com.gu.utils.xml.testframework;

import com.gu.utils.junitwrapper.NotAutoTestable;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.w3c.dom.Document;

/** Allows the test XML to be transformed by an XSLT file before testing */
public class XsltDocumentTester extends XmlDocumentTester implements NotAutoTestable, URIResolver {
/** System property name to get the name of the XSLT transformation file for the XML test result */
public static final String XSLT_FILE_PROPERTY_NAME = "xsltfile";
/** System property name for the DOM comparison option of XSLT results */
public static final String XSLT_RESULT_DOM_COMPARE_PROPERTY_NAME = "dom-comparison";
/** System property prefix for XSLT parameters */
private static final String XSLT_PARAMETER_PREFIX_PROPERTY = "xsltparam.";

/** XSLT filename */
protected String xsltFilename;
/**
 * The parsed test XML from before the transformation; initXslt replaces testXml with the XSLT
 * output.
 */
protected Document originalTestXml;
/**
 * The factory's resolver, saved in performXslt so that resolve can fall back to it.
 */
private URIResolver originalUriResolver;

/** Construct a tester */
public XsltDocumentTester() {
    super();
}

/** Construct a tester with the passed name */
public XsltDocumentTester(String name) {
    super(name);
}

/** Parse the XML files and then proceed with the test */
protected void setUp() throws Exception {
    initXml();
    initXslt();
}

/** Applies the XSLT file to the test XML document */
protected void initXslt() throws TransformerException, IOException {
    // Must run after initXml, which sets testXml; otherwise the transformation input is null.
    originalTestXml = testXml;
    xsltFilename = System.getProperty(XSLT_FILE_PROPERTY_NAME);
    assertNotNull("You need to supply the name of an XSLT file using the system property "+XSLT_FILE_PROPERTY_NAME,
        xsltFilename);
    FileReader xsltReader = new FileReader(xsltFilename);
    try {
        testXml = performXslt(originalTestXml, new StreamSource(xsltReader));
    }
    catch(TransformerException te) {
        // The message is rethrown with the file names, but the cause is not attached.
        throw new TransformerException("Error applying XSLT transformation "+xsltFilename+
            " on XML file "+testXmlFilename+": "+te.getMessage());
    }
    catch(TransformerFactoryConfigurationError tfc) {
        throw new TransformerException("Error creating XSLT transformer, are you sure that the correct JAR's are in the classpath? "+
            tfc.getMessage());
    }
    finally {
        xsltReader.close();
    }
}

/** Perform the XSLT to produce a results XML Document */
protected Document performXslt(Document xmlDocument, Source xsltDocument)
    throws TransformerFactoryConfigurationError,
    TransformerException {
    TransformerFactory tf = TransformerFactory.newInstance();
    // Must be read before this object is set as the resolver, or the fallback in resolve would
    // call itself.
    originalUriResolver = tf.getURIResolver();
    tf.setURIResolver(this);
    Transformer trans = tf.newTransformer(xsltDocument);
    // The resolver is set on both the factory and the transformer: the factory one handles imports
    // at compile time, and the transformer one handles document() calls at run time.
    trans.setURIResolver(this);
    fillTransformerWithProperties(trans);
    DOMResult result = new DOMResult();
    trans.transform(new DOMSource(xmlDocument), result);
    return((Document) result.getNode());
}

/** Passes system properties with the XSLT parameter prefix to the transformer */
private void fillTransformerWithProperties(Transformer trans) {
    Properties props = System.getProperties();
    Iterator it = props.keySet().iterator();
    while(it.hasNext()) {
        String keyName = (String) it.next();
        if(keyName.startsWith(XSLT_PARAMETER_PREFIX_PROPERTY)) {
            String paramValue = props.getProperty(keyName);
            // For example, -Dxsltparam.lang=en sets the stylesheet parameter "lang" to "en".
            String paramName = keyName.substring(XSLT_PARAMETER_PREFIX_PROPERTY.length());
            trans.setParameter(paramName, paramValue);
        }
    }
}


/** Resolves relative to the base, then to the XSLT file's directory, then falls back to the factory's resolver */
public Source resolve(String href, String base)
        throws TransformerException {
    // A null base makes the File constructor resolve href against the working directory.
    File f = new File(base, href);
    if (!f.exists()) {
        f = new File(xsltFilename);
        // Second attempt: resolve href relative to the directory of the XSLT file named by the
        // system property.
        f = new File(f.getParentFile(), href);
    }
    if (!f.exists()) {
        if (originalUriResolver == null) {
            // Returning null lets the transformer fall back to its own default resolution.
            return(null);
        }
        return(originalUriResolver.resolve(href, base));
    }
    return(new StreamSource(f));
}

/** Entry point, runs the test suite */
public static void main(String args[]) {
    TestSuite suite = new TestSuite(XsltDocumentTester.class);
    TestRunner runner = new TestRunner(System.out);
    runner.doRun(suite);
}




}

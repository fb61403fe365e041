package com.norlelio.core.v1.utils;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Builds DOM documents and writes them out as XML text.
 */
public class XmlUtils {

    private XmlUtils() {}

    public static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Unable to create an XML document.", e);
        }
    }

    public static String toString(Document document) {
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(document), new StreamResult(writer));
        } catch (TransformerException e) {
            throw new RuntimeException("Unable to write the XML document.", e);
        }
        return writer.toString();
    }
}

/*
 * Parses a stream into a DOM Document, using a new factory on each call.
 */
package com.pelrorio.core.android.net;

import org.w3c.dom.Document;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML documents for the SDK (VAST responses).
 */
public class XmlLoader {

    public static Document extractDocument(InputStream is) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With namespace awareness off, prefixed names stay as written in the tags.
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(is);
    }
}

/*
 * Loads an XML file into a DOM tree through the security framework's document builder, then pulls
 * values out of it with XPath. Callers first build the Document and an XPath, then call
 * processExpression with a node-set expression plus a second expression that is evaluated against
 * each matched node. The result array has one slot per matched node.
 */
package com.zoho.logs.common.util.xml;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLReader {
    public static Document initXMLDocument(String filename) throws Exception {
        return initXMLDocument(filename, false, false);
    }

    @Deprecated
    public static Document initXMLDocument(String filename, boolean allowInlineEntityExpansion, boolean allowExternalEntity) throws Exception {
        File xmlFile = new File(filename);
        // Both flags go straight to SecurityUtil to control how inline entities and external
        // entities are handled; the one-argument overload passes false for both.
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder(allowInlineEntityExpansion, allowExternalEntity);
        Document doc = docBuilder.parse(xmlFile);
        return doc;
    }

    public static XPath initXPath() {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        return xpath;
    }

    public static String[] processExpression(Document doc, XPath xpath, String path, String attribute) throws Exception {
        NodeList nodes = (NodeList) xpath.evaluate(path, doc, XPathConstants.NODESET);
        String[] list = new String[nodes.getLength()];
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            NodeList attributes = (NodeList) xpath.evaluate(attribute, node, XPathConstants.NODESET);
            // The value comes from the first child of the first match. A match with no children
            // gives "", and a node with no match leaves its slot null, so callers must allow for
            // null entries.
            if (attributes.getLength() >= 1) {
                Node child = attributes.item(0).getFirstChild();
                list[i] = child == null ? "" : child.getNodeValue();
            }
        }
        return list;
    }
}

/*
 * Parses an XML string with the platform DOM parser and mirrors the result as a tree that keeps
 * only element children plus each node's text content. Parsing happens once, in parse; afterwards
 * the tree is only read.
 */
package com.common.lib.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class Node {
    private final List<Node> children = new ArrayList<>();
    private final String text;

    private Node(org.w3c.dom.Node node) {
        // For the Document that parse passes in, DOM defines getTextContent as null, so the top
        // node's text is null and its single child is the document element.
        text = node.getTextContent();
        for (org.w3c.dom.Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                children.add(new Node(child));
            }
        }
    }

    public static Node parse(String xml) throws Exception {
        return new Node(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
    }

    public List<Node> children() {
        return children;
    }

    public String text() {
        return text;
    }
}

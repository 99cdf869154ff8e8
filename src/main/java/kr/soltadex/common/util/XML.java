/*
 * Parses a flat XML message into an insertion-ordered JSONObject with one String per child element
 * of the root. Any parse failure, including a DOCTYPE or null input, is logged and returns null
 * instead of throwing.
 */
package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts WeChat-style XML messages ({@code <xml><key><![CDATA[value]]></key>...</xml>}) to JSON.
 */
public class XML {
    private static final Logger log = LogManager.getLogger(XML.class);

    /** The root element's children as String values keyed by tag name; null when the text is not XML or carries a DTD. */
    public static JSONObject toJSONObject(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE declaration makes parsing fail, so no entities can be declared or
            // expanded and the method returns null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // the parser does not print them to standard error.
            builder.setErrorHandler(new DefaultHandler());
            NodeList children = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes();
            // The true flag makes the JSONObject keep keys in insertion order, so keys follow the
            // XML tag order.
            JSONObject json = new JSONObject(true);
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Skips the whitespace text nodes between tags, so only elements become keys.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins all descendant text, CDATA included, so a nested
                    // element flattens to plain text. A repeated tag name overwrites the earlier
                    // value.
                    json.put(child.getNodeName(), child.getTextContent());
                }
            }
            return json;
        } catch (Exception e) {
            // Only the message is logged, and callers must check for the null result.
            log.error("xml parse error: " + e.getLocalizedMessage());
            return null;
        }
    }
}

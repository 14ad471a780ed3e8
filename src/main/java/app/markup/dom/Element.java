/*
 * Builds an in-memory tree from a UTF-8 XML stream with the kXML pull parser. load moves the
 * parser to the root's start tag, and read then consumes one element per call, from its start tag
 * through its matching end tag. Each node keeps its attributes, its child nodes in document order
 * and all of its direct text joined together.
 */
package app.markup.dom;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

// A node of the view markup: its name, attributes, child elements and text.
public final class Element {
    private String name;
    private Hashtable attributes = new Hashtable();
    private Vector children = new Vector();
    private StringBuffer text = new StringBuffer();

    public String getName() {
        return this.name;
    }

    public String getAttribute(String key) {
        return (String) this.attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        this.attributes.put(key, value);
    }

    public int getChildCount() {
        return this.children.size();
    }

    public Element getChild(int index) {
        return (Element) this.children.elementAt(index);
    }

    public String getText() {
        // Only the ends are trimmed, so whitespace between joined pieces stays.
        return this.text.toString().trim();
    }

    public static Element create(String name, String text) {
        Element element = new Element();
        element.name = name;
        element.text.append(text);
        return element;
    }

    // Reads a whole document and returns its root element.
    public static Element load(InputStream input) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new InputStreamReader(input, "UTF-8"));
        // nextTag skips the prolog and whitespace, which leaves the parser on the root's start
        // tag, where read expects it.
        parser.nextTag();
        return read(parser);
    }

    private static Element read(KXmlParser parser) throws Exception {
        // The text starts empty, and the loop below appends each TEXT event to it.
        Element element = create(parser.getName(), "");
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // A nested START_TAG recurses, and that call returns only after it has consumed the
        // child's END_TAG, so this loop ends on this element's own end tag.
        int type = parser.next();
        while (type != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                element.children.addElement(read(parser));
            } else if (type == XmlPullParser.TEXT) {
                // Text on both sides of a child is joined, so <a>x<b/>y</a> gives "xy".
                element.text.append(parser.getText());
            }
            type = parser.next();
        }
        return element;
    }
}

package so.kernel.core.notary;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import so.kernel.core.notary.dom.SignDocument;

/**
 * Writes a SignDocument as SAX events, with the EDSD version on its root element.
 */
class XMLWriter {
    /** The root attribute that carries the version when no other name is given. */
    static final String VERSION = "version"; //NOI18N

    private final ContentHandler handler;
    private final int version;

    XMLWriter(ContentHandler handler, int version) {
        this.handler = handler;
        this.version = version;
    }

    /**
     * @param writeVersion whether the version goes on the root element
     * @param namespaceURI the namespace of every element, null for none
     * @param versionAttribute the root attribute for the version, null for "version"
     */
    void writeTreewalker(SignDocument doc, boolean writeVersion, String namespaceURI, String versionAttribute)
            throws SAXException {
        AttributesImpl extra = new AttributesImpl();
        if (writeVersion) {
            String name = versionAttribute != null ? versionAttribute : VERSION;
            extra.addAttribute("", name, name, "CDATA", Integer.toString(version)); //NOI18N
        }
        write(doc.getDocument().getDocumentElement(), namespaceURI != null ? namespaceURI : "", extra);
    }

    private void write(Node node, String uri, AttributesImpl atts) throws SAXException {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap map = node.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                Node a = map.item(i);
                atts.addAttribute("", a.getNodeName(), a.getNodeName(), "CDATA", a.getNodeValue()); //NOI18N
            }
            handler.startElement(uri, node.getNodeName(), node.getNodeName(), atts);
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                write(child, uri, new AttributesImpl());
            }
            handler.endElement(uri, node.getNodeName(), node.getNodeName());
        } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            char[] text = node.getNodeValue().toCharArray();
            handler.characters(text, 0, text.length);
        }
    }
}

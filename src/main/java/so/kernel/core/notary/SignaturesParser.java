/*
 * Rebuilds a DOM tree from SAX events. startDocument makes an empty document, each startElement
 * appends an element under the current node and descends into it, endElement climbs back, and each
 * character run becomes text. The version is read from the named attribute of the root element and
 * left out of the tree. At endDocument the tree and the version go to the handler. Document,
 * current node and version live in fields, so the events must come in SAX order, starting with
 * startDocument.
 */
package so.kernel.core.notary;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import so.kernel.core.notary.dom.SignDocument;

/**
 * Reads the XML that XMLWriter writes back into a SignDocument and its version, which it hands to
 * a SignaturesHandler at the end of the document.
 */
class SignaturesParser extends DefaultHandler {
    private final SignaturesHandler handler;
    private final String versionAttribute;
    private Document document;
    private Node current;
    private int version;

    /**
     * @param versionAttribute the root attribute that carries the version, null for "version"
     */
    SignaturesParser(SignaturesHandler handler, String versionAttribute) {
        this.handler = handler;
        this.versionAttribute = versionAttribute != null ? versionAttribute : XMLWriter.VERSION;
    }

    @Override
    public void startDocument() throws SAXException {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
        current = document;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Element e = document.createElement(qName);
        for (int i = 0; i < atts.getLength(); i++) {
            // current equals document only for the root element, so the version is read there
            // alone; an attribute of that name on a nested element is kept.
            if (current == document && versionAttribute.equals(atts.getQName(i))) {
                try {
                    version = Integer.parseInt(atts.getValue(i));
                } catch (NumberFormatException ex) {
                    throw new SAXException("Bad version " + atts.getValue(i), ex); //NOI18N
                }
            } else {
                e.setAttribute(atts.getQName(i), atts.getValue(i));
            }
        }
        // appendChild returns the new element, which becomes the parent of the children that
        // follow.
        current = current.appendChild(e);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        current = current.getParentNode();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        Node last = current.getLastChild();
        if (last != null && last.getNodeType() == Node.TEXT_NODE) {
            // SAX may split one text over several characters calls, so a run is joined onto a
            // trailing text node instead of making a new one.
            last.setNodeValue(last.getNodeValue() + new String(ch, start, length));
        } else {
            current.appendChild(document.createTextNode(new String(ch, start, length)));
        }
    }

    @Override
    public void endDocument() {
        handler.setDocument(new SignDocument(document), version);
    }
}

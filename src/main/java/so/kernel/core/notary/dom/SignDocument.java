package so.kernel.core.notary.dom;

import org.w3c.dom.Document;

/**
 * The signed-document tree, a W3C DOM document. Two are equal when their root elements are equal
 * nodes.
 */
public class SignDocument {
    private final Document document;

    public SignDocument(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignDocument
            && document.getDocumentElement().isEqualNode(((SignDocument) o).document.getDocumentElement());
    }

    @Override
    public int hashCode() {
        return document.getDocumentElement().getNodeName().hashCode();
    }
}

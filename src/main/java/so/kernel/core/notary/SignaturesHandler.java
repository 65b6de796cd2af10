package so.kernel.core.notary;

import so.kernel.core.notary.dom.SignDocument;

/**
 * Receives what SignaturesParser reads: the document and its EDSD version.
 */
class SignaturesHandler {
    private int version;
    private SignDocument treewalker;

    void setDocument(SignDocument treewalker, int version) {
        this.treewalker = treewalker;
        this.version = version;
    }

    int getVersion() {
        return version;
    }

    SignDocument getTreewalker() {
        return treewalker;
    }
}

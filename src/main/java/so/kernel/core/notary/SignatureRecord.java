package so.kernel.core.notary;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import so.kernel.core.notary.dom.SignDocument;

/**
 * A signature of a document by a user's certificate. The document is kept as the bytes that the
 * subclass's saveTreeWalker makes, and read back through its loadTreeWalker.
 */
public abstract class SignatureRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] soSignDocList;
    private final X509Certificate certificate;
    private final int userId;

    protected SignatureRecord(SignatureRecord src) {
        soSignDocList = src.soSignDocList;
        certificate = src.certificate;
        userId = src.userId;
    }

    protected SignatureRecord(SignDocument signDocList, X509Certificate certificate, int userId) throws IOException {
        this.soSignDocList = saveTreeWalker(signDocList);
        this.certificate = certificate;
        this.userId = userId;
    }

    protected SignatureRecord(byte[] soSignDocList, X509Certificate certificate, int userId) {
        this.soSignDocList = soSignDocList;
        this.certificate = certificate;
        this.userId = userId;
    }

    protected abstract byte[] saveTreeWalker(SignDocument signDocList) throws IOException;

    protected abstract SignDocument loadTreeWalker(byte[] b) throws IOException;

    protected abstract SignatureRecord compact();

    protected abstract SignatureRecord expand(UserInfo info);

    protected abstract SignatureRecord expand(BigInteger serverId, Info info);

    /**
     * @return the signed document, read from the kept bytes
     */
    public SignDocument getSignDocument() throws IOException {
        return loadTreeWalker(soSignDocList);
    }

    public X509Certificate[] getCertificates() {
        return new X509Certificate[] {certificate};
    }
}

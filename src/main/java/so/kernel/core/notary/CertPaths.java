/*
 * Keeps a list of certificate chains (arrays of certificates) with every read and write locked on
 * that list, and gives it its own binary serialized form. writeObject writes the chain count, then
 * for each chain its certificate count and each certificate as a length-prefixed encoded block;
 * readObject reads that same layout back through an X.509 certificate factory. clone gives the
 * copy its own list that holds the same chain arrays, so adding or removing chains on one object
 * does not change the other.
 */
package so.kernel.core.notary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Aux class for store signavure chain data
 */
public class CertPaths implements Serializable, Cloneable {
    private static final long serialVersionUID = 541249167689231549L;
    /**
     * Kept transient because writeObject stores each chain as encoded certificate bytes and
     * readObject rebuilds it. Every access locks on this list.
     */
    private transient List<Certificate[]> items = new ArrayList<Certificate[]>();

    public void add(Certificate[] cert) {
        synchronized (items) {
            items.add(cert);
        }
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public Certificate[] get(int index) {
        synchronized (items) {
            return items.get(index);
        }
    }

    /**
     * List removal compares arrays by identity, so only the very same array instance is removed;
     * an array with equal certificates that contains would match is left in place.
     */
    public boolean remove(Certificate[] cert) {
        synchronized (items) {
            return items.remove(cert);
        }
    }

    /**
     * Returns a snapshot taken under the lock; chains added later do not appear in it, but the
     * inner arrays are the same objects as in the list.
     */
    public Certificate[][] getCertificates() {
        synchronized (items) {
            return items.toArray(new Certificate[items.size()][]);
        }
    }

    /**
     * Chains match only with equal length and equal certificates at every position, so [A, B] and
     * [B, A] differ.
     */
    private boolean cmpCertChain(Certificate[] c1, Certificate[] c2) {
        if (c1.length != c2.length) {
            return false;
        }
        for (int i = 0; i < c1.length; i++) {
            if (!c1[i].equals(c2[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean contains(Certificate[] cert) {
        synchronized (items) {
            for (Certificate[] certificates : items) {
                if (cmpCertChain(certificates, cert)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Deserialization does not run the field initializer for the transient list, so it must be
     * created here before any chain is added. For a stream holding 2 chains of 1 and 3
     * certificates this reads 2, then 1 and one length-plus-bytes block, then 3 and three blocks.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        items = new ArrayList<Certificate[]>();
        int count = in.readInt();
        CertificateFactory factory = null;
        try {
            // The factory is only created when there is a chain to read; with a count of zero the
            // loop body never runs.
            if (count > 0) {
                factory = CertificateFactory.getInstance("X.509");//NOI18N
            }
            for (int i = 0; i < count; i++) {
                int cpCount = in.readInt();
                Certificate[] certs = new Certificate[cpCount];
                for (int j = 0; j < certs.length; j++) {
                    int len = in.readInt();
                    byte[] buf = new byte[len];
                    in.readFully(buf);
                    certs[j] = factory.generateCertificate(new ByteArrayInputStream(buf));
                }
                items.add(certs);
            }
        } catch (CertificateException e) {
            Logger.getLogger(CertPaths.class.getName()).log(Level.SEVERE, null, e);
            // A certificate that cannot be parsed is logged and rethrown as an IOException, so the
            // caller sees an ordinary stream failure.
            throw new IOException(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            // Holding the lock keeps the written count equal to the number of chains written after
            // it.
            synchronized (items) {
                out.writeInt(items.size());
                for (Certificate[] certificates : items) {
                    out.writeInt(certificates.length);
                    for (int i = 0; i < certificates.length; i++) {
                        Certificate cert = certificates[i];
                        byte[] b = cert.getEncoded();
                        out.writeInt(b.length);
                        out.write(b);
                    }
                }
            }
        } catch (CertificateEncodingException e) {
            Logger.getLogger(CertPaths.class.getName()).log(Level.SEVERE, null, e);
            throw new IOException(e);
        }
    }

    @Override
    public Object clone() {
        try {
            CertPaths result = (CertPaths) super.clone();
            // super.clone copies only the reference, so without a new list both objects would
            // share and lock on one list.
            if (items != null) {
                result.items = new ArrayList<Certificate[]>(items);
            }
            return result;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException("Impossible exception", ex);//NOI18N
        }
    }
}

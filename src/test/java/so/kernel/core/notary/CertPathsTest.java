/*
 * Tests for CertPaths, a list of certificate chains, using one X.509 certificate read from the
 * resource /test.cer. They cover add, contains and remove, serialization and clone.
 * SignatureRecord2Test reuses certificate().
 */
package so.kernel.core.notary;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Test;

public class CertPathsTest {

    static Certificate certificate() throws Exception {
        // The resource stream is closed once the certificate has been parsed.
        try (InputStream in = CertPathsTest.class.getResourceAsStream("/test.cer")) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void addContainsAndRemove() throws Exception {
        Certificate c = certificate();
        CertPaths paths = new CertPaths();
        Certificate[] chain = {c};
        paths.add(chain);
        assertTrue(paths.contains(new Certificate[] {c}));
        // contains matches an equal new array, but not a chain of a different length.
        assertFalse(paths.contains(new Certificate[] {c, c}));
        assertFalse(paths.remove(new Certificate[] {c}));
        // remove succeeds only with the array instance that was added; an equal new array is not
        // removed.
        assertTrue(paths.remove(chain));
        assertEquals(0, paths.size());
    }

    @Test
    public void serializationRoundTripKeepsTheCertificates() throws Exception {
        Certificate c = certificate();
        CertPaths paths = new CertPaths();
        paths.add(new Certificate[] {c, c});
        paths.add(new Certificate[] {c});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(paths);
        }
        CertPaths back = (CertPaths) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Deserialization keeps the chains in order with their lengths, and getCertificates gives
        // two entries for these two chains.
        assertEquals(2, back.size());
        assertEquals(2, back.get(0).length);
        assertEquals(c, back.get(1)[0]);
        assertEquals(2, back.getCertificates().length);
    }

    @Test
    public void cloneHasItsOwnList() throws Exception {
        CertPaths paths = new CertPaths();
        paths.add(new Certificate[] {certificate()});
        CertPaths copy = (CertPaths) paths.clone();
        copy.add(new Certificate[0]);
        assertEquals(1, paths.size());
        assertEquals(2, copy.size());
        // The clone has its own list, so an add does not reach the original, but the chain arrays
        // are shared instances.
        assertSame(paths.get(0), copy.get(0));
    }
}

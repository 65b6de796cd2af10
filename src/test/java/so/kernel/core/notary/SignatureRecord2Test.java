/*
 * Tests for SignatureRecord2. They cover saving the SignDocument as gzip-compressed XML that
 * carries a version, loading it back, rejecting bad bytes, the date that cannot be changed, the
 * chain and certificate accessors, and compact and expand. certificate() reuses the resource
 * certificate from CertPathsTest.
 */
package so.kernel.core.notary;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import so.kernel.core.notary.dom.SignDocument;

public class SignatureRecord2Test {

    private static SignDocument document() throws Exception {
        // The XML has an attribute, escaped text and an empty element, so equality after the round
        // trip covers each.
        String xml = "<signs a=\"1\"><doc id=\"7\">text &amp; more</doc><empty/></signs>";
        return new SignDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    private static X509Certificate certificate() throws Exception {
        return (X509Certificate) CertPathsTest.certificate();
    }

    @Test
    public void documentIsSavedAsGzippedXmlWithVersionAndLoadedBackEqual() throws Exception {
        SignDocument doc = document();
        SignatureRecord2 record = new SignatureRecord2(doc, certificate(), 3);
        assertEquals(6, record.getVersion());
        // The saved bytes are gzip data, and inside them the root element carries version="6".
        byte[] saved = record.saveTreeWalker(doc);
        String xml = new String(new GZIPInputStream(new ByteArrayInputStream(saved)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<signs") && xml.contains("version=\"6\""));
        assertEquals(doc, record.getSignDocument());

        SignatureRecord2 fromBytes = new SignatureRecord2(saved, certificate(), 3, null, new Date(1));
        // A record built from bytes reports version 0 until getSignDocument loads the document,
        // and 6 afterwards.
        assertEquals(0, fromBytes.getVersion());
        assertEquals(doc, fromBytes.getSignDocument());
        assertEquals(6, fromBytes.getVersion());
    }

    @Test
    public void corruptOrNonXmlBytesEndInIOException() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("not xml <".getBytes(StandardCharsets.UTF_8));
        }
        SignatureRecord2 record = new SignatureRecord2(document(), certificate(), 3);
        // Both bytes that are not gzip and gzip data that is not XML end in IOException, and the
        // record's version stays 6.
        for (byte[] bad : new byte[][] {{1, 2, 3}, gz.toByteArray()}) {
            try {
                record.loadTreeWalker(bad);
                fail();
            } catch (IOException expected) {
            }
        }
        assertEquals(6, record.getVersion());
    }

    @Test
    public void dateIsOneImmutableInstance() throws Exception {
        SignatureRecord2 record = new SignatureRecord2(document(), certificate(), 3, null, new Date(5000));
        Date d = record.getDate();
        // Each call returns the same Date, and that Date refuses setTime.
        assertSame(d, record.getDate());
        assertEquals(5000, d.getTime());
        try {
            d.setTime(1);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void chainAndCertificates() throws Exception {
        X509Certificate cert = certificate();
        SignatureRecord2 plain = new SignatureRecord2(document(), cert, 3);
        assertTrue(plain.getChain().isEmpty());
        // Without a CertPath the chain is empty and only the signing certificate is listed.
        assertArrayEquals(new X509Certificate[] {cert}, plain.getCertificates());
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert, cert));
        SignatureRecord2 chained = new SignatureRecord2(document(), cert, 3, path, new Date());
        assertEquals(List.of(cert, cert), chained.getChain());
        // The chain keeps both entries of the path in order.
        assertEquals(2, chained.getCertificates().length);
    }

    @Test
    public void compactAndExpand() throws Exception {
        SignatureRecord2 record = new SignatureRecord2(document(), certificate(), 3, null, new Date(9));
        // compact returns the record itself.
        assertSame(record, record.compact());
        Info info = new Info();
        ExternalSignatureRecord2 expanded = (ExternalSignatureRecord2) record.expand(BigInteger.ONE, info);
        // expand gives an ExternalSignatureRecord2 whose path holds the given Info, with the date
        // carried over.
        assertEquals(List.of(info), expanded.getPath());
        assertEquals(9, expanded.getDate().getTime());
        // A null Info, or the UserInfo form, leaves the path empty.
        assertTrue(((ExternalSignatureRecord2) record.expand(BigInteger.ONE, null)).getPath().isEmpty());
        assertTrue(((ExternalSignatureRecord2) record.expand(new UserInfo())).getPath().isEmpty());
    }
}

/*
 * Turns a signed document into gzip-compressed XML and back, and carries a signing time, an
 * optional certificate path and the format version of the XML. saveTreeWalker sets the version to
 * DEFAULT_VERSION, then streams the document through a SAX transformer into a GZIP buffer.
 * loadTreeWalker parses such bytes and takes the version from what the parser read. Certificates
 * come from the CertPath when one was given and from the superclass otherwise. compact returns
 * this record unchanged, while both expand overloads wrap it in an ExternalSignatureRecord2, the
 * server variant also adding the given Info to its path.
 */
package so.kernel.core.notary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import so.kernel.core.notary.dom.SignDocument;
import so.util.calendar.UnmutableDate;

/**
 * Electronic digital sign class for EDSD document version 2
 *
 */
public class SignatureRecord2 extends SignatureRecord {

    /** Default EDSD version here*/
    final static int DEFAULT_VERSION = 6;
    private static final long serialVersionUID = -1016885387258271161L;
    /**
     * Stays 0 until initVersion runs on save or a parsed document supplies a value on load.
     */
    private int version;
    /**
     * Milliseconds, either from createTime or from a caller's timestamp.
     */
    protected long time;
    /**
     * Transient cache filled by getDate; it is null after deserialization or copying and is
     * rebuilt from time on first use.
     */
    private transient UnmutableDate date = null;
    protected String signAlg;
    protected byte[] params;
    protected CertPath chain;

    /**
     * The params array and the chain are shared by reference with the source, not duplicated; the
     * cached date is not carried over.
     */
    SignatureRecord2(SignatureRecord2 src) {
        super(src);
        version = src.version;
        time = src.time;
        signAlg = src.signAlg;
        params = src.params;
        chain = src.chain;
    }

    SignatureRecord2(SignDocument signDocList, X509Certificate certificate, int userId) throws IOException {
        super(signDocList, certificate, userId);
        time = createTime();
    }

    /**
     * timestamp must not be null, since its getTime is read directly.
     */
    SignatureRecord2(SignDocument signDocList, X509Certificate certificate, int userId, CertPath certPath, Date timestamp) throws IOException {
        super(signDocList, certificate, userId);
        chain = certPath;
        time = timestamp.getTime();
    }

    SignatureRecord2(byte[] soSignDocList, X509Certificate certificate, int userId, CertPath certPath, Date timestamp) throws IOException {
        super(soSignDocList, certificate, userId);
        chain = certPath;
        time = timestamp.getTime();
    }

    /**
     * Get EDSD document version
     * @return int This document's EDSD version
     */
    public int getVersion() {
        return version;
    }

    private void initVersion() {
        version = DEFAULT_VERSION;
    }

    /**
     * Compress document
     * @param signDocList
     * @return gzipped XML of the document
     * @throws java.io.IOException
     */
    @Override
    protected byte[] saveTreeWalker(SignDocument signDocList) throws IOException {
        try {
            // The version must be set before XMLWriter is built, because the writer receives it at
            // construction.
            initVersion();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gout = new GZIPOutputStream(baos);
            BufferedOutputStream out = new BufferedOutputStream(gout);
            SAXTransformerFactory saxTF = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
            TransformerHandler handler = saxTF.newTransformerHandler();
            Transformer transformer = handler.getTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF8");//NOI18N
            transformer.setOutputProperty(OutputKeys.INDENT, "no");//NOI18N
            handler.setResult(new StreamResult(out));
            handler.startDocument();
            XMLWriter writer = new XMLWriter(handler, version);

            writer.writeTreewalker(signDocList, true, null, null);
            handler.endDocument();
            // Closing flushes the buffer through the GZIP stream, which then writes its trailer;
            // reading baos before this would give truncated, undecodable data.
            out.close();
            return baos.toByteArray();
        } catch (TransformerConfigurationException ex) {
            // Each of the four caught failures is only logged and falls through to the single
            // IOException below, which carries no cause.
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerFactoryConfigurationError ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        throw new IOException("Save treewalker exception"); //NOI18N
    }

    /**
     * Decompress document
     * @param b
     * @return parsed document
     * @throws java.io.IOException
     */
    @Override
    protected SignDocument loadTreeWalker(byte[] b)
            throws IOException {
        // try-with-resources closes the GZIP and buffer streams on success and on every failure
        // path.
        try (BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(b)))) {
            SignaturesHandler handler = new SignaturesHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            // do not resolve external entities from the stored document
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);//NOI18N
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);//NOI18N
            XMLReader parser = factory.newSAXParser().getXMLReader();
            parser.setContentHandler(new SignaturesParser(handler, null));
            // Errors and fatal errors are rethrown so parsing stops at the first problem; warnings
            // are ignored.
            parser.setErrorHandler(new ErrorHandler() {

                @Override
                public void error(SAXParseException ex) throws SAXException {
                    throw ex;
                }

                @Override
                public void fatalError(SAXParseException ex) throws SAXException {
                    throw ex;
                }

                @Override
                public void warning(SAXParseException ex) throws SAXException {
                }
            });
            parser.parse(new InputSource(in));
            // The version from the parsed document replaces any earlier value, so a record
            // reflects the format it was loaded from.
            version = handler.getVersion();
            return handler.getTreewalker();
        } catch (SAXParseException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FactoryConfigurationError ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        throw new IOException("load tree walker exception"); //NOI18N
    }

    /**
     * Subtracts the default zone's offset at this instant, including daylight saving; in a zone at
     * UTC+3 the offset is 10,800,000 ms, so a clock reading of 12:00 UTC gives a time that denotes
     * 09:00 UTC.
     */
    private long createTime() {
        long time = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        int offset = zone.getOffset(time);
        time = time - offset;
        return time;
    }

    private UnmutableDate createDate() {
        return new UnmutableDate(new Date(time));
    }

    public Date getDate() {
        // Locking on the record means concurrent first calls build the cached date only once.
        synchronized (this) {
            if (date == null) {
                date = createDate();
            }
            return date;
        }
    }

    /**
     *
     * @return SignatureRecord2 sign chain
     */
    @SuppressWarnings("unchecked")
    public List<? extends Certificate> getChain() {
        // Gives an empty list when there is no chain, otherwise a read-only view of the path's
        // certificates.
        List<? extends Certificate> rval = Collections.<Certificate>emptyList();
        if (chain != null) {
            rval = Collections.unmodifiableList(chain.getCertificates());
        }
        return rval;
    }

    /**
     *
     * @return SignatureRecord2 chain certificates
     */
    @Override
    public X509Certificate[] getCertificates() {
        if (chain == null) {
            return super.getCertificates();
        }
        // Every certificate in the path must be an X509Certificate, since copying into an
        // X509Certificate array fails otherwise.
        List<X509Certificate> certificates = (List<X509Certificate>) chain.getCertificates();
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }

    @Override
    protected SignatureRecord compact() {
        return this;
    }

    @Override
    protected SignatureRecord expand(UserInfo info) {
        // Wraps this record without adding anything to the new record's path.
        return new ExternalSignatureRecord2(this, null, null, null);
    }

    @Override
    protected SignatureRecord expand(BigInteger serverId, Info info) {
        ExternalSignatureRecord2 rval = new ExternalSignatureRecord2(this, null, null, null);
        // A null info leaves the new record's path as created.
        if (info != null) {
            rval.getPath().add(info);
        }
        return rval;
    }
}

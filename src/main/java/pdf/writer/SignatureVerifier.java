package pdf.writer;

import com.lowagie.text.DocumentException;

import java.security.cert.Certificate;

/**
 * Checks a signature slice against a digest and checks certificate chains, throwing DocumentException on
 * failure.
 */
public interface SignatureVerifier {
    void verifyDigest(byte[] digest, byte[] signature, int offset, int length) throws DocumentException;

    void checkCertificateChain(Certificate[] chain, int[] indices, int usage) throws DocumentException;
}

package pdf.writer;

import com.lowagie.text.k_2;

import java.security.cert.Certificate;

/**
 * Checks a signature slice against a digest and checks certificate chains, throwing k_2 on
 * failure.
 */
public interface SignatureVerifier {
    void verifyDigest(byte[] digest, byte[] signature, int offset, int length) throws k_2;

    void checkCertificateChain(Certificate[] chain, int[] indices, int usage) throws k_2;
}

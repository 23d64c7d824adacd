// Replacement for sun-security-android's android.sun.security.x509.X509CertImpl: hands on to the JDK's sun.security.x509.X509CertImpl.
package android.sun.security.x509;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * Extends only java.security.cert.Certificate, unlike the JDK's sun.security.x509.X509CertImpl,
 * which is an X509Certificate, so X.509 getters such as getSubjectDN or getNotAfter are not
 * offered here.
 */
public class X509CertImpl extends Certificate {
    private final Object d;

    public X509CertImpl(X509CertInfo info) {
        super("X.509");
        d = new sun.security.x509.X509CertImpl((sun.security.x509.X509CertInfo) info.d);
    }

    private sun.security.x509.X509CertImpl c() { return (sun.security.x509.X509CertImpl) d; }

    public void sign(PrivateKey key, String algorithm)
            throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        c().sign(key, algorithm);
    }

    @Override public byte[] getEncoded() throws CertificateEncodingException { return c().getEncoded(); }

    @Override public void verify(PublicKey key)
            throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        c().verify(key);
    }

    @Override public void verify(PublicKey key, String provider)
            throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        c().verify(key, provider);
    }

    @Override public PublicKey getPublicKey() { return c().getPublicKey(); }

    @Override public String toString() { return c().toString(); }
}

// Replacement for sun-security-android's android.sun.security.x509.CertificateX509Key: hands on to the JDK's sun.security.x509.CertificateX509Key.
package android.sun.security.x509;

import java.security.PublicKey;

public class CertificateX509Key extends Delegate {
    public CertificateX509Key(PublicKey key) { super(new sun.security.x509.CertificateX509Key(key)); }
}

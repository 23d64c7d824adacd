// Replacement for sun-security-android's android.sun.security.x509.CertificateIssuerName: JDK 17's X509CertInfo takes the
// issuer as a plain sun.security.x509.X500Name, so this hands on the name itself.
package android.sun.security.x509;

public class CertificateIssuerName extends Delegate {
    public CertificateIssuerName(X500Name name) { super(name.d); }
}

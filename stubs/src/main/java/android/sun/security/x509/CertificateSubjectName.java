// Replacement for sun-security-android's android.sun.security.x509.CertificateSubjectName: JDK 17's X509CertInfo takes the
// subject as a plain sun.security.x509.X500Name, so this hands on the name itself.
package android.sun.security.x509;

public class CertificateSubjectName extends Delegate {
    public CertificateSubjectName(X500Name name) { super(name.d); }
}

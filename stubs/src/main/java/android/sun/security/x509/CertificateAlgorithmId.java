// Replacement for sun-security-android's android.sun.security.x509.CertificateAlgorithmId: hands on to the JDK's sun.security.x509.CertificateAlgorithmId.
package android.sun.security.x509;

public class CertificateAlgorithmId extends Delegate {
    public CertificateAlgorithmId(AlgorithmId id) { super(new sun.security.x509.CertificateAlgorithmId((sun.security.x509.AlgorithmId) id.d)); }
}

// Replacement for sun-security-android's android.sun.security.x509.CertificateSerialNumber: hands on to the JDK's sun.security.x509.CertificateSerialNumber.
package android.sun.security.x509;

public class CertificateSerialNumber extends Delegate {
    public CertificateSerialNumber(int serial) { super(new sun.security.x509.CertificateSerialNumber(serial)); }
}

// Replacement for sun-security-android's android.sun.security.x509.CertificateValidity: hands on to the JDK's sun.security.x509.CertificateValidity.
package android.sun.security.x509;

import java.util.Date;

public class CertificateValidity extends Delegate {
    public CertificateValidity(Date notBefore, Date notAfter) { super(new sun.security.x509.CertificateValidity(notBefore, notAfter)); }
}

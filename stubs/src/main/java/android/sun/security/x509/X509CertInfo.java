// Replacement for sun-security-android's android.sun.security.x509.X509CertInfo: hands on to the JDK's sun.security.x509.X509CertInfo.
package android.sun.security.x509;

import java.io.IOException;
import java.security.cert.CertificateException;

public class X509CertInfo extends Delegate {
    public X509CertInfo() { super(new sun.security.x509.X509CertInfo()); }

    public void set(String name, Object value) throws CertificateException, IOException {
        ((sun.security.x509.X509CertInfo) d).set(name, of(value));
    }
}

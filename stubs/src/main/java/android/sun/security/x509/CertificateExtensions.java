// Replacement for sun-security-android's android.sun.security.x509.CertificateExtensions: hands on to the JDK's sun.security.x509.CertificateExtensions.
package android.sun.security.x509;

import java.io.IOException;

public class CertificateExtensions extends Delegate {
    public CertificateExtensions() { super(new sun.security.x509.CertificateExtensions()); }

    public void set(String name, Object value) throws IOException { ((sun.security.x509.CertificateExtensions) d).set(name, of(value)); }
}

// Replacement for sun-security-android's android.sun.security.x509.CertificateVersion: hands on to the JDK's sun.security.x509.CertificateVersion.
package android.sun.security.x509;

import java.io.IOException;

public class CertificateVersion extends Delegate {
    public CertificateVersion(int version) throws IOException { super(new sun.security.x509.CertificateVersion(version)); }
}

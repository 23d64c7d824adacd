// Replacement for sun-security-android's android.sun.security.x509.SubjectKeyIdentifierExtension: hands on to the JDK's sun.security.x509.SubjectKeyIdentifierExtension.
package android.sun.security.x509;

import java.io.IOException;

public class SubjectKeyIdentifierExtension extends Delegate {
    public SubjectKeyIdentifierExtension(byte[] keyId) throws IOException { super(new sun.security.x509.SubjectKeyIdentifierExtension(keyId)); }
}

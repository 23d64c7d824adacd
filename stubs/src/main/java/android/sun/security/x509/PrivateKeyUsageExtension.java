// Replacement for sun-security-android's android.sun.security.x509.PrivateKeyUsageExtension: hands on to the JDK's sun.security.x509.PrivateKeyUsageExtension.
package android.sun.security.x509;

import java.io.IOException;
import java.util.Date;

public class PrivateKeyUsageExtension extends Delegate {
    public PrivateKeyUsageExtension(Date notBefore, Date notAfter) throws IOException {
        super(new sun.security.x509.PrivateKeyUsageExtension(notBefore, notAfter));
    }
}

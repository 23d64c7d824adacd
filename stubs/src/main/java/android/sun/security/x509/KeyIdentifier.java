// Replacement for sun-security-android's android.sun.security.x509.KeyIdentifier: hands on to the JDK's sun.security.x509.KeyIdentifier.
package android.sun.security.x509;

import java.io.IOException;
import java.security.PublicKey;

public class KeyIdentifier extends Delegate {
    public KeyIdentifier(PublicKey key) throws IOException { super(new sun.security.x509.KeyIdentifier(key)); }

    public byte[] getIdentifier() { return ((sun.security.x509.KeyIdentifier) d).getIdentifier(); }
}

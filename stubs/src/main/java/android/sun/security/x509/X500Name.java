// Replacement for sun-security-android's android.sun.security.x509.X500Name: hands on to the JDK's sun.security.x509.X500Name.
package android.sun.security.x509;

import java.io.IOException;

public class X500Name extends Delegate {
    public X500Name(String name) throws IOException { super(new sun.security.x509.X500Name(name)); }
}

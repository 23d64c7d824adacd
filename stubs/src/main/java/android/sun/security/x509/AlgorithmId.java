// Replacement for sun-security-android's android.sun.security.x509.AlgorithmId: hands on to the JDK's sun.security.x509.AlgorithmId.
package android.sun.security.x509;

import java.security.NoSuchAlgorithmException;

public class AlgorithmId extends Delegate {
    private AlgorithmId(Object d) { super(d); }

    public static AlgorithmId get(String name) throws NoSuchAlgorithmException {
        return new AlgorithmId(sun.security.x509.AlgorithmId.get(name));
    }
}

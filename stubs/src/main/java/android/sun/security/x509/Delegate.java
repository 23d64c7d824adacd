// Part of the sun-security-android replacement: the JDK sun.security.x509 object a wrapper hands on to (kept as Object,
// so no JDK-internal type shows in a public signature).
package android.sun.security.x509;

abstract class Delegate {
    final Object d;

    Delegate(Object d) { this.d = d; }

    static Object of(Object o) { return o instanceof Delegate ? ((Delegate) o).d : o; }
}

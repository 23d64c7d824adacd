// Replacement for libadb-android's io.github.muntashirakon.adb.AbsAdbConnectionManager. It talks to the adbd stand-in
// (stubs.phone.Adbd) over TCP with a small line protocol standing in for ADB's TLS/SPAKE2 wire protocol:
//   pairing port:  "PAIR <code> <certificate DER, base64>\n"        -> "OKAY\n" or "FAIL\n"
//   connect port:  "CNXN <cert>\n" (the session, held open)          -> "OKAY\n" or "FAIL\n"
//                  "OPEN <cert> <destination>\n"                     -> "OKAY\n" then the stream's raw bytes, or "FAIL\n"
package io.github.muntashirakon.adb;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

public abstract class AbsAdbConnectionManager {
    private int api;
    private long timeoutMs;
    private String host;
    private int port;
    private volatile Socket session;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    public void setApi(int api) { this.api = api; }

    public void setTimeout(long timeout, TimeUnit unit) { timeoutMs = unit.toMillis(timeout); }

    /** True while the session opened by connect is held open by the daemon. */
    public boolean isConnected() {
        Socket s = session;
        return s != null && !s.isClosed();
    }

    /** Pairs with the daemon's pairing port; a wrong code throws, as a failed SPAKE2 exchange does. */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        Socket s = open(host, port, "PAIR " + pairingCode + " " + cert());
        if (s == null) throw new IOException("Pairing failed: wrong pairing code");
        s.close();
        return true;
    }

    /** Opens the session; false when the daemon does not accept this certificate (not paired). */
    public synchronized boolean connect(String host, int port) throws Exception {
        if (isConnected()) return true;
        Socket s = open(host, port, "CNXN " + cert());
        if (s == null) return false;
        this.host = host;
        this.port = port;
        session = s;
        Thread t = new Thread(() -> { // the session ends when the daemon closes it or goes away
            try (s) {
                while (s.getInputStream().read() >= 0) ;
            } catch (IOException ignored) {
            }
        }, "adb-session");
        t.setDaemon(true);
        t.start();
        return true;
    }

    public AdbStream openStream(String destination) throws Exception {
        if (!isConnected()) throw new IOException("Not connected to adbd");
        Socket s = open(host, port, "OPEN " + cert() + " " + destination);
        if (s == null) throw new IOException("Stream open actively rejected by remote peer: " + destination);
        return new AdbStream(s);
    }

    private String cert() throws Exception { return Base64.getEncoder().encodeToString(getCertificate().getEncoded()); }

    /** Connects and sends [hello]; the socket when the answer is OKAY, else null. */
    private Socket open(String host, int port, String hello) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), (int) timeoutMs);
            s.setSoTimeout((int) timeoutMs);
            s.getOutputStream().write((hello + "\n").getBytes(StandardCharsets.UTF_8));
            if (!"OKAY".equals(line(s.getInputStream()))) {
                s.close();
                return null;
            }
            s.setSoTimeout(0);
            return s;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) throw new EOFException("adbd closed the connection");
        return b.toString(StandardCharsets.UTF_8);
    }
}

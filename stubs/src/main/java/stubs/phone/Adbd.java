// Plain stand-in for the phone's adbd (wireless debugging) on 127.0.0.1: a pairing port that takes the six-digit code
// and the app's certificate, and a connect port that accepts paired certificates and runs each "exec:CMD" stream as
// `sh -c CMD` (stdout only, stderr dropped). Wire protocol: see io.github.muntashirakon.adb.AbsAdbConnectionManager.
// "Discovery": writes "127.0.0.1 PORT" to the files adb-tls-pairing and adb-tls-connect in the folder named by the
// system property aac.mdns.dir. Other settings: aac.phone.bin (default ./stubs/phone/bin, put first on PATH),
// aac.phone (env AAC_PHONE, default /tmp/aac-phone), aac.app.classpath (env AAC_APP_CLASSPATH, default java.class.path).
package stubs.phone;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Adbd implements Closeable {
    public final String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
    public final int pairingPort, connectPort;
    private final ServerSocket pairing, connect;
    private final Set<String> paired = ConcurrentHashMap.newKeySet();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final String mdns = System.getProperty("aac.mdns.dir");

    private interface Handler { void handle(Socket s) throws Exception; }

    public static Adbd start() throws IOException { return new Adbd(); }

    private Adbd() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        pairing = new ServerSocket(0, 50, lo);
        connect = new ServerSocket(0, 50, lo);
        pairingPort = pairing.getLocalPort();
        connectPort = connect.getLocalPort();
        serve(pairing, this::pair);
        serve(connect, this::connect);
        if (mdns != null) {
            advertise("adb-tls-pairing", pairingPort);
            advertise("adb-tls-connect", connectPort);
        }
    }

    private void advertise(String type, int port) throws IOException {
        File dir = new File(mdns), tmp = new File(dir, type + ".tmp");
        dir.mkdirs();
        Files.write(tmp.toPath(), ("127.0.0.1 " + port + "\n").getBytes());
        Files.move(tmp.toPath(), new File(dir, type).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void serve(ServerSocket server, Handler handler) {
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    sockets.add(s);
                    daemon(() -> {
                        try {
                            handler.handle(s);
                        } catch (Exception ignored) {
                        } finally {
                            drop(s);
                        }
                    });
                }
            } catch (IOException closed) {
            }
        });
    }

    /** "PAIR code cert": a right code stores the certificate (it must parse as X.509). */
    private void pair(Socket s) throws Exception {
        String[] w = line(s.getInputStream()).split(" ");
        boolean ok = w.length == 3 && w[0].equals("PAIR") && w[1].equals(code);
        if (ok) {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(w[2])));
            paired.add(w[2]);
        }
        reply(s, ok);
    }

    /** "CNXN cert" holds a session open; "OPEN cert exec:CMD" runs CMD. Both only for a paired certificate. */
    private void connect(Socket s) throws Exception {
        String[] w = line(s.getInputStream()).split(" ", 3);
        boolean session = w[0].equals("CNXN") && w.length == 2;
        boolean exec = w[0].equals("OPEN") && w.length == 3 && w[2].startsWith("exec:");
        boolean ok = (session || exec) && paired.contains(w[1]);
        reply(s, ok);
        if (ok && session) while (s.getInputStream().read() >= 0) ;
        if (ok && exec) exec(s, w[2].substring(5));
    }

    private void exec(Socket s, String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD);
        Map<String, String> env = pb.environment();
        String bin = System.getProperty("aac.phone.bin", new File("stubs/phone/bin").getAbsolutePath());
        env.put("PATH", bin + File.pathSeparator + env.getOrDefault("PATH", "/usr/bin:/bin"));
        env.put("AAC_PHONE", System.getProperty("aac.phone", "/tmp/aac-phone"));
        env.put("AAC_APP_CLASSPATH", System.getProperty("aac.app.classpath", System.getProperty("java.class.path")));
        Process p = pb.start();
        daemon(() -> { // stream -> stdin; the stream's EOF closes stdin
            try (OutputStream in = p.getOutputStream()) {
                pump(s.getInputStream(), in);
            } catch (IOException ignored) {
            }
        });
        try {
            pump(p.getInputStream(), s.getOutputStream());
            s.shutdownOutput(); // stdout ended: the stream's reader sees EOF
            p.waitFor();
        } catch (IOException streamGone) {
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        }
    }

    private static void pump(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) >= 0; ) {
            out.write(b, 0, n);
            out.flush();
        }
    }

    private static void reply(Socket s, boolean ok) throws IOException {
        s.getOutputStream().write((ok ? "OKAY\n" : "FAIL\n").getBytes());
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; b.write(c)) if (c < 0) throw new EOFException();
        return b.toString(StandardCharsets.UTF_8);
    }

    private void drop(Socket s) {
        sockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "adbd");
        t.setDaemon(true);
        t.start();
    }

    /** Stops listening, ends every session and stream, and withdraws the discovery files. */
    @Override
    public void close() {
        for (Closeable c : new Closeable[] {pairing, connect}) try { c.close(); } catch (IOException ignored) { }
        for (Socket s : sockets) drop(s);
        if (mdns != null) for (String t : new String[] {"adb-tls-pairing", "adb-tls-connect"}) new File(mdns, t).delete();
    }

    /** Runs until killed: prints the pairing code and the ports. */
    public static void main(String[] args) throws Exception {
        Adbd d = start();
        Runtime.getRuntime().addShutdownHook(new Thread(d::close));
        System.out.println("pairing code: " + d.code + "\npairing port: " + d.pairingPort + "\nconnect port: " + d.connectPort);
        Thread.sleep(Long.MAX_VALUE);
    }
}

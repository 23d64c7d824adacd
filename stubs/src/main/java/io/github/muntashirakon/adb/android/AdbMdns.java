// Replacement for libadb-android's io.github.muntashirakon.adb.android.AdbMdns. Instead of mDNS it polls the file
// <system property aac.mdns.dir>/<service type> ("host port", written by the adbd stand-in stubs.phone.Adbd) and reports
// each new value to the listener. Without the property nothing is discovered.
package io.github.muntashirakon.adb.android;

import android.content.Context;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class AdbMdns {
    public interface OnAdbDaemonDiscoveredListener {
        void onPortChanged(InetAddress hostAddress, int port);
    }

    private final String serviceType;
    private final OnAdbDaemonDiscoveredListener listener;
    private volatile boolean running;

    public AdbMdns(Context context, String serviceType, OnAdbDaemonDiscoveredListener listener) {
        this.serviceType = serviceType;
        this.listener = listener;
    }

    public void start() {
        String dir = System.getProperty("aac.mdns.dir");
        if (dir == null) return;
        running = true;
        Thread t = new Thread(() -> {
            String last = null;
            while (running) {
                try {
                    String now = new String(Files.readAllBytes(Paths.get(dir, serviceType))).trim();
                    if (!now.equals(last)) {
                        String[] hp = now.split(" ");
                        listener.onPortChanged(InetAddress.getByName(hp[0]), Integer.parseInt(hp[1]));
                        last = now;
                    }
                } catch (Exception notAdvertised) {
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "adb-mdns");
        t.setDaemon(true);
        t.start();
    }

    public void stop() { running = false; }
}

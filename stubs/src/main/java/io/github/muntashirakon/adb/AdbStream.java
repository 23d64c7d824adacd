// Replacement for libadb-android's io.github.muntashirakon.adb.AdbStream: one stream to the adbd stand-in, a raw
// two-way byte pipe over its own socket. Closing the output stream half-closes it (the remote side sees EOF).
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AdbStream implements Closeable {
    private final Socket socket;

    AdbStream(Socket socket) { this.socket = socket; }

    public InputStream openInputStream() throws IOException { return socket.getInputStream(); }

    public OutputStream openOutputStream() throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }

            @Override public void close() throws IOException {
                if (!socket.isClosed() && !socket.isOutputShutdown()) socket.shutdownOutput();
            }
        };
    }

    @Override public void close() throws IOException { socket.close(); }
}

/*
 * Accepts one TCP connection on the loopback interface and collects every byte the SDK writes into
 * a shared buffer, so tests can assert on exact byte sequences. The constructor starts a daemon
 * thread running serve, which appends each read to received and wakes any waiter; take and drain
 * remove bytes from the front of that buffer while holding its monitor. send writes replies once
 * serve has published the accepted socket in peer, and answer runs take then send on a pool thread
 * so a test can block inside an SDK query while the reply is produced. close shuts both sockets,
 * which ends serve's loop.
 */
package com.renvirel.printerSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

/** The printer side of a test: a server socket on 127.0.0.1 that gathers what the SDK sends. */
final class LoopbackPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Socket peer;

    LoopbackPrinter() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back; the listener is bound
        // to loopback only with a backlog of one.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread reader = new Thread(this::serve, "test-printer");
        reader.setDaemon(true);
        reader.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            // peer is volatile, so send and close on the test thread see the socket published
            // here.
            peer = socket;
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop ends when read returns -1 as the SDK closes its end; notifyAll wakes any
            // take waiting for more bytes.
            while ((n = in.read(buf)) > 0) {
                synchronized (received) {
                    received.write(buf, 0, n);
                    received.notifyAll();
                }
            }
        } catch (IOException ignored) {
            // the link or the test closed the socket
        }
    }

    /** Waits for n received bytes and removes them. */
    byte[] take(int n) {
        // The deadline is absolute, so each wakeup that still finds too few bytes waits only for
        // the time that is left.
        long deadline = System.currentTimeMillis() + 5000;
        synchronized (received) {
            while (received.size() < n) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("printer got " + received.size() + " of " + n + " bytes");
                }
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Bytes past n stay for the next call: with 6 bytes received, take(4) returns the
            // first 4 and leaves 2 in the buffer.
            byte[] all = received.toByteArray();
            received.reset();
            received.write(all, n, all.length - n);
            return Arrays.copyOf(all, n);
        }
    }

    /** Everything received within a short quiet time, removed. */
    byte[] drain() throws InterruptedException {
        // The fixed pause lets bytes still in flight arrive before the buffer is emptied; anything
        // arriving later than 200 ms is not included.
        Thread.sleep(200);
        synchronized (received) {
            byte[] all = received.toByteArray();
            received.reset();
            return all;
        }
    }

    void send(byte... reply) throws IOException {
        long deadline = System.currentTimeMillis() + 5000;
        while (peer == null && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        peer.getOutputStream().write(reply);
        peer.getOutputStream().flush();
    }

    /** Answers with reply once n bytes have arrived; the future gives those n bytes. */
    CompletableFuture<byte[]> answer(int n, byte... reply) {
        return CompletableFuture.supplyAsync(() -> {
            byte[] request = take(n);
            try {
                send(reply);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return request;
        });
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (peer != null) {
            peer.close();
        }
    }
}

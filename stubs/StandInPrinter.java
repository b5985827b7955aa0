/*
 * A stand-in for a receipt printer (a device, not rebuilt here), for trying the SDK on one machine.
 * It listens on 127.0.0.1 at the given port, takes one connection after another, appends every
 * byte it receives to the given file, and answers the two status requests the SDK sends,
 * DLE EOT n (10 04 n) and GS r n (1D 72 n), with one status byte each built from its own state:
 * online, with paper present unless started with --paper-out.
 *
 * Start: java stubs/StandInPrinter.java PORT FILE [--paper-out]
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandInPrinter {
    private final boolean paperOut;

    StandInPrinter(boolean paperOut) {
        this.paperOut = paperOut;
    }

    /** DLE EOT n: the fixed bits 1 and 4 are set; paper out takes the printer offline. */
    byte realTimeStatus(int n) {
        int status = 0x12;
        if (paperOut) {
            switch (n) {
                case 1: status |= 0x08; break; // offline
                case 2: status |= 0x20; break; // stopped by paper end
                case 4: status |= 0x60; break; // paper end sensor
                default: break;
            }
        }
        return (byte) status;
    }

    /** GS r n: n 1 (or '1') is the paper sensor, bits 2 and 3 for paper end; the drawer stays closed. */
    byte transmitStatus(int n) {
        boolean paperSensor = n == 1 || n == '1';
        return (byte) (paperSensor && paperOut ? 0x0C : 0x00);
    }

    void serve(Socket socket, String file) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream reply = socket.getOutputStream();
        try (FileOutputStream log = new FileOutputStream(file, true)) {
            byte[] buf = new byte[4096];
            int prev2 = -1, prev1 = -1;
            int n;
            while ((n = in.read(buf)) > 0) {
                log.write(buf, 0, n);
                log.flush();
                for (int i = 0; i < n; i++) {
                    int b = buf[i] & 0xFF;
                    if (prev2 == 0x10 && prev1 == 0x04) {
                        reply.write(realTimeStatus(b));
                    } else if (prev2 == 0x1D && prev1 == 0x72) {
                        reply.write(transmitStatus(b));
                    }
                    prev2 = prev1;
                    prev1 = b;
                }
                reply.flush();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/StandInPrinter.java PORT FILE [--paper-out]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        StandInPrinter printer = new StandInPrinter(args.length > 2 && args[2].equals("--paper-out"));
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("stand-in printer on 127.0.0.1:" + port + ", writing to " + args[1]);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connection from " + socket.getRemoteSocketAddress());
                    printer.serve(socket, args[1]);
                } catch (IOException e) {
                    System.out.println("connection ended: " + e.getMessage());
                }
            }
        }
    }
}

/*
 * Exercises the SDK's TCP printer link against LoopbackPrinter: raw write, read and clearInput,
 * the argument checks of connect, the asynchronous connect callback, and the control and status
 * helpers on CommunicationManager. Each test starts from the link the base class opened. The
 * status tests arm the printer with answer before calling the blocking query, so the reply goes
 * out only after the request bytes have arrived, and the returned future then lets the test check
 * the exact request.
 */
package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvirel.printerSDK.communication.PrinterConnection;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Network link, async connect, and link control and status. */
public class NetworkLinkTest extends LinkTestBase {

    /**
     * Binds a free loopback port and closes it at once, yielding a port number with nothing
     * listening, so a connect to it is refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void networkLinkWritesReadsClearsAndDisconnects() throws Exception {
        assertTrue(link.isConnected());
        assertTrue(link.write(new byte[]{0x1B, 0x40, 'h', 'i'}));
        assertArrayEquals(new byte[]{0x1B, 0x40, 'h', 'i'}, printer.take(4));

        printer.send((byte) 0x12, (byte) 0x34);
        assertArrayEquals(new byte[]{0x12, 0x34}, link.read(2000));
        // A read with nothing pending returns null once its timeout expires, not an empty array.
        assertNull("nothing more arrived", link.read(100));

        printer.send((byte) 0x55);
        // The pause lets the byte reach the SDK's side before clearInput, so the null read that
        // follows shows the byte was discarded rather than merely late.
        Thread.sleep(300);
        link.clearInput();
        assertNull(link.read(200));

        // After disconnect the same handle still answers calls, but writes report false and reads
        // return null.
        comm.disconnectPrinter(link);
        assertFalse(link.isConnected());
        assertFalse(link.write(new byte[]{1}));
        assertNull(link.read(100));
    }

    @Test
    public void connectRefusesBadInputAndReportsRefusedPort() throws Exception {
        // Blank and null hosts and the ports 0 and 70000 give null without a handle.
        assertNull(comm.connectNetworkPrinter("  ", 9100));
        assertNull(comm.connectNetworkPrinter(null, 9100));
        assertNull(comm.connectNetworkPrinter("127.0.0.1", 0));
        assertNull(comm.connectNetworkPrinter("127.0.0.1", 70000));

        // A well-formed address whose connect is refused still yields a handle, which reports not
        // connected and refuses writes.
        PrinterConnection refused = comm.connectNetworkPrinter("127.0.0.1", closedPort());
        assertNotNull(refused);
        assertFalse(refused.isConnected());
        assertFalse(refused.write(new byte[]{1}));
    }

    /**
     * Records whichever callback fires; the latch lets the test thread wait for a callback that
     * may run on another thread.
     */
    private static final class Outcome implements CommunicationManager.NetworkConnectionCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<PrinterConnection> connection = new AtomicReference<>();
        final AtomicReference<String> error = new AtomicReference<>();

        @Override
        public void onConnectionSuccess(PrinterConnection c) {
            connection.set(c);
            done.countDown();
        }

        @Override
        public void onConnectionFailed(String message) {
            error.set(message);
            done.countDown();
        }

        Outcome await() throws InterruptedException {
            // Fails the test if neither callback arrives within ten seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void asyncConnectReportsSuccessAndFailures() throws Exception {
        try (LoopbackPrinter second = new LoopbackPrinter()) {
            Outcome ok = new Outcome();
            comm.connectNetworkPrinterAsync("127.0.0.1", second.port(), ok);
            PrinterConnection live = ok.await().connection.get();
            assertNull(ok.error.get());
            assertTrue(live.isConnected());
            assertTrue(live.write(new byte[]{0x0A}));
            assertArrayEquals(new byte[]{0x0A}, second.take(1));
            live.disconnect();
        }

        Outcome blank = new Outcome();
        comm.connectNetworkPrinterAsync("", 9100, blank);
        // A blank host is reported synchronously: the latch is already released when
        // connectNetworkPrinterAsync returns, with no await.
        assertEquals(0, blank.done.getCount());
        assertNotNull(blank.error.get());

        Outcome badPort = new Outcome();
        comm.connectNetworkPrinterAsync("127.0.0.1", 65536, badPort);
        // Port 65536 is one past the largest TCP port; this case is awaited, so its failure may be
        // reported from another thread.
        assertNotNull(badPort.await().error.get());

        Outcome refused = new Outcome();
        comm.connectNetworkPrinterAsync("127.0.0.1", closedPort(), refused);
        assertNull(refused.await().connection.get());
        assertNotNull(refused.error.get());
    }

    @Test
    public void clearAndCancelSendCan() throws Exception {
        assertTrue(comm.clearPrinterBuffer(link));
        assertTrue(comm.cancelPrint(link));
        // The two calls each send the same single byte, so the printer sees two in a row.
        assertArrayEquals(new byte[]{0x18, 0x18}, printer.take(2));
    }

    @Test
    public void realTimeStatusClearsStaleInputKeepsTypeInRangeAndReturnsReply() throws Exception {
        // A stale byte is put in the SDK's input first; the query must discard it, or it would
        // return 0xAA instead of the reply.
        printer.send((byte) 0xAA);
        Thread.sleep(300);
        CompletableFuture<byte[]> request = printer.answer(3, (byte) 0x12);
        // The type goes out as the third request byte and is kept in range: 9 is sent as 4, and 0
        // as 1 below.
        assertArrayEquals(new byte[]{0x12}, comm.queryRTStatus(link, 9, 3000));
        assertArrayEquals(new byte[]{0x10, 0x04, 0x04}, request.get());

        request = printer.answer(3, (byte) 0x16);
        assertArrayEquals(new byte[]{0x16}, comm.queryRTStatus(link, 0, 3000));
        assertArrayEquals(new byte[]{0x10, 0x04, 0x01}, request.get());

        // With no reply the query returns null after its 300 ms timeout, yet the request was still
        // sent, as take confirms.
        assertNull("no reply in time", comm.queryRTStatus(link, 2, 300));
        assertArrayEquals(new byte[]{0x10, 0x04, 0x02}, printer.take(3));
    }

    @Test
    public void transmitStatusSendsGsRAndReturnsReply() throws Exception {
        CompletableFuture<byte[]> request = printer.answer(3, (byte) 0x00);
        assertArrayEquals(new byte[]{0x00}, comm.queryTransmitStatus(link, 1, 3000));
        // The transmit-status request is 1D 72 followed by the type argument, here 1.
        assertArrayEquals(new byte[]{0x1D, 0x72, 0x01}, request.get());
    }

    @Test
    public void controlCallsOnNullOrClosedLinkFail() {
        comm.disconnectPrinter(link);
        // Both a null handle and a disconnected one must fail without throwing.
        for (PrinterConnection handle : new PrinterConnection[]{null, link}) {
            assertFalse(comm.clearPrinterBuffer(handle));
            assertFalse(comm.cancelPrint(handle));
            assertNull(comm.queryRTStatus(handle, 1, 100));
            assertNull(comm.queryTransmitStatus(handle, 1, 100));
        }
        // Disconnecting null must not throw either.
        comm.disconnectPrinter(null);
    }
}

package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renvirel.printerSDK.communication.PrinterConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

/** A real network link from CommunicationManager to a LoopbackPrinter, for the printing jobs. */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkTestBase {
    protected CommunicationManager comm;
    protected LoopbackPrinter printer;
    protected PrinterConnection link;

    @Before
    public void connect() throws Exception {
        comm = CommunicationManager.getInstance(RuntimeEnvironment.getApplication());
        printer = new LoopbackPrinter();
        link = comm.connectNetworkPrinter("127.0.0.1", printer.port());
    }

    @After
    public void close() throws Exception {
        comm.disconnectPrinter(link);
        printer.close();
    }

    /**
     * CommunicationManager keeps the first Context it is given for the whole process; tests that
     * need a fresh Application or an Activity start over with this.
     */
    static void forgetCommunicationManager() throws ReflectiveOperationException {
        Field instance = CommunicationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Joins byte arrays, ints (one byte each) and strings (UTF-8). */
    protected static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else if (part instanceof Integer) {
                out.write((Integer) part);
            } else {
                out.writeBytes(((String) part).getBytes(Charset.forName("UTF-8")));
            }
        }
        return out.toByteArray();
    }

    /** The printer receives exactly these bytes next. */
    protected void expect(Object... parts) {
        byte[] expected = bytes(parts);
        assertArrayEquals(expected, printer.take(expected.length));
    }

    protected void expectNothingMore() throws InterruptedException {
        assertEquals(0, printer.drain().length);
    }
}

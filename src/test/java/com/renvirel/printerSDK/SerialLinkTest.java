/*
 * Runs the SDK's serial link against a real pseudo-terminal pair: setUp starts socat with one end
 * for the SDK and a raw end playing the printer, then waits for both links to appear. The tests
 * check that connectSerialPrinter applies the requested baud rate and carries text out and a reply
 * back, that blank or missing paths give null, and that the device listing and availability check
 * follow the file system. socat and stty must be installed; tearDown stops socat and removes the
 * links and the temporary directory.
 */
package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.communication.serial.SerialPrinterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Serial link over a pseudo-terminal pair made by socat. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {
    /**
     * Fixed candidate paths; the listing test recomputes which of them exist and are readable and
     * writable on this machine.
     */
    private static final String[] LISTED = {"/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3",
            "/dev/ttyUSB0", "/dev/ttyUSB1", "/dev/ttyACM0", "/dev/ttyACM1"};

    private CommunicationManager manager;
    private File dir;
    private Process socat;

    @Before
    public void setUp() throws Exception {
        manager = CommunicationManager.getInstance(RuntimeEnvironment.getApplication());
        dir = Files.createTempDirectory("tty").toFile();
        // The SDK's end keeps a terminal's defaults (echo, line editing, newline mapping) for the
        // SDK to set.
        socat = new ProcessBuilder("socat", "pty,link=" + dir + "/sdk", "pty,raw,echo=0,link=" + dir + "/printer")
                .redirectErrorStream(true).start();
        // socat creates the links asynchronously, so setUp polls for up to five seconds before any
        // test opens them.
        long deadline = System.currentTimeMillis() + 5000;
        while (!(new File(dir, "sdk").exists() && new File(dir, "printer").exists())) {
            assertTrue("socat made the pseudo-terminals", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        socat.destroy();
        // The links are deleted before the directory, since File.delete removes only an empty
        // directory.
        new File(dir, "sdk").delete();
        new File(dir, "printer").delete();
        dir.delete();
    }

    @Test
    public void serialLinkCarriesBytesBothWays() throws Exception {
        PrinterConnection link = manager.connectSerialPrinter(dir + "/sdk", 19200);
        assertTrue(link.isConnected());
        // stty reads the line speed back from the SDK's end, showing the baud argument was applied
        // to the terminal.
        Process speed = new ProcessBuilder("stty", "-F", dir + "/sdk", "speed").start();
        assertEquals("19200", new String(speed.getInputStream().readAllBytes()).trim());
        try (FileInputStream printerIn = new FileInputStream(dir + "/printer");
             FileOutputStream printerOut = new FileOutputStream(dir + "/printer")) {
            assertTrue(PosPrinterManager.printText(link, "serial"));
            // printText appends a line feed, so "serial" arrives as 7 bytes; the loop gathers them
            // across partial reads.
            byte[] got = new byte[7];
            int n = 0;
            while (n < got.length) {
                n += printerIn.read(got, n, got.length - n);
            }
            assertArrayEquals("serial\n".getBytes(), got);

            // A byte written at the printer end must come back through link.read within its
            // 3-second timeout.
            printerOut.write(new byte[]{0x12});
            printerOut.flush();
            assertArrayEquals(new byte[]{0x12}, link.read(3000));
        }
        manager.disconnectPrinter(link);
        assertFalse(link.isConnected());
    }

    @Test
    public void blankOrMissingPathGivesNull() {
        assertNull(manager.connectSerialPrinter("  ", 9600));
        // A path inside the temporary directory that was never created stands for a missing
        // device.
        assertNull(manager.connectSerialPrinter(dir + "/none", 9600));
    }

    @Test
    public void deviceListKeepsOnlyPresentReadableWritableNodes() {
        List<String> expected = new ArrayList<>();
        for (String path : LISTED) {
            File node = new File(path);
            if (node.exists() && node.canRead() && node.canWrite()) {
                expected.add(path);
            }
        }
        assertEquals(expected, manager.getSerialDevices());
        SerialPrinterManager serial = new SerialPrinterManager();
        // Availability is checked for the socat link, which exists, and for a path that does not.
        assertTrue(serial.isSerialDeviceAvailable(dir + "/sdk"));
        assertFalse(serial.isSerialDeviceAvailable(dir + "/none"));
    }

    @Test
    public void permissionChangeFailsWhenItCannotBeDone() {
        // Changing permissions on a path that does not exist reports false.
        assertFalse(new SerialPrinterManager().setSerialDevicePermission(dir + "/none"));
    }
}

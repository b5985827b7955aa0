/*
 * Tests the SDK's USB side against Robolectric's USB manager, with a shadow connection standing in
 * for the printer at the other end of the bulk endpoints. Each test first registers fake devices
 * with shadowOf(usb).addOrUpdateUsbDevice, whose flag says whether the app already holds
 * permission. It then drives either CommunicationManager, to list, connect to, write to, read from
 * and ask permission for printers, or UsbDeviceManager, to list supported devices and report
 * attach, detach and permission events. The shadow's static queue, list and stream are shared by
 * every test, so setUp clears them and drops the CommunicationManager before each test.
 */
package com.renvirel.printerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.communication.usb.UsbDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** USB printers and the USB device watch, on Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTest.PrinterUsbConnection.class)
public class UsbTest {

    /**
     * Robolectric's connection shadow sends every bulk transfer out; this one plays the printer
     * behind both endpoints: it keeps what reaches an OUT endpoint and answers IN transfers.
     */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Replies waiting for the next IN transfer; tests add to it before calling read.
         */
        static final LinkedBlockingQueue<byte[]> fromPrinter = new LinkedBlockingQueue<>();
        /**
         * One "address:length" entry per OUT transfer, in order. The address is printed in
         * decimal, so endpoint 0x02 shows as "2".
         */
        static final List<String> outTransfers = new ArrayList<>();
        /**
         * Every byte written to any OUT endpoint, joined, so a chunked write can be compared with
         * the whole job.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // An IN transfer waits up to the caller's timeout for a queued reply and returns -1
            // when none arrives, as a failed transfer would.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                try {
                    byte[] data = fromPrinter.poll(timeout, TimeUnit.MILLISECONDS);
                    if (data == null) {
                        return -1;
                    }
                    // The queued reply is copied whole, so it has to fit between offset and the
                    // end of the caller's buffer.
                    System.arraycopy(data, 0, buffer, offset, data.length);
                    return data.length;
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            outTransfers.add(endpoint.getAddress() + ":" + length);
            received.write(buffer, offset, length);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset delegates with offset 0, so either call form is
            // logged and answered the same way.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    private Context app;
    private UsbManager usb;

    @Before
    public void setUp() throws Exception {
        // The static state outlives each test, so it is reset here; forgetting the manager makes
        // the next getInstance call work from the context passed to it.
        LinkTestBase.forgetCommunicationManager();
        PrinterUsbConnection.fromPrinter.clear();
        PrinterUsbConnection.outTransfers.clear();
        PrinterUsbConnection.received.reset();
        app = RuntimeEnvironment.getApplication();
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    /**
     * One interface of the given class with a bulk OUT endpoint and a bulk IN endpoint, 512 bytes
     * each. Bit 0x80 of an address marks IN, so 0x81 pairs with OUT 0x01.
     */
    private static UsbInterface bulkInterface(int id, int interfaceClass, int outAddress, int inAddress) {
        UsbInterface itf = new UsbInterface(id, 0, "if" + id, interfaceClass, 0, 0);
        itf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(outAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(inAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        return itf;
    }

    private static UsbDevice device(String name, int vid, int pid, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{config}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /**
     * A device with a single printer-class interface on endpoints 0x01 and 0x81.
     */
    private static UsbDevice printerClass(String name, int vid, int pid) {
        return device(name, vid, pid, bulkInterface(0, UsbConstants.USB_CLASS_PRINTER, 0x01, 0x81));
    }

    private static List<String> names(List<UsbDevice> devices) {
        List<String> names = new ArrayList<>();
        for (UsbDevice d : devices) {
            names.add(d.getDeviceName());
        }
        // The manager's order is not under test, so names are sorted into natural order before
        // they are compared.
        names.sort(null);
        return names;
    }

    /**
     * Permission is false for all three devices, so the listing must not depend on it. The
     * printer-class and vendor-specific devices are kept, and the HID device is dropped.
     */
    @Test
    public void usbPrintersArePrinterOrVendorClassDevices() {
        shadowOf(usb).addOrUpdateUsbDevice(printerClass("/dev/bus/usb/001/002", 1, 1), false);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 2, 2,
                bulkInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0x01, 0x81)), false);
        shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 3, 3,
                bulkInterface(0, UsbConstants.USB_CLASS_HID, 0x01, 0x81)), false);
        List<UsbDevice> printers = CommunicationManager.getInstance(app).getUsbPrinters();
        assertEquals(List.of("/dev/bus/usb/001/002", "/dev/bus/usb/001/003"), names(printers));
    }

    @Test
    public void usbLinkChoosesPrinterEndpointsChunksWritesAndReads() throws Exception {
        // The HID interface comes first, so the link has to search the interfaces and pick the
        // printer-class one (OUT 0x02, IN 0x82) rather than take interface 0.
        UsbDevice dev = device("/dev/bus/usb/001/005", 4, 4,
                bulkInterface(0, UsbConstants.USB_CLASS_HID, 0x03, 0x83),
                bulkInterface(1, UsbConstants.USB_CLASS_PRINTER, 0x02, 0x82));
        shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        CommunicationManager comm = CommunicationManager.getInstance(app);
        assertTrue(comm.hasUsbPermission(dev));
        PrinterConnection link = comm.connectUsbPrinter(dev);
        assertNotNull(link);

        byte[] job = new byte[40000];
        for (int i = 0; i < job.length; i++) {
            // The cast wraps i into a repeating byte pattern, so a dropped, doubled or reordered
            // chunk changes the compared array.
            job[i] = (byte) i;
        }
        assertTrue(link.write(job));
        assertArrayEquals(job, PrinterUsbConnection.received.toByteArray());
        // 40000 bytes go out in chunks of at most 16384: 16384 + 16384 = 32768, and 40000 - 32768
        // leaves 7232. All three go to endpoint 2.
        assertEquals(List.of("2:16384", "2:16384", "2:7232"), PrinterUsbConnection.outTransfers);

        PrinterUsbConnection.fromPrinter.add(new byte[]{0x12, 0x00});
        assertArrayEquals(new byte[]{0x12, 0x00}, link.read(3000));
        comm.disconnectPrinter(link);
        assertFalse(link.isConnected());
    }

    @Test
    public void permissionIsAskedOnlyFromAnActivityAndAwaited() throws Exception {
        UsbDevice dev = printerClass("/dev/bus/usb/001/006", 5, 5);
        shadowOf(usb).addOrUpdateUsbDevice(dev, false);
        CommunicationManager comm = CommunicationManager.getInstance(app);
        assertFalse(comm.hasUsbPermission(dev));
        // Without permission, and for a null device, connecting yields null rather than an open
        // link.
        assertNull(comm.connectUsbPrinter(dev));
        assertNull(comm.connectUsbPrinter(null));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is dropped again so the next instance is built from the Activity, the only
        // context the request is expected to ask from.
        LinkTestBase.forgetCommunicationManager();
        CommunicationManager fromActivity = CommunicationManager.getInstance(activity);
        // The request blocks until it is answered, so it runs on its own thread while this thread
        // sends the answer and idles the main looper.
        FutureTask<Boolean> request = new FutureTask<>(() -> fromActivity.requestUsbPermission(dev));
        new Thread(request).start();
        // The poll sees the grant only after the SDK's receiver has ended the request.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The grant is recorded in the shadow manager only when the permission broadcast
                // arrives, just as the system would record it.
                shadowOf(usb).addOrUpdateUsbDevice(dev, true);
            }
        }, new IntentFilter("com.renvirel.printerSDK.USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
        // The pause gives the worker time to create its PendingIntent; otherwise the
        // FLAG_NO_CREATE lookup in systemAnswers finds nothing and fails.
        Thread.sleep(300);
        systemAnswers(dev, true);
        // The timeout makes a request that never returns fail the test instead of hanging it.
        assertTrue(request.get(6, TimeUnit.SECONDS));
        assertTrue(fromActivity.hasUsbPermission(dev));
    }

    @Test
    public void fromTheMainThreadPermissionIsAskedWithoutWaiting() throws Exception {
        UsbDevice dev = printerClass("/dev/bus/usb/001/007", 6, 6);
        shadowOf(usb).addOrUpdateUsbDevice(dev, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationManager comm = CommunicationManager.getInstance(activity);
        long start = System.currentTimeMillis();
        // Here the request is made on the test's own thread, which is the main looper thread, and
        // it must return false at once rather than block.
        assertFalse(comm.requestUsbPermission(dev));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    /** Sends the permission result the way the system does: through the app's PendingIntent. */
    private void systemAnswers(UsbDevice device, boolean granted) throws Exception {
        // FLAG_NO_CREATE only looks up an existing PendingIntent matching this action and package,
        // returning null if the SDK created none.
        PendingIntent pending = PendingIntent.getBroadcast(app, 0,
                new Intent("com.renvirel.printerSDK.USB_PERMISSION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull("an explicit, mutable permission PendingIntent", pending);
        // The extras travel as a fill-in intent. Android applies a fill-in intent only to a
        // mutable PendingIntent, so these extras reach the SDK only through a mutable one.
        pending.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Running the main looper delivers the broadcast to every receiver before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records each callback as "event deviceName" in arrival order, so one list check covers both
     * order and filtering.
     */
    private static final class Heard implements UsbDeviceManager.UsbDeviceListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onUsbPermissionGranted(UsbDevice device) {
            events.add("granted " + device.getDeviceName());
        }

        @Override
        public void onUsbPermissionDenied(UsbDevice device) {
            events.add("denied " + device.getDeviceName());
        }

        @Override
        public void onUsbDeviceAttached(UsbDevice device) {
            events.add("attached " + device.getDeviceName());
        }

        @Override
        public void onUsbDeviceDetached(UsbDevice device) {
            events.add("detached " + device.getDeviceName());
        }
    }

    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper makes delivery happen before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceWatchListsSupportedIdsAndTellsListeners() throws Exception {
        UsbDevice listed = printerClass("/dev/bus/usb/002/001", 0x0fe6, 0x811e);
        UsbDevice alsoListed = printerClass("/dev/bus/usb/002/002", 0x4b43, 0x3538);
        // This device is printer-class like the others, but its IDs are not among those the watch
        // supports, so it must be left out of the list and its events ignored.
        UsbDevice unlisted = printerClass("/dev/bus/usb/002/003", 0x1234, 0x5678);
        shadowOf(usb).addOrUpdateUsbDevice(listed, true);
        shadowOf(usb).addOrUpdateUsbDevice(alsoListed, true);
        shadowOf(usb).addOrUpdateUsbDevice(unlisted, true);

        UsbDeviceManager watch = new UsbDeviceManager(app);
        assertEquals(List.of("/dev/bus/usb/002/001", "/dev/bus/usb/002/002"), names(watch.getConnectedDevices()));

        Heard heard = new Heard();
        watch.addListener(heard);
        // Attach and detach of the unlisted device bring no callback. The listed device gives one
        // attach and one detach, and the two permission answers for alsoListed give granted, then
        // denied.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, unlisted);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, listed);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, unlisted);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, listed);
        systemAnswers(alsoListed, true);
        systemAnswers(alsoListed, false);
        assertEquals(List.of("attached /dev/bus/usb/002/001", "detached /dev/bus/usb/002/001",
                "granted /dev/bus/usb/002/002", "denied /dev/bus/usb/002/002"), heard.events);

        // After release the watch no longer reports events, so a further attach leaves the count
        // at four.
        watch.release();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, listed);
        assertEquals(4, heard.events.size());
    }
}

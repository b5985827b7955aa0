/*
 * Opens an already-permitted USB device, claims one interface that has a bulk OUT endpoint, and
 * sends data to it in chunks. Incoming bytes are collected by a background thread into an
 * RxByteBuffer, and read() only polls that buffer rather than the endpoint. connect() requires
 * permission granted beforehand and closes any earlier link before opening a new one. Interface
 * choice prefers printer-class or vendor-specific interfaces and falls back to interface 0.
 * disconnect() stops the thread, releases the interface, closes the link and empties the buffer.
 */
package com.renvirel.printerSDK.communication.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.communication.RxByteBuffer;

public class UsbPrinterConnection implements PrinterConnection {
    private static final String TAG = "UsbPrinterConnection";
    /**
     * Caps each write chunk and is the default wait for read().
     */
    private static final int TIMEOUT = 5000; // 超时时间，单位毫秒

    private Context context;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointOut;
    private UsbEndpoint endpointIn;
    private UsbInterface usbInterface;
    // USB RX
    private Thread listenThread;
    /**
     * Volatile because the caller's thread clears it in stopListening while the USB-RX thread
     * reads it each pass.
     */
    private volatile boolean listening = false;
    /**
     * Filled by the USB-RX thread and drained by read(). It is cleared on connect, disconnect,
     * stopListening and clearInput, so stale bytes never survive a reconnect.
     */
    private final RxByteBuffer rxBuffer = new RxByteBuffer();

    public UsbPrinterConnection(Context context, UsbDevice device) {
        this.context = context;
        this.usbDevice = device;
    }

    @Override
    public boolean connect() {
        try {
            if (usbDevice == null) {
                Log.e(TAG, "USB设备为空");
                return false;
            }

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                Log.e(TAG, "UsbManager 为空");
                return false;
            }

            // These early checks come before disconnect(), so failing them leaves any earlier link
            // untouched.
            if (!usbManager.hasPermission(usbDevice)) {
                Log.e(TAG, "未获得USB权限，请先请求权限后再连接");
                return false;
            }

            // A link that is still open is closed first, with its listener thread.
            disconnect();

            // 打开设备
            connection = usbManager.openDevice(usbDevice);
            if (connection == null) {
                Log.e(TAG, "无法打开USB设备");
                return false;
            }

            // 优先选择打印机类（7）或厂商自定义类（255）中带 Bulk OUT 的接口，其次尝试第一个接口
            usbInterface = null;
            UsbEndpoint foundOut = null;
            UsbEndpoint foundIn = null;

            // 先尝试找打印机类或厂商自定义类
            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface candidate = usbDevice.getInterface(i);
                int cls = candidate.getInterfaceClass();
                boolean classMatch = (cls == UsbConstants.USB_CLASS_PRINTER) || (cls == UsbConstants.USB_CLASS_VENDOR_SPEC);
                if (!classMatch) continue;
                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int e = 0; e < candidate.getEndpointCount(); e++) {
                    UsbEndpoint ep = candidate.getEndpoint(e);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        // Only the first bulk endpoint in each direction is kept. Interrupt and
                        // control endpoints are skipped.
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT && out == null) out = ep;
                        else if (ep.getDirection() == UsbConstants.USB_DIR_IN && in == null) in = ep;
                    }
                }
                if (out != null) {
                    usbInterface = candidate;
                    foundOut = out;
                    foundIn = in;
                    break;
                }
            }

            // 否则检查第一个接口是否包含 Bulk OUT
            if (usbInterface == null && usbDevice.getInterfaceCount() > 0) {
                UsbInterface candidate = usbDevice.getInterface(0);
                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int e = 0; e < candidate.getEndpointCount(); e++) {
                    UsbEndpoint ep = candidate.getEndpoint(e);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT && out == null) out = ep;
                        else if (ep.getDirection() == UsbConstants.USB_DIR_IN && in == null) in = ep;
                    }
                }
                if (out != null) {
                    usbInterface = candidate;
                    foundOut = out;
                    foundIn = in; // 可能为 null
                }
            }

            // disconnect() here closes the device opened just above, so a failed connect holds
            // nothing open.
            if (usbInterface == null) {
                Log.e(TAG, "未找到合适的USB接口（需要Bulk OUT端点）");
                disconnect();
                return false;
            }

            // 声明接口
            if (!connection.claimInterface(usbInterface, true)) {
                Log.e(TAG, "无法声明USB接口");
                disconnect();
                return false;
            }

            endpointOut = foundOut;
            endpointIn = foundIn;

            if (endpointOut == null) {
                Log.e(TAG, "未找到OUT端点");
                return false;
            }

            Log.i(TAG, "USB设备连接成功");
            // 连接成功清空缓冲并启动监听
            rxBuffer.clear();
            startListening();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "USB连接失败: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        try {
            // 停止监听
            stopListening();
            // With no open link, this only stops the thread and clears the buffer, and still
            // returns true.
            if (connection != null) {
                if (usbInterface != null) {
                    connection.releaseInterface(usbInterface);
                }
                connection.close();
                connection = null;
                usbInterface = null;
                endpointOut = null;
                endpointIn = null;
                Log.i(TAG, "USB设备已断开连接");
            }
            rxBuffer.clear();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "USB断开连接失败: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Reflects only local state and does not probe the device. An unplugged device still
        // counts as connected until disconnect().
        return connection != null && endpointOut != null;
    }

    @Override
    public boolean write(byte[] data) {
        if (!isConnected()) {
            Log.e(TAG, "USB设备未连接");
            return false;
        }
        
        try {
            // 数据分包处理：如果数据太大，分包发送
            int maxPacketSize = 16384; // USB批量传输最大包大小
            int offset = 0;
            int totalLength = data.length;
            int totalWritten = 0;
            
            while (offset < totalLength) {
                int chunkSize = Math.min(maxPacketSize, totalLength - offset);
                // 直接调用 bulkTransfer 的 6 参数重载，传入偏移与长度，避免额外拷贝
                int bytesWritten = connection.bulkTransfer(endpointOut, data, offset, chunkSize, TIMEOUT);
                
                // bulkTransfer returns a negative value on error or timeout, which ends the loop
                // so the method reports false.
                if (bytesWritten <= 0) {
                    Log.e(TAG, "分包写入失败: offset=" + offset + ", len=" + chunkSize);
                    break;
                }
                
                // A short transfer advances only by the bytes actually sent, so the next pass
                // resends the rest.
                offset += bytesWritten;
                totalWritten += bytesWritten;
            }
            
            if (totalWritten == totalLength) {
                Log.d(TAG, "数据分包写入成功: " + totalWritten + " 字节");
                return true;
            } else {
                Log.e(TAG, "数据分包写入不完整: " + totalWritten + "/" + totalLength + " 字节");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "USB分包写入数据失败: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public byte[] read() {
        return read(TIMEOUT);
    }

    @Override
    public byte[] read(int timeout) {
        // Without an IN endpoint no listener thread runs, so there is nothing to poll and null is
        // returned at once.
        if (!isConnected() || endpointIn == null) {
            Log.e(TAG, "USB设备未连接或没有IN端点");
            return null;
        }
        byte[] data = rxBuffer.poll(timeout);
        // An empty array is treated the same as no data.
        if (data != null && data.length > 0) {
            Log.d(TAG, "数据读取成功: " + data.length + " 字节");
            return data;
        }
        Log.d(TAG, "USB读取超时或无数据");
        return null;
    }

    @Override
    public void clearInput() {
        rxBuffer.clear();
    }

    private void startListening() {
        // Won't start a second thread while one is alive. Without an IN endpoint nothing is
        // started, and read() returns null from then on.
        if (listenThread != null && listenThread.isAlive()) return;
        if (endpointIn == null) {
            Log.w(TAG, "无 IN 端点，跳过 USB 监听");
            return;
        }
        listening = true;
        listenThread = new Thread(() -> {
            // buf is reused on every pass, so the bytes handed to offer are overwritten by the
            // next transfer unless offer keeps its own copy.
            byte[] buf = new byte[1024];
            while (listening && isConnected() && endpointIn != null && connection != null) {
                try {
                    // The 200 ms timeout makes the loop recheck listening at least that often. A
                    // timeout returns a non-positive count, which is simply skipped.
                    int n = connection.bulkTransfer(endpointIn, buf, buf.length, 200);
                    if (n > 0) {
                        rxBuffer.offer(buf, 0, n);
                        Log.d(TAG, "收到USB数据: " + bytesToHex(buf, n) + " (长度: " + n + ")");
                    }
                } catch (Exception e) {
                    if (listening) {
                        Log.e(TAG, "USB读取数据失败: " + e.getMessage());
                    }
                    break;
                }
            }
            listening = false;
        }, "USB-RX");
        listenThread.start();
    }

    private void stopListening() {
        // Clearing the flag first lets the loop exit at its next check. The 800 ms join outlasts
        // one 200 ms transfer.
        listening = false;
        if (listenThread != null) {
            listenThread.interrupt();
            try {
                listenThread.join(800);
            } catch (InterruptedException ignored) {
                // Restores the caller's interrupt status that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            listenThread = null;
        }
        // Clearing again after the join drops bytes the thread queued while shutting down.
        rxBuffer.clear();
    }

    /**
     * Formats only the first length bytes. For example, {0x1B, 0x40} with length 2 gives "1B 40 ",
     * with a trailing space.
     */
    private String bytesToHex(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString();
    }
}

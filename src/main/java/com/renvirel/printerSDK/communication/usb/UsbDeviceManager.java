/*
 * Tracks USB devices whose vendor and product IDs match a fixed allow-list, and drives the Android
 * permission flow for them. The constructor builds the permission PendingIntent, registers one
 * receiver for the permission result and for attach and detach broadcasts, then scans devices
 * already present. Grants, denials, attachments and detachments for allowed devices are passed to
 * every registered listener. An allowed device that arrives without permission gets a request
 * automatically, and the answer returns later through the same receiver. release() ends this cycle
 * by unregistering the receiver and dropping the listeners.
 */
package com.renvirel.printerSDK.communication.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbDeviceManager {
    private static final String TAG = "UsbDeviceManager";
    /**
     * The PendingIntent and the receiver's filter both use this action, so they must stay equal or
     * permission results never reach usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.renvirel.printerSDK.USB_PERMISSION";
    
    private Context context;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    /**
     * The receiver loops over this list with for-each, so a listener must not add or remove
     * listeners from inside a callback.
     */
    private List<UsbDeviceListener> listeners = new ArrayList<>();

    public UsbDeviceManager(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        
        // 创建一个待处理的意图，用于请求USB权限
        // Mutable so that the system can fill in the device and the grant; the package keeps the
        // filled-in broadcast inside this app.
        permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), 
                PendingIntent.FLAG_MUTABLE);
        
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Not exported on API 33 and later: the system's attach/detach broadcasts and this app's
        // own permission result still arrive, other apps' broadcasts do not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        
        // 检查已连接的设备
        checkConnectedDevices();
    }

    /**
     * Allowed devices that already have permission are reported as granted at once. The others get
     * a request whose answer comes back as an ACTION_USB_PERMISSION broadcast, and it reaches
     * whichever listeners are registered by then.
     */
    private void checkConnectedDevices() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (isPrinterDevice(device)) {
                if (hasPermission(device)) {
                    for (UsbDeviceListener listener : listeners) {
                    listener.onUsbPermissionGranted(device);
                    }
                } else {
                    requestPermission(device);
                }
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this receiver already exists
     * when the constructor registers it.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            
            Log.d(TAG, "收到USB广播: " + action);
            
            switch (action) {
                case ACTION_USB_PERMISSION:
                    // This locks the anonymous receiver instance, not the manager.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing grant extra counts as a denial. Denial listeners are called
                        // even when the device extra is null, so they can receive null.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                Log.d(TAG, "USB权限已授予: " + device.getDeviceName());
                                for (UsbDeviceListener listener : listeners) {
                                    listener.onUsbPermissionGranted(device);
                                }
                            }
                        } else {
                            Log.d(TAG, "USB权限被拒绝: " + (device != null ? device.getDeviceName() : "未知设备"));
                            for (UsbDeviceListener listener : listeners) {
                                listener.onUsbPermissionDenied(device);
                            }
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                {
                    // Listeners hear of the attachment before any permission request is sent. The
                    // request's outcome arrives later as its own broadcast.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Log.d(TAG, "USB设备已插入: " + device.getDeviceName());
                        if (isPrinterDevice(device)) {
                            for (UsbDeviceListener listener : listeners) {
                                listener.onUsbDeviceAttached(device);
                            }
                            // 如果没有权限，自动请求
                            if (!hasPermission(device)) {
                                requestPermission(device);
                            }
                        }
                    }
                }
                    break;
                    
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                {
                    // Detachment only notifies listeners and asks for nothing from the system.
                    // Devices not on the allow-list are logged and ignored.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Log.d(TAG, "USB设备已移除: " + device.getDeviceName());
                        if (isPrinterDevice(device)) {
                            for (UsbDeviceListener listener : listeners) {
                                listener.onUsbDeviceDetached(device);
                            }
                        }
                    }
                }
                    break;
            }
        }
    };

    /**
     * Builds a new list each call, filtered only by the allow-list and not by permission. It is
     * empty when no listed device is plugged in.
     */
    public List<UsbDevice> getConnectedDevices() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        List<UsbDevice> printerDevices = new ArrayList<>();

        for (UsbDevice device : deviceList.values()) {
            if (isPrinterDevice(device)) {
                printerDevices.add(device);
                Log.d(TAG, "找到支持的打印机: " + device.getDeviceName() + 
                      " (VID: 0x" + Integer.toHexString(device.getVendorId()) + 
                      ", PID: 0x" + Integer.toHexString(device.getProductId()) + ")");
            }
        }

        return printerDevices;
    }

    // 支持的打印机列表 - 只允许特定的VID/PID组合
    private static final List<Pair<Integer, Integer>> SUPPORTED_PRINTERS = new ArrayList<>();
    
    static {
    // A device matches only when both its vendor ID and its product ID equal the same entry.
    SUPPORTED_PRINTERS.add(new Pair<>(0xfe6, 0x811e)); // VID: 4070, PID: 33054
        SUPPORTED_PRINTERS.add(new Pair<>(0x4b43, 0x3538)); // VID: 19267, PID: 13624
        SUPPORTED_PRINTERS.add(new Pair<>(0x4b43, 0x3830)); // VID: 19267, PID: 14384
    }

    private boolean isPrinterDevice(UsbDevice device) {
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        
        // 检查是否在支持列表中
        for (Pair<Integer, Integer> supportedPrinter : SUPPORTED_PRINTERS) {
            // The Integer fields are unboxed against the int IDs, so this compares numbers rather
            // than object references.
            if (supportedPrinter.first == vendorId && supportedPrinter.second == productId) {
                return true;
            }
        }
        
        // Every rejected device is logged, whether the check came from a scan, a broadcast or
        // getConnectedDevices.
        Log.d(TAG, "设备不是支持的打印机: " + device.getDeviceName() + 
              " (VID: 0x" + Integer.toHexString(vendorId) + 
              ", PID: 0x" + Integer.toHexString(productId) + ")");
        return false;
    }
    
    /**
     * 辅助类用于存储VID/PID组合
     */
    private static class Pair<F, S> {
        final F first;
        final S second;
        
        Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }
    }

    public void requestPermission(UsbDevice device) {
        if (device != null) {
            Log.d(TAG, "请求USB权限: " + device.getDeviceName());
            // The system asks the user if needed, then fires permissionIntent, which usbReceiver
            // handles.
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    public boolean hasPermission(UsbDevice device) {
        // A null device reports no permission without asking UsbManager.
        boolean hasPermission = device != null && usbManager.hasPermission(device);
        Log.d(TAG, "检查USB权限: " + (device != null ? device.getDeviceName() : "未知设备") + 
              " - " + (hasPermission ? "有权限" : "无权限"));
        return hasPermission;
    }

    public void addListener(UsbDeviceListener listener) {
        // contains uses equals, so adding the same listener twice keeps a single entry. Null is
        // ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            Log.d(TAG, "添加USB监听器");
        }
    }

    public void removeListener(UsbDeviceListener listener) {
        listeners.remove(listener);
        Log.d(TAG, "移除USB监听器");
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, for example on a second
     * release. That error is logged rather than rethrown, and the listeners are cleared either
     * way.
     */
    public void release() {
        try {
            context.unregisterReceiver(usbReceiver);
            Log.d(TAG, "注销USB广播接收器");
        } catch (Exception e) {
            Log.e(TAG, "注销广播接收器失败", e);
        }
        listeners.clear();
    }

    /**
     * The receiver was registered without a Handler, so its callbacks run on the main thread.
     * Grants from the constructor's scan run on the constructing thread instead.
     */
    public interface UsbDeviceListener {
        void onUsbPermissionGranted(UsbDevice device);
        void onUsbPermissionDenied(UsbDevice device);
        void onUsbDeviceAttached(UsbDevice device);
        void onUsbDeviceDetached(UsbDevice device);
    }
}

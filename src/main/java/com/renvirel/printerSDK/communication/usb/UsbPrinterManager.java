/*
 * Finds attached USB devices that look like printers, obtains the user's USB permission for one,
 * and opens a PrinterConnection to it. The constructor registers a broadcast receiver that listens
 * for the permission result and for attach/detach events. requestPermission and the receiver share
 * two fields, isRequestingPermission and pendingDevice, which are always set or cleared together.
 * While a request is open, requestPermission blocks and polls for the result, except on the main
 * thread, which the permission dialog and the receiver need; there it returns false at once and
 * the receiver ends the request when the result arrives. connectPrinter chains a permission check,
 * a blocking request if needed, and a connect attempt. release must be called to unregister the
 * receiver.
 */
package com.renvirel.printerSDK.communication.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * USB打印机管理类
 */
public class UsbPrinterManager {
    
    private static final String TAG = "UsbPrinterManager";
    /**
     * The same action string is used for the PendingIntent and for the IntentFilter, so the
     * permission broadcast only reaches the receiver if the two stay identical.
     */
    private static final String ACTION_USB_PERMISSION = "com.renvirel.printerSDK.USB_PERMISSION";
    
    private Context context;
    private UsbManager usbManager;
    /**
     * Created on the first permission request and reused for every later request.
     */
    private PendingIntent usbPermissionIntent;
    private BroadcastReceiver usbReceiver;
    
    // 权限申请状态管理
    private volatile boolean isRequestingPermission = false;
    /**
     * Non-null only while a permission request is open; the poll loop and the receiver both clear
     * it together with isRequestingPermission. Both fields are volatile because the receiver runs
     * on the main thread while the poll loop runs on the caller's thread.
     */
    private volatile UsbDevice pendingDevice = null;
    
    /**
     * 构造函数
     * @param context 应用上下文
     */
    public UsbPrinterManager(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Registering here means every instance holds a receiver until release() is called.
        registerUsbReceiver();
    }
    
    /**
     * 获取所有连接的USB打印机设备
     * @return USB打印机设备列表
     */
    public List<UsbDevice> getUsbDevices() {
        List<UsbDevice> usbPrinters = new ArrayList<>();
        // getDeviceList is a map keyed by device name, so the order of the returned printers is
        // not defined.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        
        for (UsbDevice device : deviceList.values()) {
            if (isPrinterDevice(device)) {
                usbPrinters.add(device);
            }
        }
        
        return usbPrinters;
    }
    
    /**
     * 检查USB设备是否为打印机
     * @param device USB设备
     * @return 如果是打印机返回true，否则返回false
     */
    private boolean isPrinterDevice(UsbDevice device) {
        // 截取异常，防止程序异常崩溃
        try {
            // 判断device是否为空，为空直接返回false
            if (device == null) {
                return false;
            }

            // 判断接口数是否大于0，否则直接返回false
            if (device.getInterfaceCount() <= 0) {
                return false;
            }

            // 检查设备是否为打印机 (Class 7) 或者是支持打印机功能的自定义设备
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if(usbInterface == null) {
                    continue;
                }
                int interfaceClass = usbInterface.getInterfaceClass();

                // 检查是否为标准打印机设备 (Class 7) 或 自定义设备
                if (interfaceClass == UsbConstants.USB_CLASS_PRINTER ||
                        interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "判断USB是否为打印机失败: " + t.getMessage());
            return false;
        }
    }
    
    /**
     * 请求USB设备权限
     * @param device USB设备
     * @return 如果权限已存在或申请成功返回true，否则返回false
     */
    public boolean requestPermission(UsbDevice device) {
        try {
            if (device == null) {
                Log.e(TAG, "USB设备为空，无法申请权限");
                return false;
            }
            
            // 检查是否已有权限
            if (hasPermission(device)) {
                Log.d(TAG, "USB设备已有权限: " + device.getDeviceName());
                return true;
            }
            
            // 检查Context是否为Activity
            if (!(context instanceof Activity)) {
                Log.e(TAG, "Context不是Activity，无法申请USB权限");
                return false;
            }
            
            // 已有权限申请在进行中
            if (isRequestingPermission) {
                Log.d(TAG, "USB权限申请正在进行中，请稍候");
                return false;
            }
            
            Activity activity = (Activity) context;
            
            // 标记正在申请权限
            isRequestingPermission = true;
            pendingDevice = device;
            
            // 创建PendingIntent
            if (usbPermissionIntent == null) {
                Intent intent = new Intent(ACTION_USB_PERMISSION);
                
                // 添加包名
                intent.setPackage(context.getPackageName());
                
                // Mutable, so that the system can fill in the device and the grant.
                usbPermissionIntent = PendingIntent.getBroadcast(context, 0, intent, 
                        PendingIntent.FLAG_MUTABLE);
            }
            
            // 申请权限
            Log.d(TAG, "申请USB设备权限: " + device.getDeviceName());
            Log.d(TAG, "Vendor ID: 0x" + Integer.toHexString(device.getVendorId()));
            Log.d(TAG, "Product ID: 0x" + Integer.toHexString(device.getProductId()));
            
            // Returns at once. The outcome arrives later as an ACTION_USB_PERMISSION broadcast,
            // and the method waits for it below.
            usbManager.requestPermission(device, usbPermissionIntent);
            
            // 等待权限申请结果
            return waitForPermissionResult();
            
        } catch (Exception e) {
            Log.e(TAG, "请求USB权限失败: " + e.getMessage(), e);
            // Clearing both flags here stops a failed request from blocking every later request.
            isRequestingPermission = false;
            pendingDevice = null;
            return false;
        }
    }
    
    /**
     * 检查USB设备权限状态
     * @param device USB设备
     * @return 如果有权限返回true，否则返回false
     */
    public boolean hasPermission(UsbDevice device) {
        try {
            // Returns false when the manager is null or when the call throws.
            return usbManager != null && usbManager.hasPermission(device);
        } catch (Exception e) {
            Log.e(TAG, "检查USB权限失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 注册USB广播接收器
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                
                switch (action) {
                    case ACTION_USB_PERMISSION:
                        // Locks on the receiver instance itself; the other methods that read these
                        // flags do not take this lock.
                        synchronized (this) {
                            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            
                            // A grant that carries no device leaves both flags set, so the poll
                            // loop ends only through its own permission check or through the
                            // timeout.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                // 用户授予权限
                                if (device != null) {
                                    Log.d(TAG, "USB权限申请成功: " + device.getDeviceName());
                                    isRequestingPermission = false;
                                    pendingDevice = null;
                                }
                            } else {
                                // 用户拒绝权限
                                Log.e(TAG, "USB权限申请失败: " + 
                                        (device != null ? device.getDeviceName() : "未知设备"));
                                // A denial clears the flags whether or not a device was attached,
                                // which ends the poll loop at its next check.
                                isRequestingPermission = false;
                                pendingDevice = null;
                            }
                        }
                        break;
                        
                    // Attach and detach events are only logged; they do not change the device list
                    // or any state.
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        UsbDevice attachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (attachedDevice != null) {
                            Log.d(TAG, "USB设备已连接: " + attachedDevice.getDeviceName());
                        }
                        break;
                        
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (detachedDevice != null) {
                            Log.d(TAG, "USB设备已断开: " + detachedDevice.getDeviceName());
                        }
                        break;
                }
            }
        };
        
        try {
            // A failed registration is only logged; the manager still works, but no permission
            // broadcasts will reach it. On API 33 and later the receiver is not exported, so other
            // apps cannot send it a permission result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, filter);
            }
            Log.d(TAG, "USB广播接收器注册成功");
        } catch (Exception e) {
            Log.e(TAG, "USB广播接收器注册失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 等待权限申请结果
     * @return 权限申请是否成功
     */
    private boolean waitForPermissionResult() {
        // 轮询检查权限状态
        // The main thread is not held: the result reaches the receiver there later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        // Kept here because the receiver may clear pendingDevice between two polls; the polls and
        // the final check all read this local.
        UsbDevice device = pendingDevice;
        
        int maxWaitTime = 5000; // 最大等待5秒
        // 5000 / 100 gives at most 50 sleeps before the timeout branch runs.
        int waitInterval = 100; // 每100ms检查一次
        int totalWaitTime = 0;
        
        try {
            // The loop ends when the receiver clears isRequestingPermission, when the timeout is
            // reached, or when a poll finds the permission granted.
            while (isRequestingPermission && totalWaitTime < maxWaitTime) {
                Thread.sleep(waitInterval);
                totalWaitTime += waitInterval;
                
                // 检查是否已获得权限
                if (device != null && hasPermission(device)) {
                    Log.d(TAG, "USB权限申请成功");
                    isRequestingPermission = false;
                    pendingDevice = null;
                    return true;
                }
            }
            
            // The timeout path clears both flags so that a new request can start.
            if (totalWaitTime >= maxWaitTime) {
                Log.w(TAG, "USB权限申请超时");
                isRequestingPermission = false;
                pendingDevice = null;
            }
            
            return device != null && hasPermission(device);
            
        } catch (InterruptedException e) {
            Log.e(TAG, "等待USB权限申请结果被中断: " + e.getMessage(), e);
            // An interrupted wait is treated as a refusal and frees the request slot.
            isRequestingPermission = false;
            pendingDevice = null;
            return false;
        }
    }
    
    /**
     * 获取USB打印机设备
     * @return USB打印机设备列表
     */
    public List<UsbDevice> getUsbPrinters() {
        // Returns the same filtered list as getUsbDevices.
        return getUsbDevices();
    }
    
    /**
     * 创建USB打印机连接
     * @param device USB设备
     * @return PrinterConnection对象，如果没有权限或连接失败则返回null
     */
    public PrinterConnection connectPrinter(UsbDevice device) {
        if (device == null) {
            Log.e(TAG, "USB设备为空");
            return null;
        }
        
        // 检查权限，如果没有权限则自动申请
        if (!hasPermission(device)) {
            Log.d(TAG, "USB设备无权限，自动申请权限: " + device.getDeviceName());
            
            // 自动申请权限
            boolean permissionGranted = requestPermission(device);
            if (!permissionGranted) {
                Log.e(TAG, "USB权限申请失败，无法连接设备: " + device.getDeviceName());
                return null;
            }
            
            // 权限申请成功后继续连接
            Log.d(TAG, "USB权限申请成功: " + device.getDeviceName());
        }
        
        try {
            // The connection is built with the same context this manager holds.
            UsbPrinterConnection connection = new UsbPrinterConnection(context, device);
            
            // 确保连接成功后再返回
            boolean connected = connection.connect();
            // Callers receive either a connected object or null, never an unconnected connection.
            if (!connected) {
                Log.e(TAG, "USB连接失败：" + device.getDeviceName());
                return null;
            }
            
            Log.d(TAG, "USB打印机连接成功: " + device.getDeviceName());
            return connection;
        } catch (Exception e) {
            // Exceptions from constructing or connecting also produce null, so callers only need a
            // null check.
            Log.e(TAG, "USB连接异常：" + device.getDeviceName(), e);
            return null;
        }
    }
    
    /**
     * 释放资源，注销广播接收器
     */
    public void release() {
        try {
            // usbReceiver is non-null after construction even if registration failed;
            // unregistering it then throws, and that is only logged.
            if (usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                Log.d(TAG, "USB广播接收器已注销");
            }
        } catch (Exception e) {
            Log.e(TAG, "注销USB广播接收器失败: " + e.getMessage(), e);
        }
        
        // 清理状态
        isRequestingPermission = false;
        pendingDevice = null;
    }
}

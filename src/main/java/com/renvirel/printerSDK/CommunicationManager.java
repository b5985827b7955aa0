/*
 * Provides one shared entry point for finding, connecting and controlling receipt printers over
 * USB, serial, Bluetooth and TCP network links. The constructor creates the USB, serial and
 * Bluetooth helper managers once, and the public methods delegate to them. Each of those public
 * methods first checks or requests the permissions it needs. Each of them either returns a
 * PrinterConnection or the helper's own result. Network connections are built directly as
 * NetworkPrinterConnection objects. Nearly every method catches all exceptions, logs them and
 * turns them into null or false, so callers detect failure from return values rather than
 * exceptions. Control commands and status queries only run on a handle that reports isConnected.
 */
package com.renvirel.printerSDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.communication.bluetooth.BluetoothPrinterManager;
import com.renvirel.printerSDK.communication.network.NetworkPrinterConnection;
import com.renvirel.printerSDK.communication.serial.SerialPrinterManager;
import com.renvirel.printerSDK.communication.usb.UsbPrinterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 通信管理器
 * 封装USB、串口、蓝牙和网络等不同通信方式
 */
public class CommunicationManager {
    private static final String TAG = "CommunicationManager";
    /**
     * Holds the single shared instance; it is created lazily by getInstance and is not reset
     * anywhere in this class, including release.
     */
    private static CommunicationManager instance;
    private Context context;
    
    // 各种通信管理器
    public BluetoothPrinterManager bluetoothManager;
    private UsbPrinterManager usbManager;
    private SerialPrinterManager serialManager;
    
    /**
     * 获取单例实例
     * @param context 上下文
     * @return 通信管理器实例
     */
    public static synchronized CommunicationManager getInstance(Context context) {
        // The method is synchronized, so two threads calling at once still get one instance; only
        // the Context from the very first call is kept, and contexts passed later are ignored.
        if (instance == null) {
            instance = new CommunicationManager(context);
        }
        return instance;
    }
    
    /**
     * 私有构造函数
     * @param context 上下文
     */
    private CommunicationManager(Context context) {
        this.context = context;
        // All three helpers are built eagerly here, so the first getInstance call pays their
        // construction cost even if only one transport is ever used.
        usbManager = new UsbPrinterManager(context);
        serialManager = new SerialPrinterManager();
        bluetoothManager = new BluetoothPrinterManager(context);
    }

    /**
     * 获取USB打印机列表
     * @return USB打印机设备列表，失败返回null
     */
    public List<UsbDevice> getUsbPrinters() {
        try {
            // Any exception from the USB helper becomes null, so null means failure here, not "no
            // printers".
            return usbManager.getUsbPrinters();
        } catch (Exception e) {
            Log.e(TAG, "获取USB打印机列表失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 连接USB打印机
     * @param device USB设备对象
     * @return 打印机连接，失败返回null
     */
    public PrinterConnection connectUsbPrinter(UsbDevice device) {
        // A null device is rejected before any permission or connection work is attempted.
        if (device == null) {
            Log.e(TAG, "USB设备为空");
            return null;
        }
        
        try {
            // 检查USB权限，如果无权限则自动申请
            if (!usbManager.hasPermission(device)) {
                Log.d(TAG, "USB设备无权限，自动申请权限: " + device.getDeviceName());
                boolean permissionGranted = usbManager.requestPermission(device);
                if (!permissionGranted) {
                    Log.e(TAG, "USB权限申请失败: " + device.getDeviceName());
                    return null;
                }
                Log.d(TAG, "USB权限申请成功: " + device.getDeviceName());
            }
            
            PrinterConnection connection = usbManager.connectPrinter(device);
            // Unlike the serial and Bluetooth paths, this method returns null both for a missing
            // connection and for one that is not connected. A non-null result is therefore always
            // a live connection.
            if (connection == null) {
                Log.e(TAG, "USB打印机连接失败: " + device.getDeviceName());
                return null;
            }
            if (!connection.isConnected()) {
                Log.e(TAG, "USB打印机连接失败（未连接状态）: " + device.getDeviceName());
                return null;
            }
            Log.d(TAG, "USB打印机连接成功: " + device.getDeviceName());
            return connection;
        } catch (Exception e) {
            Log.e(TAG, "USB打印机连接异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取串口设备列表
     * @return 串口设备列表，失败返回null
     */
    public List<String> getSerialDevices() {
        try {
            return serialManager.getSerialDevices();
        } catch (Exception e) {
            Log.e(TAG, "获取串口设备列表失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 连接串口打印机
     * @param devicePath 串口设备路径
     * @param baudRate 波特率
     * @return 打印机连接，失败返回null
     */
    public PrinterConnection connectSerialPrinter(String devicePath, int baudRate) {
        // Whitespace-only paths such as "  " are treated as empty and rejected, so the helper
        // never receives a blank path.
        if (devicePath == null || devicePath.trim().isEmpty()) {
            Log.e(TAG, "串口设备路径为空");
            return null;
        }
        
        try {
            // The baud rate is passed through without any range check.
            PrinterConnection connection = serialManager.connectPrinter(devicePath, baudRate);
            if (connection != null && connection.isConnected()) {
                Log.d(TAG, "串口打印机连接成功: " + devicePath + ", 波特率: " + baudRate);
            } else {
                Log.e(TAG, "串口打印机连接失败: " + devicePath);
            }
            // The connection is returned even when it is null or not connected, because the check
            // above only chooses the log line. Callers must test isConnected themselves.
            return connection;
        } catch (Exception e) {
            Log.e(TAG, "串口打印机连接异常: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 获取蓝牙打印机列表
     * @return 蓝牙打印机设备列表，失败返回null
     */
    public List<BluetoothDevice> getBluetoothPrinters() {
        try {
            // 检查蓝牙权限
            if (!bluetoothManager.hasBluetoothPermission()) {
                Log.d(TAG, "蓝牙权限不足，自动申请权限");
                boolean permissionGranted = bluetoothManager.requestBluetoothPermission();
                if (!permissionGranted) {
                    Log.e(TAG, "蓝牙权限申请失败");
                    // These log lines only list the permissions the app must request itself when
                    // the automatic request fails; the method still returns null.
                    Log.e(TAG, "请在Activity中手动申请以下权限：");
                    Log.e(TAG, "- BLUETOOTH_CONNECT (Android 12+) 或 BLUETOOTH (Android 6.0-11)");
                    Log.e(TAG, "- BLUETOOTH_SCAN (Android 12+) 或 BLUETOOTH_ADMIN (Android 6.0-11)");
                    Log.e(TAG, "- ACCESS_FINE_LOCATION (蓝牙扫描需要)");
                    return null;
                }
                Log.d(TAG, "蓝牙权限申请成功");
            }
            
            // Reached only when permission was present or was just granted. An exception from the
            // helper is still caught below and becomes null.
            return bluetoothManager.getBluetoothPrinters();
        } catch (Exception e) {
            Log.e(TAG, "获取蓝牙打印机列表失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取蓝牙已配对设备列表
     * @return 已配对的蓝牙设备列表，失败返回null
     */
    public List<BluetoothDevice> getBluetoothPairedDevices() {
        try {
            // 检查蓝牙权限
            if (!bluetoothManager.hasBluetoothPermission()) {
                Log.d(TAG, "蓝牙权限不足，自动申请权限");
                boolean permissionGranted = bluetoothManager.requestBluetoothPermission();
                if (!permissionGranted) {
                    Log.e(TAG, "蓝牙权限申请失败，无法获取已配对设备列表");
                    return null;
                }
                Log.d(TAG, "蓝牙权限申请成功");
            }
            // Returns the helper's paired-device list as-is; null here means either refused
            // permission or an exception.
            return bluetoothManager.getPairedDevices();
        } catch (Exception e) {
            Log.e(TAG, "获取蓝牙已配对设备列表失败: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 开始蓝牙设备发现
     * @return 是否成功开始发现
     */
    public boolean startBluetoothDiscovery() {
        try {
            // 检查蓝牙权限
            if (!bluetoothManager.hasBluetoothPermission()) {
                Log.d(TAG, "蓝牙权限不足，自动申请权限");
                boolean permissionGranted = bluetoothManager.requestBluetoothPermission();
                if (!permissionGranted) {
                    Log.e(TAG, "蓝牙权限申请失败，无法开始发现");
                    return false;
                }
                Log.d(TAG, "蓝牙权限申请成功");
            }
            
            // Discovery is started through refreshDevices, the same helper call that
            // refreshBluetoothDevices uses. The two methods differ only in their logging.
            boolean result = bluetoothManager.refreshDevices();
            if (result) {
                Log.d(TAG, "蓝牙设备发现开始成功");
            } else {
                Log.e(TAG, "蓝牙设备发现开始失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "蓝牙设备发现开始异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 停止蓝牙设备发现
     */
    public void stopBluetoothDiscovery() {
        try {
            // No permission check is done before stopping, and a failure is only logged because
            // the method has no return value.
            bluetoothManager.stopDiscovery();
            Log.d(TAG, "蓝牙设备发现已停止");
        } catch (Exception e) {
            Log.e(TAG, "蓝牙设备发现停止异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 刷新蓝牙设备列表
     * @return 是否成功刷新
     */
    public boolean refreshBluetoothDevices() {
        try {
            // 检查蓝牙权限
            if (!bluetoothManager.hasBluetoothPermission()) {
                // Unlike the other Bluetooth methods, this path logs nothing on a successful
                // permission request, only on refusal.
                boolean permissionGranted = bluetoothManager.requestBluetoothPermission();
                if (!permissionGranted) {
                    Log.e(TAG, "蓝牙权限申请失败，无法刷新设备列表");
                    return false;
                }
            }
            
            return bluetoothManager.refreshDevices();
        } catch (Exception e) {
            Log.e(TAG, "刷新蓝牙设备列表异常: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 获取可用的蓝牙设备
     * @return 设备列表，异常时返回空列表
     */
    public List<BluetoothDevice> getBluetoothAvailableDevices() {
        try {
            // No permission check happens here, and on exception an empty list is returned instead
            // of null. An empty result can therefore mean either no devices or an error.
            return bluetoothManager.getAvailableDevices();
        } catch (Exception e) {
            Log.e(TAG, "获取可用蓝牙设备异常: " + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * 连接蓝牙打印机
     * @param device 蓝牙设备对象
     * @return 打印机连接，失败返回null
     */
    public PrinterConnection connectBluetoothPrinter(BluetoothDevice device) {
        // A null device is rejected up front; it also keeps device.getName() in the log lines
        // below from being called on null.
        if (device == null) {
            Log.e(TAG, "蓝牙设备为空");
            return null;
        }
        
        try {
            // 检查蓝牙权限
            if (!bluetoothManager.hasBluetoothPermission()) {
                Log.d(TAG, "蓝牙权限不足，自动申请权限");
                boolean permissionGranted = bluetoothManager.requestBluetoothPermission();
                if (!permissionGranted) {
                    Log.e(TAG, "蓝牙权限申请失败，无法连接设备: " + device.getName());
                    return null;
                }
                Log.d(TAG, "蓝牙权限申请成功");
            }
            
            // As with serial, the connection is returned whether or not it reports connected, so a
            // non-null result is not proof of a usable link.
            PrinterConnection connection = bluetoothManager.connectPrinter(device);
            if (connection != null && connection.isConnected()) {
                Log.d(TAG, "蓝牙打印机连接成功: " + device.getName());
            } else {
                Log.e(TAG, "蓝牙打印机连接失败: " + device.getName());
            }
            return connection;
        } catch (Exception e) {
            Log.e(TAG, "蓝牙打印机连接异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 连接网络打印机
     * @param host 主机地址
     * @param port 端口号
     * @return 网络连接实例，失败返回null
     */
    public PrinterConnection connectNetworkPrinter(String host, int port) {
        if (host == null || host.trim().isEmpty()) {
            Log.e(TAG, "网络主机地址为空");
            return null;
        }
        
        // Valid TCP ports are 1 to 65535: 0 or 70000 are rejected here, while 9100 passes.
        if (port <= 0 || port > 65535) {
            Log.e(TAG, "网络端口号无效: " + port);
            return null;
        }
        
        try {
            PrinterConnection connection = new NetworkPrinterConnection(host, port);
            // Both the connect() result and isConnected() must be true for the success log. The
            // object is returned either way, so a caller receiving a non-null value may still hold
            // an unconnected connection.
            boolean connected = connection.connect();
            if (connected && connection.isConnected()) {
                Log.d(TAG, "网络打印机连接成功: " + host + ":" + port);
            } else {
                Log.e(TAG, "网络打印机连接失败: " + host + ":" + port);
            }
            return connection;
        } catch (Exception e) {
            Log.e(TAG, "网络打印机连接异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 异步连接网络打印机
     * @param host 主机地址
     * @param port 端口号
     * @param callback 连接回调
     */
    public void connectNetworkPrinterAsync(String host, int port, NetworkConnectionCallback callback) {
        // Validation failures are reported through the callback synchronously on the caller's
        // thread, before any background work starts.
        if (host == null || host.trim().isEmpty()) {
            Log.e(TAG, "网络主机地址为空");
            if (callback != null) {
                callback.onConnectionFailed("网络主机地址为空");
            }
            return;
        }
        
        if (port <= 0 || port > 65535) {
            Log.e(TAG, "网络端口号无效: " + port);
            if (callback != null) {
                callback.onConnectionFailed("网络端口号无效: " + port);
            }
            return;
        }
        
        // 创建后台线程执行连接操作
        new Thread(() -> {
            try {
                PrinterConnection connection = new NetworkPrinterConnection(host, port);
                boolean connected = connection.connect();
                if (connected && connection.isConnected()) {
                    Log.d(TAG, "网络打印机连接成功: " + host + ":" + port);
                    if (callback != null) {
                        // Only a connection that is both connected and reports isConnected is
                        // handed to onConnectionSuccess. On failure the connection object is
                        // dropped without being disconnected.
                        callback.onConnectionSuccess(connection);
                    }
                } else {
                    Log.e(TAG, "网络打印机连接失败: " + host + ":" + port);
                    if (callback != null) {
                        callback.onConnectionFailed("网络连接建立失败");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "网络打印机连接异常: " + e.getMessage(), e);
                if (callback != null) {
                    // The exception message is appended, so the error text can read "连接异常: null"
                    // when the exception carries no message.
                    callback.onConnectionFailed("连接异常: " + e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * 网络连接回调接口
     */
    public interface NetworkConnectionCallback {
        /**
         * Both methods are called from the background thread of connectNetworkPrinterAsync, except
         * for the early validation failures. Implementations that touch UI must switch threads
         * themselves.
         */
        void onConnectionSuccess(PrinterConnection connection);
        void onConnectionFailed(String error);
    }

    /**
     * 断开打印机连接
     * @param handle 连接句柄
     */
    public void disconnectPrinter(PrinterConnection handle) {
        // A null handle is only logged. Exceptions from disconnect are also swallowed, so this
        // method never reports whether the disconnect actually worked.
        if (handle == null) {
            Log.e(TAG, "连接句柄为空");
            return;
        }
        
        try {
            handle.disconnect();
            Log.d(TAG, "打印机连接断开成功");
        } catch (Exception e) {
            Log.e(TAG, "打印机连接断开异常: " + e.getMessage(), e);
        }
    }

    /**
     * 清除打印机缓冲区
     * @param handle 连接句柄
     * @return 是否成功
     */
    public boolean clearPrinterBuffer(PrinterConnection handle) {
        // A handle that exists but reports not connected is refused without writing, so no command
        // bytes are sent over a closed link.
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            byte[] cmd = PrinterCommands.clearBuffer();
            // The result is simply whether the write call reported success; the printer sends no
            // acknowledgement that is read here.
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "打印机缓冲区清除成功");
            } else {
                Log.e(TAG, "打印机缓冲区清除失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "打印机缓冲区清除异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 取消打印
     * @param handle 连接句柄
     * @return 是否成功
     */
    public boolean cancelPrint(PrinterConnection handle) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return false;
        }
        
        try {
            // Built the same way as clearPrinterBuffer: one command buffer written once, with the
            // write result returned.
            byte[] cmd = PrinterCommands.cancelPrint();
            boolean result = handle.write(cmd);
            if (result) {
                Log.d(TAG, "打印取消成功");
            } else {
                Log.e(TAG, "打印取消失败");
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "打印取消异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 查询打印机实时状态
     * @param handle 连接句柄
     * @param type 状态类型 (1-4)，超出范围时取边界值
     * @param timeout 读取超时时间 (毫秒)，不大于0时使用3000
     * @return 返回字节数组，失败返回null
     */
    public byte[] queryRTStatus(PrinterConnection handle, int type, int timeout) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return null;
        }
        
        try {
            // 参数范围校验
            if (type < 1) {
                type = 1;
            }
            if (type > 4) {
                type = 4;
            }
            
            // 清除输入缓冲区，避免历史残留未读数据影响本次读取
            handle.clearInput();
            
            // 发送命令
            byte[] cmd = PrinterCommands.queryRTStatus(type);
            if (!handle.write(cmd)) {
                Log.e(TAG, "实时状态查询命令发送失败");
                return null;
            }
            
            // 读取返回
            int waitMs = timeout > 0 ? timeout : 3000;
            // Whatever read returns is passed back unparsed; null is logged as no response rather
            // than as an error.
            byte[] response = handle.read(waitMs);
            
            if (response != null) {
                Log.d(TAG, "实时状态查询成功: type=" + type + ", len=" + response.length);
            } else {
                Log.w(TAG, "实时状态查询无响应: type=" + type);
            }
            
            return response;
        } catch (Exception e) {
            Log.e(TAG, "实时状态查询异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 查询传送状态
     * 通过 PosPrinterManager.transmitStatus 执行
     * @param handle 连接句柄
     * @param type 状态类型
     * @param timeout 超时时间（毫秒）
     * @return 返回字节数组，失败返回null
     */
    public byte[] queryTransmitStatus(PrinterConnection handle, int type, int timeout) {
        if (handle == null || !handle.isConnected()) {
            Log.e(TAG, "打印机未连接");
            return null;
        }
        
        try {
            // Unlike queryRTStatus, type and timeout are passed on without clamping or defaults,
            // and the input buffer is not cleared here.
            byte[] response = PosPrinterManager.transmitStatus(handle, type, timeout);
            if (response != null) {
                Log.d(TAG, "传送状态查询成功: type=" + type + ", len=" + response.length);
            } else {
                Log.w(TAG, "传送状态查询无响应: type=" + type);
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "传送状态查询异常: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 检查USB权限
     * @param device USB设备
     * @return 是否有权限
     */
    public boolean hasUsbPermission(UsbDevice device) {
        try {
            // A null device or any helper exception results in false, the same as a refused
            // permission.
            return usbManager.hasPermission(device);
        } catch (Exception e) {
            Log.e(TAG, "检查USB权限失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 请求USB权限
     * @param device USB设备
     * @return 是否成功
     */
    public boolean requestUsbPermission(UsbDevice device) {
        try {
            // The boolean from the helper is returned directly. An exception is reported as false,
            // so failure and refusal look the same to the caller.
            return usbManager.requestPermission(device);
        } catch (Exception e) {
            Log.e(TAG, "请求USB权限失败: " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * 添加蓝牙设备监听器
     * @param listener 设备监听器
     */
    public void addBluetoothListener(BluetoothPrinterManager.BluetoothDeviceListener listener) {
        try {
            // Listener registration is delegated entirely to the Bluetooth helper; adding the same
            // listener twice follows that helper's own rules.
            bluetoothManager.addListener(listener);
        } catch (Exception e) {
            Log.e(TAG, "添加蓝牙监听器失败: " + e.getMessage(), e);
        }
    }

    /**
     * 移除蓝牙设备监听器
     * @param listener 设备监听器
     */
    public void removeBluetoothListener(BluetoothPrinterManager.BluetoothDeviceListener listener) {
        try {
            // Only delegates to the helper, so the listener to remove must be the same object that
            // was added earlier.
            bluetoothManager.removeListener(listener);
        } catch (Exception e) {
            Log.e(TAG, "移除蓝牙监听器失败: " + e.getMessage(), e);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // All three releases share one try block. If the USB release throws, the serial and
        // Bluetooth helpers are not released. The fields and the singleton instance stay set
        // afterwards.
        try {
            if (usbManager != null) {
                usbManager.release();
            }
            
            if (serialManager != null) {
                serialManager.release();
            }
            
            if (bluetoothManager != null) {
                bluetoothManager.release();
            }
            
            Log.d(TAG, "通信管理器资源释放成功");
        } catch (Exception e) {
            Log.e(TAG, "通信管理器资源释放异常: " + e.getMessage(), e);
        }
    }
}

/*
 * Keeps track of bonded and nearby Bluetooth devices, makes sure runtime permissions are in place
 * before each Bluetooth call, and opens printer connections. The constructor gets the adapter and
 * registers a broadcast receiver straight away. From then on, device-found, discovery-finished and
 * bond-change broadcasts flow into availableDevices and out to every registered
 * BluetoothDeviceListener. refreshDevices and startDiscovery fill availableDevices with bonded
 * devices first, then start a scan whose results are appended, deduplicated by address. Public
 * operations call hasBluetoothPermission and, if that fails, requestBluetoothPermission, which
 * asks the host Activity and polls for up to five seconds (on the main thread it returns false at
 * once, since the dialog and its result need that thread). The host should forward
 * onRequestPermissionsResult, and release must be called to stop discovery and unregister the
 * receiver.
 */
package com.renvirel.printerSDK.communication.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙打印机管理器
 * 管理蓝牙设备的发现、配对状态监听、权限申请以及打印机连接
 */
public class BluetoothPrinterManager {
    
    /** 日志标签 */
    private static final String TAG = "BluetoothPrinterManager";
    
    /** 蓝牙广播接收器 */
    private BroadcastReceiver bluetoothReceiver;
    
    /** 可用设备列表 */
    private List<BluetoothDevice> availableDevices = new ArrayList<>();
    
    /** 权限请求标志 */
    private volatile boolean isRequestingPermission = false;
    
    /** 应用上下文 */
    private Context context;
    
    /** 蓝牙适配器 */
    private BluetoothAdapter bluetoothAdapter;
    
    /** 蓝牙设备监听器列表 */
    private List<BluetoothDeviceListener> listeners = new ArrayList<>();
    
    /** 权限请求码 */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    
    /**
     * 构造函数
     * @param context 应用上下文
     */
    public BluetoothPrinterManager(Context context) {
        // The same context is used to register and later unregister the receiver, and permission
        // dialogs can only be shown when it is an Activity.
        this.context = context;
        // getAdapter returns null on hardware without Bluetooth, which is why every operation
        // below tests bluetoothAdapter for null before using it.
        BluetoothManager bluetoothManager = 
            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        
        // 注册广播接收器
        registerBluetoothReceiver();
    }
    
    /**
     * 刷新设备列表
     * @return 是否成功开始刷新
     */
    public boolean refreshDevices() {
        // Here the adapter is checked before permissions, while the other public methods check
        // permissions first, so a missing adapter returns false without ever showing a dialog.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "蓝牙适配器为空");
            return false;
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "蓝牙未启用");
            return false;
        }
        
        // 检查权限，如果没有权限则自动申请
        if (!hasBluetoothPermission()) {
            Log.d(TAG, "蓝牙权限不足，自动申请权限");
            // requestBluetoothPermission can block the calling thread for up to about five seconds
            // while it polls the permission state.
            if (!requestBluetoothPermission()) {
                Log.e(TAG, "蓝牙权限申请失败，无法刷新设备列表");
                return false;
            }
        }
        
        // 清空旧的设备列表
        availableDevices.clear();
        
        // 获取配对设备，去重
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Bonded devices are seeded first so the list is useful before any scan result arrives;
        // containsDevice skips repeats by address.
        for (BluetoothDevice device : pairedDevices) {
            if (!containsDevice(availableDevices, device)) {
                availableDevices.add(device);
            }
        }
        
        // 开始发现新设备
        if (bluetoothAdapter.isDiscovering()) {
            // Cancelling an active scan first makes the call below start a fresh discovery cycle
            // instead of overlapping the old one.
            bluetoothAdapter.cancelDiscovery();
        }
        
        // startDiscovery returns at once; found devices arrive later as ACTION_FOUND broadcasts
        // handled in registerBluetoothReceiver, and the scan ends with ACTION_DISCOVERY_FINISHED.
        boolean result = bluetoothAdapter.startDiscovery();
        Log.d(TAG, "开始搜索蓝牙设备: " + result);
        return result;
    }
    
    /**
     * 获取可用设备列表
     * @return 设备列表
     */
    public List<BluetoothDevice> getAvailableDevices() {
        // 检查权限，如果没有权限则自动申请
        if (!hasBluetoothPermission()) {
            Log.d(TAG, "蓝牙权限不足，自动申请权限");
            if (!requestBluetoothPermission()) {
                Log.e(TAG, "蓝牙权限申请失败，无法获取设备列表");
                return new ArrayList<>();
            }
        }
        
        // Returns a copy taken at call time, so callers cannot change the internal list, and
        // devices found later are not included in it.
        return new ArrayList<>(availableDevices);
    }
    
    /**
     * 注册蓝牙广播接收器
     */
    private void registerBluetoothReceiver() {
        // Only these three actions reach the receiver; other adapter broadcasts, such as state
        // changes, are not observed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        
        // onReceive runs on the main thread and shares availableDevices and listeners with the
        // public methods.
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A broadcast without an action is ignored rather than passed to the switch.
                if (action == null) return;
                
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:
                        // The extra is read through getDeviceFromIntent so the right
                        // getParcelableExtra overload is used for the running API level.
                        BluetoothDevice device = getDeviceFromIntent(intent);
                        if (device != null) {
                            Log.d(TAG, "发现蓝牙设备: " + device.getName() + " (" + device.getAddress() + ")");
                            
                            // 添加到可用设备列表
                            if (!containsDevice(availableDevices, device)) {
                                // A device that is bonded and also found by the scan is stored
                                // once, because containsDevice matches on address.
                                availableDevices.add(device);
                            }
                            
                            // 通知监听器
                            for (BluetoothDeviceListener listener : listeners) {
                                // Listeners are notified for every found broadcast, even when the
                                // device was already in the list, so one device can be reported
                                // several times in one scan.
                                listener.onDeviceFound(device);
                            }
                        }
                        break;
                        
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        Log.d(TAG, "蓝牙设备搜索完成");
                        // 通知监听器
                        for (BluetoothDeviceListener listener : listeners) {
                            // Fires when the adapter's scan ends, whether it ran to completion or
                            // was cancelled by stopDiscovery or by a new scan.
                            listener.onDiscoveryFinished();
                        }
                        break;
                        
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice bondDevice = getDeviceFromIntent(intent);
                        // If the extra is missing, bondState becomes BluetoothDevice.ERROR, and
                        // that value is passed to listeners unchanged.
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 
                            BluetoothDevice.ERROR);
                        // A bond broadcast without a device object is dropped, even though its
                        // state was already read.
                        if (bondDevice != null) {
                            Log.d(TAG, "蓝牙设备配对状态变化: " + bondDevice.getName() + " - " + bondState);
                            // 通知监听器
                            for (BluetoothDeviceListener listener : listeners) {
                                listener.onBondStateChanged(bondDevice, bondState);
                            }
                        }
                        break;
                }
            }
        };
        
        // 注册接收器
        try {
            // The receiver only needs system Bluetooth broadcasts, so on API 33 and later it is
            // registered as not exported and other apps cannot send to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+: 使用RECEIVER_NOT_EXPORTED
                context.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // 旧版本直接注册
                context.registerReceiver(bluetoothReceiver, filter);
            }
            Log.d(TAG, "蓝牙广播接收器注册成功");
        } catch (Exception e) {
            // A registration failure is only logged: the manager still works for direct calls, but
            // listeners will never receive discovery or bond events.
            Log.e(TAG, "蓝牙广播接收器注册失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 获取蓝牙打印机列表
     * @return 蓝牙设备列表
     */
    public List<BluetoothDevice> getBluetoothPrinters() {
        // 检查权限，如果没有权限则自动申请
        if (!hasBluetoothPermission()) {
            Log.d(TAG, "蓝牙权限不足，自动申请权限");
            if (!requestBluetoothPermission()) {
                Log.e(TAG, "蓝牙权限申请失败，无法获取打印机列表");
                return new ArrayList<>();
            }
        }
        
        // Permission is requested before the adapter is checked, so a device without Bluetooth may
        // still show a permission dialog first.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "蓝牙适配器为空");
            return new ArrayList<>();
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "蓝牙未启用");
            return new ArrayList<>();
        }
        
        // 获取配对设备
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        List<BluetoothDevice> printers = new ArrayList<>();
        
        // 将配对设备添加到列表
        for (BluetoothDevice device : pairedDevices) {
            // Every bonded device is added without any filtering by device class, so headsets or
            // phones appear next to printers.
            printers.add(device);
        }
        
        Log.d(TAG, "获取蓝牙打印机列表成功，共 " + printers.size() + " 个设备");
        return printers;
    }
    
    /**
     * 获取已配对设备列表
     * @return 已配对设备列表
     */
    public List<BluetoothDevice> getPairedDevices() {
        // 检查权限，如果没有权限则自动申请
        if (!hasBluetoothPermission()) {
            Log.d(TAG, "蓝牙权限不足，自动申请权限");
            if (!requestBluetoothPermission()) {
                Log.e(TAG, "蓝牙权限申请失败，无法获取已配对设备列表");
                return new ArrayList<>();
            }
        }
        
        if (bluetoothAdapter == null) {
            Log.e(TAG, "蓝牙适配器为空");
            return new ArrayList<>();
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "蓝牙未启用");
            return new ArrayList<>();
        }
        
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // The bonded set is copied into a new list, so callers may modify the result freely; its
        // content matches getBluetoothPrinters.
        List<BluetoothDevice> devices = new ArrayList<>(pairedDevices);
        
        Log.d(TAG, "获取已配对蓝牙设备列表成功，共 " + devices.size() + " 个设备");
        return devices;
    }
    
    /**
     * 开始发现蓝牙设备
     * @return 是否开始成功
     */
    public boolean startDiscovery() {
        // 检查权限，如果没有权限则自动申请
        if (!hasBluetoothPermission()) {
            Log.d(TAG, "蓝牙权限不足，自动申请权限");
            if (!requestBluetoothPermission()) {
                Log.e(TAG, "蓝牙权限申请失败，无法开始发现");
                return false;
            }
        }
        
        if (bluetoothAdapter == null) {
            Log.e(TAG, "蓝牙适配器为空");
            return false;
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "蓝牙未启用");
            return false;
        }
        
        if (bluetoothAdapter.isDiscovering()) {
            // An active scan is cancelled before availableDevices is cleared, so no late
            // ACTION_FOUND from the old scan refills the list in between.
            bluetoothAdapter.cancelDiscovery();
        }
        
        // 清空旧的设备列表
        availableDevices.clear();
        
        // 先添加已配对设备，去重
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (!containsDevice(availableDevices, device)) {
                availableDevices.add(device);
            }
        }
        
        // 开始发现新设备
        boolean result = bluetoothAdapter.startDiscovery();
        // A false result leaves availableDevices holding only the bonded devices, and no
        // discovery-finished callback follows.
        if (result) {
            Log.d(TAG, "蓝牙设备发现开始成功");
        } else {
            Log.e(TAG, "蓝牙设备发现开始失败");
        }
        return result;
    }
    
    /**
     * 停止发现蓝牙设备
     */
    public void stopDiscovery() {
        // Does nothing when there is no adapter or no scan is running, which lets release call it
        // unconditionally.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            Log.d(TAG, "蓝牙设备发现已停止");
        }
    }
    
    /**
     * 连接蓝牙打印机
     * @param device 蓝牙设备
     * @return 蓝牙连接对象
     */
    public BluetoothPrinterConnection connectPrinter(BluetoothDevice device) {
        // 检查权限，如果没有权限则自动申请
        if (!hasBluetoothPermission()) {
            Log.d(TAG, "蓝牙权限不足，自动申请权限");
            if (!requestBluetoothPermission()) {
                // device may still be null at this point, because the null check comes after the
                // permission step.
                Log.e(TAG, "蓝牙权限申请失败，无法连接设备: " + (device != null ? device.getName() : null));
                return null;
            }
        }
        
        // Returning null here, and for every other failure below, means callers only ever see null
        // or a connected object.
        if (device == null) {
            Log.e(TAG, "蓝牙设备为空");
            return null;
        }
        
        if (bluetoothAdapter == null) {
            Log.e(TAG, "蓝牙适配器为空");
            return null;
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "蓝牙未启用");
            return null;
        }
        
        try {
            // A new connection object is created on every call and the manager keeps no reference
            // to it, so the caller owns what is returned.
            BluetoothPrinterConnection conn = new BluetoothPrinterConnection(context, device);
            // The result of connect decides the outcome: on false the object is dropped without
            // any further calls from this method.
            boolean connected = conn.connect();
            
            if (connected) {
                Log.d(TAG, "蓝牙打印机连接成功: " + device.getName());
                return conn;
            } else {
                Log.e(TAG, "蓝牙打印机连接失败: " + device.getName());
                return null;
            }
            
        } catch (Exception e) {
            // Exceptions from the constructor or from connect give the same null result as a plain
            // failed connection.
            Log.e(TAG, "蓝牙连接失败：" + device.getName(), e);
            return null;
        }
    }
    
    /**
     * 添加蓝牙设备监听器
     * @param listener 监听器
     */
    public void addListener(BluetoothDeviceListener listener) {
        // Null is ignored and an equal listener is not added twice, so each listener gets each
        // event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            Log.d(TAG, "添加蓝牙监听器");
        }
    }
    
    /**
     * 移除蓝牙设备监听器
     * @param listener 监听器
     */
    public void removeListener(BluetoothDeviceListener listener) {
        // Removing a listener that is not registered has no effect, but the log line is still
        // written.
        listeners.remove(listener);
        Log.d(TAG, "移除蓝牙监听器");
    }
    
    /**
     * 检查蓝牙权限
     * @return 是否有权限
     */
    public boolean hasBluetoothPermission() {
        try {
            boolean hasBluetoothPermission = false;
            
            // On API 31 and later both BLUETOOTH_CONNECT and BLUETOOTH_SCAN are tested, the two
            // that requestBluetoothPermission asks for; discovery needs the scan permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ 检查BLUETOOTH_CONNECT和BLUETOOTH_SCAN权限
                hasBluetoothPermission = ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            } else {
                // Android 12以下检查传统蓝牙权限
                hasBluetoothPermission = ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
            }
            
            // 检查位置权限（所有版本都检查）
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(context, 
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, 
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            
            // Location counts as granted if either fine or coarse location is allowed.
            Log.d(TAG, "蓝牙权限检查 - 蓝牙权限: " + hasBluetoothPermission + ", 位置权限: " + hasLocationPermission);
            
            // 必须同时有蓝牙权限和位置权限才能进行蓝牙操作
            return hasBluetoothPermission && hasLocationPermission;
            
        } catch (Exception e) {
            Log.e(TAG, "检查蓝牙权限失败: " + e.getMessage(), e);
            // Any exception during the check is treated as missing permission, so callers fail
            // closed.
            return false;
        }
    }
    
    /**
     * 申请蓝牙权限
     * @return 是否已获得权限
     */
    public boolean requestBluetoothPermission() {
        try {
            // 检查是否已有权限
            if (hasBluetoothPermission()) {
                Log.d(TAG, "蓝牙权限已满足，无需申请");
                return true;
            }
            
            // 检查是否正在申请权限
            if (isRequestingPermission) {
                // A second call made while a dialog is pending returns false at once instead of
                // waiting for the first request.
                Log.d(TAG, "权限申请正在进行中，请稍候");
                return false;
            }
            
            // 检查context是否为Activity
            if (!(context instanceof Activity)) {
                // An Application or Service context cannot show the system dialog, so the method
                // fails without setting the pending flag.
                Log.e(TAG, "Context不是Activity，无法申请权限");
                return false;
            }
            
            Activity activity = (Activity) context;
            // The flag is set before the dialog is sent. It is cleared by
            // onRequestPermissionsResult, a successful poll, a timeout, an interrupt, release, or
            // a dispatch error.
            isRequestingPermission = true;
            
            // 确定需要申请的权限
            List<String> permissionsToRequest = new ArrayList<>();
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
                if (ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH);
                }
                if (ContextCompat.checkSelfPermission(context, 
                    Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.BLUETOOTH_ADMIN);
                }
            }
            
            // 检查位置权限（所有版本都需要）
            if (ContextCompat.checkSelfPermission(context, 
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, 
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Only fine location is requested when neither location permission is held;
                // granting either one later satisfies hasBluetoothPermission.
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            
            // This is reached only when permissions were granted between the first check and these
            // per-permission checks.
            if (permissionsToRequest.isEmpty()) {
                // 所有权限都已满足
                return true;
            }
            
            Log.d(TAG, "申请蓝牙权限: " + String.join(", ", permissionsToRequest));
            
            // 在主线程中申请权限
            activity.runOnUiThread(() -> {
                try {
                    // requestPermissions is posted to the UI thread. The result comes back to the
                    // Activity with PERMISSION_REQUEST_CODE, and the Activity has to pass it to
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(activity, 
                        permissionsToRequest.toArray(new String[0]), 
                        PERMISSION_REQUEST_CODE);
                    Log.d(TAG, "蓝牙权限申请已发送");
                } catch (Exception e) {
                    Log.e(TAG, "发送权限申请失败: " + e.getMessage(), e);
                    // Clearing the flag when the dialog cannot be sent lets the polling loop in
                    // waitForPermissionResult exit early.
                    isRequestingPermission = false;
                }
            });
            
            // 等待权限结果
            return waitForPermissionResult();
            
        } catch (Exception e) {
            Log.e(TAG, "请求蓝牙权限失败: " + e.getMessage(), e);
            isRequestingPermission = false;
            return false;
        }
    }
    
    /**
     * 等待权限结果
     * @return 是否获得权限
     */
    private boolean waitForPermissionResult() {
        // Polls every 100 ms for at most 5000 ms, so there are at most 50 permission checks before
        // giving up. The main thread is not held: the result reaches onRequestPermissionsResult
        // there later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        try {
            // 等待最多5秒钟
            int maxWaitTime = 5000;
            int waitInterval = 100;
            int totalWaitTime = 0;
            
            // The loop stops when the flag is cleared (by the result callback, a failed dispatch
            // or release), when the time runs out, or when permission is seen as granted.
            while (isRequestingPermission && totalWaitTime < maxWaitTime) {
                Thread.sleep(waitInterval);
                totalWaitTime += waitInterval;
                
                // 每次等待后检查权限状态
                if (hasBluetoothPermission()) {
                    Log.d(TAG, "蓝牙权限申请成功");
                    isRequestingPermission = false;
                    return true;
                }
            }
            
            // 超时或权限申请完成
            if (totalWaitTime >= maxWaitTime) {
                Log.w(TAG, "权限申请超时");
                // The flag is reset only on timeout. If the loop ended because the callback
                // cleared it, the flag is already false.
                isRequestingPermission = false;
            }
            
            // 最终检查权限状态
            return hasBluetoothPermission();
            
        } catch (InterruptedException e) {
            Log.e(TAG, "等待权限申请结果被中断: " + e.getMessage(), e);
            // An interrupt ends the wait with false and clears the pending flag, so later calls
            // can request again.
            isRequestingPermission = false;
            return false;
        }
    }
    
    /**
     * 处理权限申请结果
     * @param requestCode 权限请求码
     * @param permissions 权限列表
     * @param grantResults 授权结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes are ignored, so the host can forward every permission
        // result here.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            isRequestingPermission = false;
            
            // An empty grantResults array, as produced when the dialog is dismissed, leaves
            // allGranted true. Only the log depends on it, because the polling loop rechecks the
            // real permission state.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                Log.d(TAG, "蓝牙权限申请成功");
            } else {
                Log.w(TAG, "蓝牙权限申请失败");
            }
        }
    }
    
    /**
     * 从Intent中获取蓝牙设备
     * @param intent Intent
     * @return 蓝牙设备
     */
    private static BluetoothDevice getDeviceFromIntent(Intent intent) {
        // API 33 added the typed getParcelableExtra overload; older versions use the untyped one
        // with a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        } else {
            @SuppressWarnings("deprecation")
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            return device;
        }
    }
    
    /**
     * 检查设备是否已存在于列表中
     * @param devices 设备列表
     * @param device 要检查的设备
     * @return 是否已存在（设备或地址为空时也返回true）
     */
    private static boolean containsDevice(List<BluetoothDevice> devices, BluetoothDevice device) {
        // A null device or address is reported as already present, so callers never add it to the
        // list.
        if (device == null || device.getAddress() == null) {
            return true;
        }
        
        for (BluetoothDevice existingDevice : devices) {
            // Devices are compared by address, not by object identity, because the bonded set and
            // broadcasts can hand out different BluetoothDevice objects for the same hardware.
            if (device.getAddress().equals(existingDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        try {
            // 停止发现
            stopDiscovery();
            
            // 注销广播接收器
            if (bluetoothReceiver != null) {
                // If registration failed in the constructor, unregistering throws; that exception
                // is caught below and only logged.
                context.unregisterReceiver(bluetoothReceiver);
                Log.d(TAG, "注销蓝牙广播接收器");
            }
        } catch (Exception e) {
            Log.e(TAG, "注销广播接收器失败", e);
        }
        
        // 清理资源
        listeners.clear();
        // Resetting the flag makes any waitForPermissionResult loop running on another thread stop
        // at its next check.
        isRequestingPermission = false;
    }
    
    /**
     * 蓝牙设备监听器接口
     */
    public interface BluetoothDeviceListener {
        /**
         * 发现设备时回调
         * @param device 蓝牙设备
         */
        void onDeviceFound(BluetoothDevice device);
        
        /**
         * 设备搜索完成时回调
         */
        void onDiscoveryFinished();
        
        /**
         * 配对状态变化时回调
         * @param device 蓝牙设备
         * @param bondState 配对状态
         */
        void onBondStateChanged(BluetoothDevice device, int bondState);
    }
}

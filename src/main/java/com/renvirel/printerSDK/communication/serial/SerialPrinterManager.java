/*
 * Scans a fixed list of common serial device nodes and reports those that exist and are readable
 * and writable. It can also try to open up a node's permissions by running chmod 666 through su,
 * and it builds a SerialPrinterConnection that is returned only if connect() succeeds.
 */
package com.renvirel.printerSDK.communication.serial;

import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 串口打印机管理器
 */
public class SerialPrinterManager {
    private final static String TAG = "SerialPrinterManager";
    private static final String[] SERIAL_PATHS = {"/dev/ttyS0", "/dev/ttyS1",
            "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyUSB0",
            "/dev/ttyUSB1", "/dev/ttyACM0", "/dev/ttyACM1"
    };
    /**
     * Offered to callers; connectPrinter does not check the rate against this list.
     */
    public static final int[] BAUD_RATES = {
            9600, 19200, 38400, 57600, 115200
    };

    public List<String> getSerialDevices() {
        List<String> availableDevices = new ArrayList<>();

        // The result keeps the order of SERIAL_PATHS and skips nodes that fail the check.
        for (String path : SERIAL_PATHS) {
            if (isSerialDeviceAvailable(path)) {
                availableDevices.add(path);
            }
        }

        return availableDevices;
    }

    public boolean isSerialDeviceAvailable(String devicePath) {
        File device = new File(devicePath);
        // A node that exists but lacks read or write permission counts as unavailable;
        // setSerialDevicePermission may change that.
        return device.exists() && device.canRead() && device.canWrite();
    }

    public boolean setSerialDevicePermission(String devicePath) {
        try {
            // 尝试设置设备权限
            Process process = Runtime.getRuntime().exec("su");
            // 路径加单引号，避免被 shell 解释
            String quotedPath = "'" + String.valueOf(devicePath).replace("'", "'\\''") + "'";
            String command = "chmod 666 " + quotedPath + "\n";
            process.getOutputStream().write(command.getBytes());
            process.getOutputStream().flush();
            // 关闭输入，让 su 执行完后退出
            process.getOutputStream().close();

            int result = process.waitFor();
            // True only for exit code 0; any exception, such as su being absent, gives false.
            return result == 0;
        } catch (Exception e) {
            Log.e(TAG, "设置串口权限失败: " + e.getMessage());
            return false;
        }
    }

    public PrinterConnection connectPrinter(String devicePath, int baudRate) {
        SerialPrinterConnection conn = new SerialPrinterConnection(devicePath, baudRate);
        boolean ok = conn.connect();
        if(!ok) {
            Log.e(TAG, "串口连接失败：" + devicePath + ", baud=" + baudRate);
            // Callers get null on failure, and the failed connection's lastError is not passed on.
            return null;
        }
        return conn;
    }

    public void release() {

    }
}

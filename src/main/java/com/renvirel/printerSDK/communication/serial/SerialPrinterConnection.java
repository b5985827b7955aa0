/*
 * Sets a serial device node's speed and raw mode with stty, then treats it as a file, opening it
 * once for reading and once for writing, and starts a "SERIAL-RX" thread that checks available()
 * and moves any bytes into rxBuffer, sleeping 20 ms when nothing is waiting. read() polls that
 * buffer with a timeout instead of reading the device. lastError holds the message of the most
 * recent failure and is reset to null by a successful connect, write, read or disconnect;
 * getLastError() exposes it. A write failure tears the connection down, so later calls report
 * "not connected".
 */
package com.renvirel.printerSDK.communication.serial;

import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.communication.RxByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 串口打印机连接，采集来自串口的数据。
 */
public class SerialPrinterConnection implements PrinterConnection {
    private final static String TAG = "SerialPrinterConnection";
    private static final int TIMEOUT = 5000;

    private String devicePath;
    private int baudRate;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    /**
     * Null means the last tracked operation succeeded; the listener thread can also set it.
     */
    private String lastError = null;
    private Thread listenThread;
    private volatile boolean listening = false;
    private final RxByteBuffer rxBuffer = new RxByteBuffer(); // 内部缓冲区

    public SerialPrinterConnection(String devicePath, int baudRate) {
        this.devicePath = devicePath;
        this.baudRate = baudRate;
    }

    @Override
    public boolean connect() {
        try {
            // 打开串口设备文件
            File device = new File(devicePath);
            // A missing node is reported without throwing, and nothing has been opened yet, so no
            // cleanup is needed.
            if (!device.exists()) {
                lastError = "串口设备不存在: " + devicePath;
                Log.e(TAG, lastError);
                return false;
            }

            // A link that is still open is closed first, with its listener thread.
            disconnect();

            // stty sets the node's speed and raw mode (no echo, no newline or control-character
            // handling); where stty is missing or refuses, the node keeps its current settings.
            try {
                Process stty = new ProcessBuilder("stty", "-F", devicePath, String.valueOf(baudRate),
                        "raw", "-echo").redirectErrorStream(true).start();
                if (stty.waitFor() != 0) {
                    Log.w(TAG, "串口参数设置失败: " + devicePath + ", baud=" + baudRate);
                }
            } catch (IOException e) {
                Log.w(TAG, "串口参数设置失败: " + e.getMessage());
            }

            // isConnected() depends only on both of these fields being non-null, not on any device
            // state.
            inputStream = new FileInputStream(device);
            outputStream = new FileOutputStream(device);

            lastError = null;

            // 清空缓冲区
            rxBuffer.clear();

            // 启动监听线程
            startListening();

            return true;
        } catch (Exception e) {
            lastError = "串口连接失败: " + e.getMessage();
            Log.e(TAG, lastError, e);
            // Closes any stream already opened, e.g. when the input stream opened but the output
            // stream failed.
            disconnect();
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        // The listener polls available() rather than blocking in read, so it notices
        // listening=false within about one 20 ms sleep, before the streams are closed.
        stopListening();

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            // 清空缓冲区
            rxBuffer.clear();

            lastError = null;
            return true;
        } catch (IOException e) {
            lastError = "串口断开连接失败: " + e.getMessage();
            Log.e(TAG, lastError, e);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        return inputStream != null && outputStream != null;
    }

    @Override
    public boolean write(byte[] data) {
        if (!isConnected()) {
            lastError = "串口未连接";
            return false;
        }

        try {
            outputStream.write(data);
            outputStream.flush();
            lastError = null;
            return true;
        } catch (IOException e) {
            lastError = "串口写入数据失败: " + e.getMessage();
            Log.e(TAG, lastError, e);
            // After a failed write both streams are closed, so isConnected() turns false for later
            // calls.
            disconnect();
            return false;
        }
    }

    @Override
    public byte[] read() {
        return read(TIMEOUT);
    }

    @Override
    public byte[] read(int timeout) {
        if (!isConnected()) {
            lastError = "串口未连接";
            return null;
        }

        // 从内建缓冲区(rxBuffer)读取监听线程采集的数据
        byte[] result = rxBuffer.poll(timeout);

        if (result != null && result.length > 0) {
            lastError = null;
            return result;
        } else {
            // Null and empty results are both recorded as a timeout.
            lastError = "串口读取超时";
            return null;
        }
    }

    @Override
    public void clearInput() {
        rxBuffer.clear();
    }

    public String getLastError() {
        return lastError;
    }

    private void startListening() {
        // 避免重复启动
        if (listenThread != null && listenThread.isAlive()) {
            return;
        }

        listening = true;

        listenThread = new Thread(() -> {
            byte[] buffer = new byte[1024];

            while (listening && isConnected()) {
                try {
                    // Local copy guards against disconnect() setting the field to null
                    // concurrently.
                    FileInputStream in = inputStream;
                    if (in == null) {
                        break;
                    }

                    // Reading only when bytes are reported keeps the loop from blocking, so the
                    // listening flag is checked regularly.
                    if (in.available() > 0) {
                        int len = in.read(buffer);

                        if (len > 0) {
                            rxBuffer.offer(buffer, 0, len);
                            Log.d(TAG, "收到串口数据: " + bytesToHex(buffer, len) + " (长度: " + len + ")");
                        }
                    } else {
                        // 短暂睡眠以减少CPU占用
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ie) {
                            // The interrupt sent by stopListening wakes the sleep and ends the
                            // loop here.
                            break;
                        }
                    }
                } catch (IOException e) {
                    // Errors that occur after stopping has begun are neither recorded nor logged.
                    if (listening) {
                        lastError = "串口读取数据失败: " + e.getMessage();
                        Log.e(TAG, lastError, e);
                    }
                    break;
                }
            }

            listening = false;
        }, "SERIAL-RX");

        listenThread.start();
    }

    private void stopListening() {
        listening = false;

        if (listenThread != null) {
            listenThread.interrupt();
            try {
                // Waits at most 500 ms; the field is cleared even if the thread is still alive.
                listenThread.join(500);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            listenThread = null;
        }

        // 清空缓冲区
        rxBuffer.clear();
    }

    // 工具方法：字节数组转十六进制字符串
    private String bytesToHex(byte[] bytes, int length) {
        // E.g. bytes 0x0A,0xFF with length 2 give "0A FF ", with a trailing space.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString();
    }
}

/*
 * Implements the printer transport over a Bluetooth SPP socket. connect opens an RFCOMM socket,
 * falling back to an insecure one if the first attempt fails, then starts a background thread that
 * copies all incoming bytes into an RxByteBuffer. read never touches the stream directly; it polls
 * that buffer with a timeout. write goes straight to the output stream and flushes. disconnect
 * stops the listener before closing the streams and the socket, and both connect and disconnect
 * empty the buffer.
 */
package com.renvirel.printerSDK.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.communication.RxByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinterConnection implements PrinterConnection {
    private static final String TAG = "BluetoothPrinterConnection";

    // SPP (Serial Port Profile) UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Default wait in milliseconds for read() with no argument; it is passed on to
     * RxByteBuffer.poll.
     */
    private static final int TIMEOUT = 5000; // 超时时间，单位毫秒

    private Context context;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    // 接收緩衝與監聽執行緒
    private final RxByteBuffer rxBuffer = new RxByteBuffer();
    /**
     * volatile so that the false written by stopListening on the caller's thread is seen by the
     * BT-RX loop without locking.
     */
    private volatile boolean listening = false;
    private Thread listenThread;

    public BluetoothPrinterConnection(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public boolean connect() {
        try {
            if (device == null) {
                Log.e(TAG, "蓝牙设备为空");
                return false;
            }

            // 取消任何当前的蓝牙设备发现
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // An ongoing device scan slows down RFCOMM connects, so it is cancelled before the
            // socket is opened.
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            // A link that is still open is closed first, with its listener thread.
            disconnect();

            // 创建socket
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

            if (socket == null) {
                Log.e(TAG, "无法创建蓝牙Socket");
                return false;
            }

            // 尝试连接
            try {
                // Blocks until the link is up or fails. On IOException the first socket is closed
                // and an insecure socket is tried. If that also fails, its exception reaches the
                // outer catch, which calls disconnect and returns false.
                socket.connect();
            } catch (IOException e) {
                Log.w(TAG, "安全连接失败，尝试不安全连接: " + e.getMessage());

                // 关闭之前的socket
                try {
                    socket.close();
                } catch (Exception ex) {
                    // 忽略
                }

                // 创建不安全连接
                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                } catch (IOException e2) {
                    Log.e(TAG, "不安全连接也失败: " + e2.getMessage(), e2);
                    throw e2;
                }
            }

            // 获取输入输出流
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            // Clearing here ensures that bytes left from an earlier session cannot be returned as
            // replies to this one.
            rxBuffer.clear();

            Log.i(TAG, "蓝牙设备连接成功: " + device.getName());

            // 啟動背景監聽，讓 read() 能收到主動回覆
            startListening();

            return true;
        } catch (IOException e) {
            Log.e(TAG, "蓝牙连接失败: " + e.getMessage(), e);
            // Releases a half-opened socket. This is harmless when nothing was opened, because
            // every field is null-checked.
            disconnect();
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        // 先停止監聽
        stopListening();
        // Resources close in the order output, input, socket; an IOException at any step skips the
        // later steps and returns false.
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }

            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }
            rxBuffer.clear();

            Log.i(TAG, "蓝牙设备已断开连接");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "蓝牙断开连接失败: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // A socket that was never created, or that disconnect has released, counts as not
        // connected.
        return socket != null && socket.isConnected();
    }

    @Override
    public boolean write(byte[] data) {
        if (!isConnected()) {
            Log.e(TAG, "蓝牙设备未连接");
            return false;
        }

        try {
            outputStream.write(data);
            outputStream.flush();
            Log.d(TAG, "数据写入成功: " + data.length + " 字节");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "蓝牙写入数据失败: " + e.getMessage(), e);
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
            Log.e(TAG, "蓝牙设备未连接");
            return null;
        }

        // 从背景接收缓冲中取数据
        byte[] data = rxBuffer.poll(timeout);
        if (data != null && data.length > 0) {
            Log.d(TAG, "数据读取成功: " + data.length + " 字节");
            return data;
        }

        Log.d(TAG, "蓝牙读取超时或无数据");
        return null;
    }

    @Override
    public void clearInput() {
        // Drops only the bytes already buffered; bytes the listener is reading at that moment may
        // arrive right afterwards.
        rxBuffer.clear();
    }

    // ================= 背景監聽 =================

    private void startListening() {
        // Prevents a second listener from starting while one is alive, since both would read from
        // the same stream.
        if (listenThread != null && listenThread.isAlive()) return;
        listening = true;
        listenThread = new Thread(new Runnable() {
            @Override public void run() {
                byte[] buf = new byte[1024];
                // The loop ends when listening turns false, the socket disconnects, the stream is
                // missing, read returns -1, or read throws; in every case listening is reset to
                // false on exit.
                while (listening && isConnected()) {
                    try {
                        InputStream in = inputStream;
                        if (in == null) {
                            break;
                        }
                        // Blocks until data arrives; only the first n bytes of buf are valid, and
                        // offer copies them before buf is reused.
                        int n = in.read(buf);
                        if (n > 0) {
                            rxBuffer.offer(buf, 0, n);
                            Log.d(TAG, "收到蓝牙数据: " + bytesToHex(buf, n) + " (长度: " + n + ")");
                        } else if (n < 0) {
                            Log.w(TAG, "蓝牙输入流已关闭");
                            break;
                        }
                    } catch (IOException e) {
                        // An IOException caused by stopListening closing the stream is expected,
                        // so it is logged only while listening is still true.
                        if (listening) {
                            Log.e(TAG, "蓝牙读取数据失败: " + e.getMessage());
                        }
                        break;
                    }
                }
                listening = false;
            }
        }, "BT-RX");
        listenThread.start();
    }

    private void stopListening() {
        // The flag is cleared first so the loop does not log the close as an error. The stream is
        // then closed to break a blocking read that interrupt alone would not end.
        listening = false;
        // 關閉輸入流以中止阻塞讀取
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception ignore) {
        }
        if (listenThread != null) {
            listenThread.interrupt();
            try {
                // Waits at most 500 ms for the thread to finish; the reference is dropped even if
                // it is still running.
                listenThread.join(500);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
            listenThread = null;
        }
        rxBuffer.clear();
    }

    /**
     * 字节数组转16进制字符串
     */
    private String bytesToHex(byte[] bytes, int length) {
        // Formats each byte as two uppercase hex digits plus a space and reads only the first
        // length bytes; for example, {0x1B, 0x40} with length 2 gives "1B 40 ".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString();
    }
}

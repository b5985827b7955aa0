/*
 * Opens a TCP socket to the given host and port and starts a background "NET-RX" thread that
 * blocks on the socket input and pushes each received chunk into rxBuffer. Callers' read() never
 * touches the socket; it only polls rxBuffer, while write() goes straight to the socket output.
 * connect() must succeed before write() or read() do anything. disconnect() first stops the
 * listener by closing the socket, then closes the streams and empties the buffer.
 */
package com.renvirel.printerSDK.communication.network;

import android.util.Log;

import com.renvirel.printerSDK.communication.PrinterConnection;
import com.renvirel.printerSDK.communication.RxByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 网络打印机连接，作为数据的采集者
 */
public class NetworkPrinterConnection implements PrinterConnection {
    private final static String TAG = "NetworkPrinterConnection";
    /**
     * Used both as the connect timeout in milliseconds and as the default wait for read().
     */
    private static final int TIMEOUT = 5000;

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String host;
    private int port;
    private Thread listenThread;
    /**
     * Volatile so the listener thread sees the false written by stopListening without extra
     * locking.
     */
    private volatile boolean listening = false;
    /**
     * Written by the listener thread and drained by read() and clearInput() on caller threads;
     * cleared on connect and disconnect so bytes from an earlier session are never returned.
     */
    private final RxByteBuffer rxBuffer = new RxByteBuffer(); // 内部缓冲区

    public NetworkPrinterConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean connect() {
        try {
            // A link that is still open is closed first, with its listener thread.
            disconnect();
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            socket.connect(socketAddress, TIMEOUT);
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // 清空缓冲区
            rxBuffer.clear();

            Log.i(TAG, "网络打印机连接成功: " + host + ":" + port);

            // 启动监听线程
            startListening();

            return true;
        } catch (IOException e) {
            Log.e(TAG, "网络打印机连接失败: " + e.getMessage(), e);
            // Releases a half-opened socket; the method returns false whatever disconnect()
            // returns.
            disconnect();
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        // Must run before the streams are closed: stopListening closes the socket, which unblocks
        // the listener's read so the join can finish.
        stopListening();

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

            // 清空缓冲区
            rxBuffer.clear();

            Log.i(TAG, "网络打印机已断开连接");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "网络打印机断开连接失败: " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected() stays true after close, so the isClosed() check is what makes a
        // closed socket count as disconnected.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public boolean write(byte[] data) {
        if (!isConnected()) {
            Log.e(TAG, "网络打印机未连接");
            return false;
        }

        try {
            outputStream.write(data);
            outputStream.flush();
            Log.d(TAG, "数据写入成功: " + data.length + " 字节");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "网络打印机写入数据失败: " + e.getMessage(), e);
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
            Log.e(TAG, "网络打印机未连接");
            return null;
        }

        // 从内建缓冲区(rxBuffer)读取监听线程采集的数据
        byte[] result = rxBuffer.poll(timeout);

        // A null result and an empty array are both treated as a timeout and reported as null.
        if (result != null && result.length > 0) {
            Log.d(TAG, "数据读取成功: " + result.length + " 字节");
            return result;
        } else {
            Log.d(TAG, "网络读取超时或无数据");
            return null;
        }
    }

    @Override
    public void clearInput() {
        rxBuffer.clear();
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
                    // 检查输入流是否可用
                    InputStream in = inputStream;
                    if (in == null) {
                        break;
                    }

                    // Blocks until bytes arrive, the peer closes the stream (-1), or the socket is
                    // closed locally.
                    int len = in.read(buffer);

                    if (len > 0) {
                        rxBuffer.offer(buffer, 0, len);
                        Log.d(TAG, "收到网口数据: " + bytesToHex(buffer, len) + " (长度: " + len + ")");
                    } else if (len < 0) {
                        // EOF
                        Log.w(TAG, "网络输入流已关闭");
                        break;
                    }
                    // len == 0 不处理
                } catch (IOException e) {
                    // After stopListening the closed socket makes read throw; listening is already
                    // false then, so that expected exception is not logged.
                    if (listening) {
                        Log.e(TAG, "网络读取数据失败: " + e.getMessage());
                    }
                    break;
                }
            }

            // Reset here as well so the flag is false after EOF or an error, not only after
            // stopListening.
            listening = false;
        }, "NET-RX");

        listenThread.start();
    }

    private void stopListening() {
        listening = false;

        try {
            // 关闭Socket以中断阻塞的读取
            if (socket != null) {
                // Closing the socket is what breaks a blocked socket read; interrupt() alone does
                // not unblock socket I/O.
                socket.close();
            }
        } catch (Exception ignored) {
        }

        if (listenThread != null) {
            listenThread.interrupt();
            try {
                // Waits at most 500 ms; the field is cleared even if the thread has not finished
                // by then.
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
        // Only the first length bytes are used, each followed by a space; e.g. bytes 0x1B,0x40
        // with length 2 give "1B 40 ".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString();
    }
}

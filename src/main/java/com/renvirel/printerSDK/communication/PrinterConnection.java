/*
 * Defines the transport contract that a printer link must satisfy: opening and closing it,
 * checking whether it is up, sending raw bytes, and reading replies either with a default wait or
 * with a given timeout.
 */
package com.renvirel.printerSDK.communication;

/**
 * 打印机连接接口
 * 定义打印机连接的基本操作方法
 */
public interface PrinterConnection {
    
    /**
     * 连接打印机
     * 
     * @return 是否连接成功
     */
    boolean connect();
    
    /**
     * 断开连接
     * 
     * @return 是否断开成功
     */
    boolean disconnect();
    
    /**
     * 检查连接状态
     * 
     * @return 是否已连接
     */
    boolean isConnected();
    
    /**
     * 发送数据到打印机
     * 
     * @param data 要发送的字节数据
     * @return 是否发送成功
     */
    boolean write(byte[] data);
    
    /**
     * 从打印机读取数据
     * 用于读取打印机状态信息
     * 
     * @return 读取到的字节数据，失败返回null
     */
    byte[] read();

    /**
     * Like read(), but waits at most the given time; the Bluetooth implementation treats this as
     * milliseconds and returns null on timeout.
     */
    byte[] read(int timeout);

    /**
     * Discards bytes that were received but not yet read, so the next read sees only later
     * replies.
     */
    void clearInput();
}

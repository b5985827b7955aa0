/*
 * Passes bytes from a producer thread to a consumer that blocks until data arrives or a deadline
 * passes. offer appends bytes and wakes any waiters. poll returns everything gathered so far as
 * one array and empties the buffer, and clear drops the buffered bytes. All access goes through
 * one private lock.
 */
package com.renvirel.printerSDK.communication;

import java.io.ByteArrayOutputStream;

/**
 * 簡單的接收緩衝（按位元組累積，阻塞式 poll）
 */
public final class RxByteBuffer {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Object lock = new Object();

    public void offer(byte[] src, int off, int len) {
        // Null or empty input returns at once without taking the lock.
        if (src == null || len <= 0) return;
        synchronized (lock) {
            buffer.write(src, off, len);
            lock.notifyAll();
        }
    }

    public void offer(byte[] src) {
        if (src == null || src.length == 0) return;
        offer(src, 0, src.length);
    }

    /**
     * 等待最多 timeoutMs 毫秒收集到資料，回傳快照後清空。
     * @return 收到的資料，逾時或被中斷回傳 null
     */
    public byte[] poll(int timeoutMs) {
        // A negative timeout counts as zero, so poll on an empty buffer then returns null
        // immediately.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        synchronized (lock) {
            // The loop re-checks the buffer after every wake-up, which covers spurious and early
            // wakes; for example, a 500 ms poll woken at 200 ms with nothing yet waits the
            // remaining 300 ms.
            while (buffer.size() == 0) {
                long remain = deadline - System.currentTimeMillis();
                if (remain <= 0) return null;
                try {
                    lock.wait(remain);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            byte[] out = buffer.toByteArray();
            buffer.reset();
            return out;
        }
    }

    public void clear() {
        synchronized (lock) {
            buffer.reset();
        }
    }
}

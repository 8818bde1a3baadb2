/*
 * A single daemon thread waits for a connect request, opens the socket, then blocks reading
 * PushPackage frames and hands each to ConnectionManager. Other threads steer it through connect,
 * close and write. connect and close both shut the current socket, which breaks the blocking read,
 * and the volatile socket field then tells the loop whether the drop was requested or happened on
 * its own.
 */
package com.cocos.push.service;

import com.cocos.push.service.manager.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 长连接收发线程：连接推送服务器，读取服务器下发的包并交给 ConnectionManager
 */
final class TransThread extends Thread {

    /**
     * Guards domain and port; a non-null domain is a pending connect request, which run consumes
     * by resetting it to null.
     */
    private final Object lock = new Object();

    private String domain;

    private int port;

    private volatile Socket socket;

    private volatile boolean closed = false;

    TransThread() {
        super("CCPushTrans");
        setDaemon(true);
    }

    /** 请求连接（已有连接则断开重连）；在本线程中执行 */
    void connect(String domain, int port) {
        // Closing first makes the blocked read fail, and because socket is then null rather than
        // the old one, run skips the reconnect and takes the new address.
        closeSocket();
        synchronized (lock) {
            this.domain = domain;
            this.port = port;
            lock.notifyAll();
        }
    }

    boolean write(byte[] content) {
        Socket s = socket;
        if (s == null) {
            return false;
        }
        try {
            OutputStream out = s.getOutputStream();
            // Writers on different threads lock the stream so their frames do not interleave.
            synchronized (out) {
                out.write(content);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            Logger.debug("TransThread write failed. " + e);
            return false;
        }
    }

    void close() {
        closed = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        // Notifying wakes a run waiting for a request; closing the socket ends a blocking read.
        closeSocket();
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void run() {
        while (!closed) {
            String host;
            int target;
            synchronized (lock) {
                while (domain == null && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                host = domain;
                target = port;
                domain = null;
            }
            if (closed) {
                break;
            }
            Socket s = new Socket();
            try {
                Logger.info("cocos push connect " + host + ":" + target);
                s.connect(new InetSocketAddress(host, target), 20 * 1000);
                socket = s;
                // close may have run during connect while socket was still null, so the new socket
                // is shut here instead.
                if (closed) {
                    closeSocket();
                    break;
                }
            } catch (IOException e) {
                Logger.info("cocos push connect failed. " + e);
                if (!closed) {
                    ConnectionManager.onConnectFailed();
                }
                // After a failure the loop waits again because the request was already consumed; a
                // new connect call is needed to retry.
                continue;
            }
            ConnectionManager.onConnectSucceed();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (!closed && socket == s) {
                    ConnectionManager.onMessageReceived(PushPackage.read(in));
                }
            } catch (IOException e) {
                Logger.debug("TransThread read end. " + e);
            }
            // Only a drop nobody requested reaches here: the socket is cleared and onReconnect is
            // posted to the main thread.
            if (!closed && socket == s) {
                closeSocket();
                MainThreadHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionManager.onReconnect();
                    }
                });
            }
        }
    }
}

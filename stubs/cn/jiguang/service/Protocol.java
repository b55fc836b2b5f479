// A stand-in for the push library's native connection library: its Java face (the members the library calls),
// done over a plain TCP socket. Connections are numbered handles; packets are framed by their leading U16 length.
package cn.jiguang.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public final class Protocol {
    private static final AtomicLong nextHandle = new AtomicLong(1L);
    private static final Map<Long, Socket> sockets = new ConcurrentHashMap<>();
    private static final Map<Long, ReentrantLock> writeLocks = new ConcurrentHashMap<>();

    private Protocol() {
    }

    // Connects; the handle (> 0) or -1 when the server cannot be reached.
    public static long Connect(String host, int port, int timeoutSeconds) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
        } catch (IOException | IllegalArgumentException e) {
            closeQuietly(socket);
            return -1L;
        }
        long handle = nextHandle.getAndIncrement();
        sockets.put(handle, socket);
        writeLocks.put(handle, new ReentrantLock());
        return handle;
    }

    // Writes one packet; the bytes written, -1 when the connection is gone, -2 when another write holds it past the time-out.
    public static int SendData(long handle, byte[] data, int timeoutSeconds) {
        Socket socket = sockets.get(handle);
        ReentrantLock lock = writeLocks.get(handle);
        if (socket == null || lock == null) {
            return -1;
        }
        try {
            if (!lock.tryLock(timeoutSeconds, TimeUnit.SECONDS)) {
                return -2;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -2;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            return -1;
        } finally {
            lock.unlock();
        }
    }

    // Blocks for the next whole packet (its length field included); null once the connection is closed.
    public static byte[] RecvPacket(long handle) {
        Socket socket = sockets.get(handle);
        if (socket == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readUnsignedShort();
            if (length < 2) {
                return null;
            }
            byte[] packet = new byte[length];
            packet[0] = (byte) (length >>> 8);
            packet[1] = (byte) length;
            in.readFully(packet, 2, length - 2);
            return packet;
        } catch (IOException e) {
            return null;
        }
    }

    public static void Close(long handle) {
        writeLocks.remove(handle);
        Socket socket = sockets.remove(handle);
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}

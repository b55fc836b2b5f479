/*
 * Stand-in for the push server, which can't be had here. A TCP server on loopback that takes the library's
 * connections (made by cn.jiguang.service.Protocol) and answers every packet it reads by its request id (rid):
 * the answer carries the packet's head back (version, user id, session id, rid) with a body holding the code 0,
 * as a heartbeat answer (command 2) to a heartbeat and as a response (command 3) to any other request.
 * A registration (command 1, the device's udid as the body: U16 byte count and UTF-8 bytes) is answered with the
 * code 0, the uid (the same for a udid it has seen, a new one for a new udid), a new token and the time (ms).
 * Packet: U16 length, U8 version, U8 command, U64 uid, U32 sid, U64 rid, then the body (big-endian).
 * Run: java -cp target/classes stubs.push.PushServerStandIn [port]
 * and point the library at it with the system property jpush.server=127.0.0.1:<port>.
 */
package stubs.push;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PushServerStandIn {
    static final int HEAD_LENGTH = 24;
    static final int REGISTER = 1;
    static final int HEARTBEAT = 2;
    static final int RESPONSE = 3;

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger registrations = new AtomicInteger();
    private final Map<String, Long> uids = new ConcurrentHashMap<>();
    private final AtomicLong lastUid = new AtomicLong(1000L);
    private final boolean echo;

    public PushServerStandIn(int port, boolean echo) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.echo = echo;
    }

    // "host:port" for the jpush.server setting.
    public String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public PushServerStandIn start() {
        Thread acceptor = new Thread(this::accept, "push-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        dropClients();
    }

    // Closes the open connections, as a server that loses them.
    public void dropClients() {
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        clients.clear();
    }

    public int connections() {
        return connections.get();
    }

    public int heartbeats() {
        return heartbeats.get();
    }

    public int requests() {
        return requests.get();
    }

    public int registrations() {
        return registrations.get();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                log("connection " + connections.incrementAndGet() + " from " + client.getRemoteSocketAddress());
                Thread reader = new Thread(() -> serve(client), "push-stand-in-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                int length = in.readUnsignedShort();
                byte[] rest = new byte[Math.max(0, length - 2)];
                in.readFully(rest);
                if (length < HEAD_LENGTH) {
                    log("short packet of " + length + " bytes ignored");
                    continue;
                }
                out.write(answer(ByteBuffer.wrap(rest)));
                out.flush();
            }
        } catch (IOException e) {
            clients.remove(client);
            log("connection closed");
        }
    }

    // The head read back, the command made the answer's, with the code 0 as the body.
    private byte[] answer(ByteBuffer head) {
        int version = head.get() & 0xFF;
        int command = head.get() & 0xFF;
        long uid = head.getLong();
        int sid = head.getInt();
        long rid = head.getLong();
        if (command == REGISTER) {
            return register(head, version, sid, rid);
        }
        if (command == HEARTBEAT) {
            log("heartbeat " + heartbeats.incrementAndGet() + " (uid " + uid + ", rid " + rid + ") answered");
        } else {
            log("request " + requests.incrementAndGet() + " command " + command + " rid " + rid + " answered");
        }
        ByteBuffer reply = ByteBuffer.allocate(HEAD_LENGTH + 2);
        reply.putShort((short) (HEAD_LENGTH + 2)).put((byte) version).put((byte) (command == HEARTBEAT ? HEARTBEAT : RESPONSE));
        reply.putLong(uid).putInt(sid).putLong(rid).putShort((short) 0);
        return reply.array();
    }

    private byte[] register(ByteBuffer body, int version, int sid, long rid) {
        byte[] udid = new byte[body.getShort() & 0xFFFF];
        body.get(udid);
        String device = new String(udid, StandardCharsets.UTF_8);
        long uid = uids.computeIfAbsent(device, key -> lastUid.incrementAndGet());
        byte[] token = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
        log("registration " + registrations.incrementAndGet() + ": udid " + device + " -> uid " + uid);
        int length = HEAD_LENGTH + 2 + 8 + 2 + token.length + 8;
        ByteBuffer reply = ByteBuffer.allocate(length);
        reply.putShort((short) length).put((byte) version).put((byte) REGISTER).putLong(uid).putInt(sid).putLong(rid);
        reply.putShort((short) 0).putLong(uid).putShort((short) token.length).put(token).putLong(System.currentTimeMillis());
        return reply.array();
    }

    private void log(String line) {
        if (echo) {
            System.out.println("[push stand-in] " + line);
        }
    }

    public static void main(String[] args) throws Exception {
        PushServerStandIn standIn = new PushServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0, true).start();
        System.out.println("[push stand-in] listening; start the library with -Djpush.server=" + standIn.address());
        Thread.currentThread().join();
    }
}

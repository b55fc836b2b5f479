/*
 * Stand-in for the push server, which can't be had here. A TCP server on loopback that takes the library's
 * connections (made by cn.jiguang.service.Protocol) and answers every packet it reads by its request id (rid):
 * the answer carries the packet's head back (version, user id, session id, rid) with a body holding the code 0,
 * as a heartbeat answer (command 2) to a heartbeat and as a response (command 3) to any other request.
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServerStandIn {
    static final int HEAD_LENGTH = 24;
    static final int HEARTBEAT = 2;
    static final int RESPONSE = 3;

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();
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

/*
 * Stand-in for the report server, which can't be had here. A small HTTP server on loopback that takes the reports
 * the library POSTs (ReportSender), keeps what came and answers 200.
 * Run: java -cp target/classes stubs.report.ReportServerStandIn [port]
 * and point the library at it with the system property jpush.report=http://127.0.0.1:<port>/report.
 */
package stubs.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServerStandIn {
    private final HttpServer server;
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final boolean echo;

    public ReportServerStandIn(int port, boolean echo) throws IOException {
        this.echo = echo;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/report", this::take);
        server.start();
    }

    // The URL for the jpush.report setting.
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/report";
    }

    // The bodies of the reports taken, in the order they came.
    public List<String> reports() {
        return reports;
    }

    public void stop() {
        server.stop(0);
    }

    private void take(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reports.add(body);
            if (echo) {
                System.out.println("[report stand-in] report " + reports.size() + ": " + body);
            }
            exchange.sendResponseHeaders(200, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        ReportServerStandIn standIn = new ReportServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0, true);
        System.out.println("[report stand-in] listening; start the library with -Djpush.report=" + standIn.url());
    }
}

/*
 * Stand-in for the cloud platform's server, which can't be had here. A small HTTP server on loopback that answers
 * the two paths LoginPage calls, from the user list in stubs/cloud-users.properties (name=password), in the form
 * LoginPage's handler reads: a flat JSON object with the keys code, message and token.
 * Run: java -cp target/classes stubs.cloud.CloudPlatformServer [port] [users file]
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CloudPlatformServer {
    private final Properties users = new Properties();
    private final HttpServer server;
    private final String publicKey;

    public CloudPlatformServer(int port, String usersFile) throws IOException, NoSuchAlgorithmException {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/login", this::login);
        server.createContext("/api/v1/get_public_key", exchange -> answer(exchange, "200", "xinjecloud v4.1", "", publicKey));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String name = query.getOrDefault("username", "");
        String password = query.getOrDefault("password", "");
        if (name.isEmpty() || password.isEmpty()) {
            answer(exchange, "400", "登录失败", "", null);
        } else if (!users.containsKey(name)) {
            answer(exchange, "404", "用户不存在", "", null);
        } else if (!users.getProperty(name).equals(password)) {
            answer(exchange, "401", "密码不正确", "", null);
        } else {
            answer(exchange, "200", "操作成功", token(name + ":" + password + ":" + System.nanoTime()), null);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                result.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String token(String seed) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, String code, String message, String token, String data) throws IOException {
        String body = "{\"code\":\"" + code + "\",\"message\":\"" + message + "\",\"token\":\"" + token + "\""
                + (data == null ? "" : ",\"data\":\"" + data + "\"") + "}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudPlatformServer server = new CloudPlatformServer(port, args.length > 1 ? args[1] : "stubs/cloud-users.properties");
        System.out.println("cloud platform stand-in on 127.0.0.1:" + server.getPort());
    }
}

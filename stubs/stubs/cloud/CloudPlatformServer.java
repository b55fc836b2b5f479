/*
 * Stand-in for the cloud platform's server, which can't be had here. A small HTTPS server on loopback that answers
 * the two paths LoginPage calls, from the user list in stubs/cloud-users.properties (name=password), in the form
 * LoginPage's handler reads: a flat JSON object with the keys code, message and token. The login's name and password
 * come in a form-encoded POST body. Its certificate, for 127.0.0.1, is made at start with the JDK's keytool; a client
 * trusts it through clientContext().
 * Run: java -cp target/classes stubs.cloud.CloudPlatformServer [port] [users file]
 */
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CloudPlatformServer {
    private final Properties users = new Properties();
    private final HttpServer server;
    private final String publicKey;
    private final SSLContext clientContext;

    public CloudPlatformServer(int port, String usersFile) throws IOException, GeneralSecurityException {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        char[] password = "stand-in".toCharArray();
        KeyStore keys = makeKeyStore(password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server = https;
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

    // A TLS context that trusts this server's certificate, for the clients that talk to it
    public SSLContext clientContext() {
        return clientContext;
    }

    // A key and a self-signed certificate for 127.0.0.1, made by keytool into a file that is deleted once read
    private static KeyStore makeKeyStore(char[] password) throws IOException, GeneralSecurityException {
        File file = File.createTempFile("cloud-stand-in", ".p12");
        file.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "cloud", "-keyalg", "EC", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(password)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                keys.load(in, password);
            }
            return keys;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = form.getOrDefault("username", "");
        String password = form.getOrDefault("password", "");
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
        System.out.println("cloud platform stand-in on https://127.0.0.1:" + server.getPort());
    }
}

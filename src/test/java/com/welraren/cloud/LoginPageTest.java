/*
 * Drives the LoginPage and WebActivity screens under Robolectric against a CloudPlatformServer
 * serving HTTPS on loopback, with its users loaded from a properties file. Each test builds a
 * fresh LoginPage with start, fills the user, password and host fields, clicks a button, and then
 * either reads the toast at once or waits through waitFor, which idles the main looper while the
 * request runs on another thread, for a started WebActivity intent or a toast. The server and the
 * process-wide HTTPS socket factory are set once for the class. The data shared preferences carry
 * a stored login from one page to the next within a test.
 */
package com.welraren.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.cloud.CloudPlatformServer;

// the JDK does the stand-in's TLS: Conscrypt, which Robolectric installs first, breaks its EC set-up
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class LoginPageTest {
    private static CloudPlatformServer server;
    private static String host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CloudPlatformServer(0, "stubs/cloud-users.properties");
        // Every HttpsURLConnection in the process now uses the server's client context, so the
        // app's HTTPS requests can complete their handshake with it.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        host = "127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static LoginPage start() {
        // setup runs create, start and resume, so onCreate's privacy prompt or stored login is
        // already under way when start returns.
        return Robolectric.buildActivity(LoginPage.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round checks first, fails at the 500th check (about 10 s), then idles the main
        // looper so results posted from the request thread run, and sleeps 20 ms.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void fill(LoginPage page, String user, String password, String ip) {
        ((EditText) page.findViewById(R.id.editTextUserName)).setText(user);
        ((EditText) page.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) page.findViewById(R.id.editTextIP)).setText(ip);
    }

    static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // and null means none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent awaitWebActivity(LoginPage page) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array keeps the intent the lambda popped; calling nextStarted again would return the
        // following one.
        waitFor(() -> (started[0] = nextStarted()) != null);
        assertEquals(WebActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    static String awaitToast() throws InterruptedException {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static SharedPreferences data() {
        // The preferences the app keeps its login in; tests read the stored password from here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
    }

    @Test
    public void firstStartShowsPrivacyPromptAgreeClosesItCancelClosesScreen() {
        LoginPage page = start();
        // On a first start the privacy prompt is the latest dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Agreeing closes the prompt and leaves the page running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(page.isFinishing());

        LoginPage second = start();
        // The second page shows the prompt again, and its negative button finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void loginOpensPlatformAndWebActivityShowsIt() throws Exception {
        LoginPage page = start();
        // A name and password the CloudPlatformServer accepts.
        fill(page, "admin", "admin2024", host);
        page.findViewById(R.id.btnLogin).performClick();
        Intent intent = awaitWebActivity(page);
        assertEquals("https://" + host, intent.getStringExtra("urlString"));
        assertEquals("200", intent.getStringExtra("code"));
        // The token handed to WebActivity is checked only for its length of 64 characters.
        assertEquals(64, intent.getStringExtra("token").length());

        // Built from the captured intent, WebActivity loads urlString into its WebView.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("https://" + host, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void demoLoginFillsDemoAccountAndLogsIn() throws Exception {
        LoginPage page = start();
        fill(page, "", "", host);
        // The demo button fills the user field itself and logs in; the fields were left empty to
        // show that.
        page.findViewById(R.id.demologin).performClick();
        assertEquals("demo123", ((EditText) page.findViewById(R.id.editTextUserName)).getText().toString());
        Intent intent = awaitWebActivity(page);
        assertEquals("demo123", intent.getStringExtra("userName"));
        assertEquals("https://" + host, intent.getStringExtra("urlString"));
    }

    @Test
    public void languageSwitchesBetweenChineseAndEnglish() {
        LoginPage page = start();
        Button change = page.findViewById(R.id.changelan);
        // The first click switches to English, the second back to Chinese.
        change.performClick();
        assertEquals("User", ((TextView) page.findViewById(R.id.editTextUserName)).getHint().toString());
        assertEquals("Host", ((TextView) page.findViewById(R.id.editTextIP)).getHint().toString());
        assertEquals("Login", ((Button) page.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals("Find Password", ((Button) page.findViewById(R.id.reset)).getText().toString());
        change.performClick();
        assertEquals("密码", ((TextView) page.findViewById(R.id.editTextPassword)).getHint().toString());
        assertEquals("Demo登录", ((Button) page.findViewById(R.id.demologin)).getText().toString());
        assertEquals("切换英文", change.getText().toString());
    }

    @Test
    public void findPasswordChecksServerThenOpensForgottenPasswordPage() throws Exception {
        LoginPage page = start();
        fill(page, "", "", host);
        page.findViewById(R.id.reset).performClick();
        Intent intent = awaitWebActivity(page);
        assertEquals("https://" + host + "/mobile.html#/forget_validate", intent.getStringExtra("urlString"));
    }

    @Test
    public void storedLoginLogsInByItselfAndLogoutKeepsNameAndHost() throws Exception {
        LoginPage page = start();
        fill(page, "admin", "admin2024", host);
        page.findViewById(R.id.btnLogin).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, awaitWebActivity(page)).setup().get();
        // A successful login stores the password, which the next LoginPage reads to log in without
        // input.
        assertEquals("admin2024", data().getString("password", ""));

        // Reset so the latest dialog found below is the new page's, not the earlier privacy
        // prompt.
        ShadowAlertDialog.reset();
        LoginPage again = start();
        // A ProgressDialog shows while the stored login runs.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
        Intent auto = awaitWebActivity(again);
        assertEquals("https://" + host, auto.getStringExtra("urlString"));

        // Back in WebActivity finishes it and starts LoginPage, as the next started intent shows.
        web.onBackPressed();
        assertTrue(web.isFinishing());
        assertEquals(LoginPage.class.getName(), nextStarted().getComponent().getClassName());
        LoginPage afterLogout = start();
        assertEquals("admin", ((EditText) afterLogout.findViewById(R.id.editTextUserName)).getText().toString());
        // After logout the new page shows name and host with an empty password, and the null from
        // nextStarted shows it does not log in by itself.
        assertEquals("", ((EditText) afterLogout.findViewById(R.id.editTextPassword)).getText().toString());
        assertEquals(host, ((EditText) afterLogout.findViewById(R.id.editTextIP)).getText().toString());
        assertNull(nextStarted());
    }

    @Test
    public void emptyFieldsGiveTheirMessages() {
        // Each row holds user, password, host and the expected toast, with exactly one field
        // blank.
        String[][] cases = {{"", "x", host, "用户名不能为空！"}, {"admin", "", host, "密码不能为空！"}, {"admin", "x", "", "IP地址不能为空！"}};
        for (String[] c : cases) {
            LoginPage page = start();
            fill(page, c[0], c[1], c[2]);
            page.findViewById(R.id.btnLogin).performClick();
            // These checks run on the click itself, so the toast is there without waiting.
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted());
        }
        LoginPage page = start();
        fill(page, "", "", "");
        page.findViewById(R.id.reset).performClick();
        // Find Password checks only the host field, so empty user and password pass.
        assertEquals("IP地址不能为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverAnswersGiveTheirMessages() throws Exception {
        // Each row pairs a login with the toast its server answer produces: wrong password,
        // unknown user, and a user of one space.
        String[][] cases = {{"admin", "wrong", "密码不正确"}, {"nobody", "x", "该用户不存在！"}, {" ", "x", "登录失败，稍后重试！"}};
        for (String[] c : cases) {
            // Reset so awaitToast waits for this row's toast, not the one before.
            ShadowToast.reset();
            LoginPage page = start();
            fill(page, c[0], c[1], host);
            page.findViewById(R.id.btnLogin).performClick();
            assertEquals(c[2], awaitToast());
            assertNull(nextStarted());
        }
    }

    @Test
    public void unreachableHostGivesErrors() throws Exception {
        // Binding and then closing a socket yields a loopback port with nothing listening, so
        // connections to it are refused.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        String closed = "127.0.0.1:" + socket.getLocalPort();
        socket.close();
        LoginPage page = start();
        fill(page, "admin", "admin2024", closed);
        page.findViewById(R.id.btnLogin).performClick();
        // Login to an unreachable host gives the generic error toast, while Find Password on the
        // same host gives the wrong-address toast.
        assertEquals("发生错误", awaitToast());

        ShadowToast.reset();
        LoginPage other = start();
        fill(other, "", "", closed);
        other.findViewById(R.id.reset).performClick();
        assertEquals("服务器地址不正确！", awaitToast());
        assertNull(nextStarted());
    }

    // https that fails is not retried over plain http, and a malformed address leaves the next login on https
    @Test
    public void failedHttpsIsNotRetriedOverPlainHttp() throws Exception {
        // A plain-HTTP server that would answer any login with success; a started WebActivity
        // would mean the app had fallen back to http.
        com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "{\"code\":\"200\",\"message\":\"操作成功\",\"token\":\"t\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            LoginPage page = start();
            fill(page, "admin", "admin2024", "127.0.0.1:" + plain.getAddress().getPort());
            page.findViewById(R.id.btnLogin).performClick();
            // The HTTPS handshake against a plain-HTTP port ends in the error toast instead.
            assertEquals("发生错误", awaitToast());
            ShadowToast.reset();
            page.findViewById(R.id.reset).performClick();
            assertEquals("服务器地址不正确！", awaitToast());
            assertNull(nextStarted());
        } finally {
            // Stopped in finally so a failed assert does not leave the server running.
            plain.stop(0);
        }

        ShadowToast.reset();
        LoginPage page = start();
        // 8o is not a number, so this host is malformed; the login that follows with the real host
        // must still go over https.
        fill(page, "admin", "admin2024", "127.0.0.1:8o");
        page.findViewById(R.id.btnLogin).performClick();
        assertEquals("发生错误", awaitToast());
        fill(page, "admin", "admin2024", host);
        page.findViewById(R.id.btnLogin).performClick();
        assertEquals("https://" + host, awaitWebActivity(page).getStringExtra("urlString"));
    }
}

/*
 * Runs the login flow against a loopback server and only prints, never asserts. The server and its
 * trust are set up first, then the dialog is accepted, the host typed and the demo button clicked.
 * The main looper is then pumped until an activity starts or a toast shows.
 */
package com.welraren.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import javax.net.ssl.HttpsURLConnection;

import stubs.cloud.CloudPlatformServer;

/**
 * Starts the app as the host does: Robolectric creates LoginPage from the manifest, with the cloud platform stand-in
 * running on loopback, and this prints what the screen shows as a user agrees, types the host and taps "Demo登录".
 * Run: mvn -q test -Dtest=StartApp
 */
// the JDK does the stand-in's TLS: Conscrypt, which Robolectric installs first, breaks its EC set-up
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        CloudPlatformServer server = new CloudPlatformServer(0, "stubs/cloud-users.properties");
        // This is process-wide, so HttpsURLConnection instances created after it trust the
        // server's self-signed certificate. It must run before the login request is made.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        String host = "127.0.0.1:" + server.getPort();
        System.out.println("cloud platform stand-in on " + host);
        LoginPage page = Robolectric.buildActivity(LoginPage.class).setup().get();
        // This is the newest dialog shown during setup; if none was shown, it is null and the
        // shadowOf call below fails.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shown = shadowOf(prompt);
        // Only the message's first line is printed, and the cast fails if the custom title is not
        // a TextView.
        System.out.println("dialog: " + ((TextView) shown.getCustomTitleView()).getText() + " / "
                + shown.getMessage().toString().split("\n")[0] + " [" + prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        print(page);
        System.out.println("> agree, host " + host + ", tap " + ((TextView) page.findViewById(R.id.demologin)).getText());
        ((TextView) page.findViewById(R.id.editTextIP)).setText(host);
        page.findViewById(R.id.demologin).performClick();
        print(page);
        Intent started = null;
        // With 500 rounds of 20 ms sleep, the loop waits at least about 10 s. idle() runs the
        // tasks queued on the main looper, and the sleep gives off-thread work time to post them.
        for (int i = 0; i < 500 && started == null && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // This takes the intent off the queue, so each started activity is seen once.
            started = shadowOf(page.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (started == null) {
            // If the loop timed out with neither an activity nor a toast, this prints null.
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
            System.out.println("WebActivity shows " + shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        }
        // This is not reached if anything above throws.
        server.stop();
    }

    private static void print(LoginPage page) {
        int[] ids = {R.id.editTextUserName, R.id.editTextPassword, R.id.editTextIP, R.id.btnLogin, R.id.demologin, R.id.changelan, R.id.reset};
        StringBuilder line = new StringBuilder("screen:");
        for (int id : ids) {
            TextView view = page.findViewById(id);
            // An empty field shows its hint in parentheses, for example "(null)" when it has no
            // hint.
            line.append(" [").append(view.getText().length() > 0 ? view.getText() : "(" + view.getHint() + ")").append("]");
        }
        System.out.println(line);
    }
}

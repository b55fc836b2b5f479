/*
 * Shows the page named by the urlString extra in a WebView with JavaScript on. When a login token
 * comes with the intent, the login extras are first written to the "data" preferences. Pressing
 * back empties the saved password and returns to LoginPage.
 */
package com.welraren.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {
    private WebView webView;

    /**
     * 显示平台页面；登录成功（带token）时保存登录信息，下次打开应用时LoginPage自动登录
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        Bundle bundle = getIntent().getExtras();
        // An intent without extras gets an empty Bundle, so each lookup below falls back to its
        // default empty string.
        if (bundle == null) bundle = new Bundle();
        String token = bundle.getString("token", "");
        // The text "null" counts as no token, the same as the empty string, and then nothing is
        // saved.
        if (!token.equals("") && !token.equals("null")) {
            // Any extra that is missing is written as an empty string, replacing the value an
            // earlier login stored under that key.
            getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit()
                    .putString("htp", bundle.getString("htp", ""))
                    .putString("userName", bundle.getString("userName", ""))
                    .putString("password", bundle.getString("password", ""))
                    .putString("IP", bundle.getString("IP", ""))
                    .putString("urlString", bundle.getString("urlString", ""))
                    .putString("Language", bundle.getString("Language", ""))
                    .apply();
        }
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the links opened from the page inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        // With no urlString extra, the empty string is loaded.
        webView.loadUrl(bundle.getString("urlString", ""));
    }

    // 返回键即注销：清空保存的密码，回到登录页，下次打开时只显示用户名和地址
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = getSharedPreferences("data", Context.MODE_MULTI_PROCESS).edit();
        editor.putString("password", "").apply();
        startActivity(new Intent(this, LoginPage.class));
        // finish() takes this page off the back stack, so pressing back on the login page does not
        // return here.
        finish();
    }
}

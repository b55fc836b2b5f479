/*
 * Runs the login screen. On start it restores a saved scheme, host, user name, password and
 * language from shared preferences and picks one of three states: first use, which shows a privacy
 * consent dialog; after logout, which prefills host and user name; or automatic login, which posts
 * the saved credentials at once. The login, demo and reset buttons read the fields, then either
 * post a form to the server's login endpoint or fetch its public-key endpoint on a worker thread.
 * Each worker hands its response text to one main-thread Handler, which dismisses the progress
 * dialog and shows a toast or opens WebActivity. The current language is held in the text of the
 * language button and copied into lang before each request.
 */
package com.welraren.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class LoginPage extends Activity {
    private SharedPreferences sharedPreferences;
    /**
     * Values for loginStatus. Only useFirstly changes behaviour, in sendRequestWithUrlConnection,
     * where it makes the worker re-read the three fields.
     */
    public static final int useFirstly = 0;
    public static final int afterCancel = 1;
    public static final int loginAuto = 2;
    /**
     * The only what code the worker threads send; any other code lands in the handler's default
     * branch.
     */
    private static final int showResponse = 3;
    private EditText etUserName = null;
    private EditText etPassword = null;
    private EditText etIP = null;
    private String htp = "https://";
    private String urlString = "";
    private Button btnLogin = null;
    private Button changelan = null;
    private Button demologin = null;
    private Button reset = null;
    private HttpURLConnection urlConn = null;
    private String userName = "";
    private String password = "";
    private String IP = "";
    private String url = "";
    private String lang = "";
    /**
     * Set once in onCreate from the saved data and read by the login worker.
     */
    private int loginStatus;
    /**
     * Shared by every request path. Each caller that starts a request assigns a fresh dialog here
     * before the worker starts, and the handler dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Called only in the first-use state. The positive button's empty body means clicking it just
     * closes the dialog, while the negative button finishes the activity. The custom title set
     * below takes the place of the one given to setTitle.
     */
    public void splash() {
        String str = "感谢您选择云智造APP!\n" +
                "我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前请务必阅读以下条款：\n" +
                "1. 显示弹框、全屏界面到其他应用上面\n" +
                "2. 允许应用修改或删除存储卡上的照片、媒体内容和文件。\n" +
                "3. 允许应用基于GPS、基站、 Wi-Fi 等网络源获取位置信息。这可能会增加耗电量。\n" +
                "4. 允许应用基于基站、 Wi-Fi 等网络源获取位置信息。\n" +
                "5. 允许应用读取存储卡上的照片、媒体内容和文件。\n" +
                "6. 允许应用获取本机号码、通话状态以及拨打的号码。\n" +
                "7. 修改设置应用中的设置项。\n" +
                "如您对以上协议有任何疑问，可通过ACME官网（www.vendor-site.example）与我们联系。您点击\"同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击\"同意并继续”，开始使用我们的产品和服务!";

        // 创建并显示警告框
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("隐私政策提示")
                .setMessage(str)
                .setPositiveButton("同意并继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(); // 关闭当前活动
                    }
                })
                .create();
        // 创建自定义标题 TextView
        TextView titleTextView = new TextView(this);
        titleTextView.setGravity(Gravity.CENTER); // 设置内容居中
        titleTextView.setText("隐私政策提示"); // 设置标题文本

        titleTextView.setTextSize(25);

        // 设置 AlertDialog 的自定义标题
        alertDialog.setCustomTitle(titleTextView);
        alertDialog.show();

    }

    /**
     * 在onCreate（）方法中实现一些初始化的工作，将程序的界面逻辑写在onCreate（）方法中
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginpage);
        // initLoginView must run before loadSharePreData, because the latter sets hints and texts
        // on the views found here. While initLoginView runs, lang is still empty, so its language
        // check matches neither branch and the saved language is applied by loadSharePreData
        // instead.
        initLoginView();
        loadSharePreData(LoginPage.this);
        // Example: saved user "a", password "" and host "h" skip this branch and match the next
        // one, giving afterCancel with every field filled except the password. Any other mix, such
        // as all three saved or only a password saved, falls to automatic login.
        if (userName.equals("") && password.equals("") && IP.equals("")) {
            System.out.println("首次打开应用");
            splash();
            loginStatus = useFirstly;
        } else if (!userName.equals("") && password.equals("") && !IP.equals("")) {
            System.out.println("注销之后再次打开");
            loginStatus = afterCancel;
            etUserName.setText(userName);
            etPassword.setText("");
            etIP.setText(IP);
        } else {
            // The fields are filled because the login form is built from the EditTexts, not from
            // the fields. The progress dialog is dismissed by the handler once the worker replies.
            System.out.println("即将自动登录");
            loginStatus = loginAuto;
            progressDialog = ProgressDialog.show(LoginPage.this, null,
                    "页面加载中，请稍后...");
            etUserName.setText(userName);
            etPassword.setText(password);
            etIP.setText(IP);
            sendRequestWithUrlConnection();
        }
    }

    //检查服务器地址是否可用，结果交给handler处理
    private void checkserver() {
        //创建网络连接
        new Thread(new Runnable() {
            // Network I/O runs on this worker thread, and its result reaches the views only
            // through the handler message.
            public void run() {
                HttpURLConnection connection = null;
                try {

                    // The host is read again from the field; reset has already refused an empty
                    // one, but whitespace-only text still reaches the URL.
                    IP = etIP.getText().toString();
                    urlString = htp + IP + "/api/v1/get_public_key";
                    URL url = new URL(urlString);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // A 4xx or 5xx status makes getInputStream throw IOException, so such replies
                    // take the catch path below, not the parse path.
                    String result = Tool.readMyInputStream(connection.getInputStream());
                    Message message = new Message();
                    message.what = showResponse;
                    message.obj = result;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    // 地址无效或https不通时报错，不改用http重试（之后的登录会明文发送）
                    Message message = new Message();
                    // This text must match the handler's check exactly, or it would be parsed as a
                    // server reply.
                    message.what = showResponse;
                    message.obj = "服务器地址不正确！";
                    handler.sendMessage(message);
                } finally {
                    // connection stays null when building the URL or opening the connection threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();//启动线程
    }

    private void initLoginView() {

        etUserName = findViewById(R.id.editTextUserName);
        etPassword = findViewById(R.id.editTextPassword);
        etIP = findViewById(R.id.editTextIP);
        // Default host. onCreate overwrites it with the saved host in the logout and auto-login
        // states.
        etIP.setText("cloud-platform.example");

        Drawable drawable_user = getResources().getDrawable(R.drawable.user);
        Drawable drawable_lock = getResources().getDrawable(R.drawable.lock);
        Drawable drawable_home = getResources().getDrawable(R.drawable.home);

        // setCompoundDrawables draws with each drawable's own bounds, so without setBounds the
        // icons would have empty bounds and not show.
        drawable_user.setBounds(0, 0, 50, 50);//第一0是距左边距离，第二0是距上边距离，50分别是长宽
        etUserName.setCompoundDrawables(drawable_user, null, null, null);//只放左边
        drawable_lock.setBounds(0, 0, 50, 50);//第一0是距左边距离，第二0是距上边距离，50分别是长宽
        etPassword.setCompoundDrawables(drawable_lock, null, null, null);//只放左边
        drawable_home.setBounds(0, 0, 50, 50);//第一0是距左边距离，第二0是距上边距离，50分别是长宽
        etIP.setCompoundDrawables(drawable_home, null, null, null);//只放左边

        btnLogin = findViewById(R.id.btnLogin);
        changelan = findViewById(R.id.changelan);
        demologin = findViewById(R.id.demologin);
        reset = findViewById(R.id.reset);
        // OR keeps the existing paint flags and adds underlining.
        reset.setPaintFlags(reset.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // These branches apply only when lang is already set, which is not the case on the call
        // from onCreate.
        if (lang.equals("zh-CN")) {
            etUserName.setHint("用户名");
            etPassword.setHint("密码");
            etIP.setHint("地址");
            changelan.setText("切换英文");
            btnLogin.setText("登录");
        } else if (lang.equals("en-US")) {
            etUserName.setHint("User");
            etPassword.setHint("Password");
            etIP.setHint("Host");
            changelan.setText("Chinese");
            btnLogin.setText("Login");
        }
        changelan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setlan();
            }
        });
        demologin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                demoLogin();
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });
    }

    /**
     * The button shows the language to switch to, so its text tells the current one. Text matching
     * neither label changes nothing. Unlike the saved-language branches, both branches also
     * relabel the demo and reset buttons.
     */
    private void setlan() {
        //当点击切换为英文时
        if (changelan.getText().toString().equals("切换英文")) {
            changelan.setText("Chinese");
            lang = "en-US";
            etUserName.setHint("User");
            etPassword.setHint("Password");
            etIP.setHint("Host");
            btnLogin.setText("Login");
            demologin.setText("Demo Login");
            reset.setText("Find Password");
        }
        //当点击切换为中文时
        else if (changelan.getText().toString().equals("Chinese")) {
            changelan.setText("切换英文");
            lang = "zh-CN";
            etUserName.setHint("用户名");
            etPassword.setHint("密码");
            etIP.setHint("地址");
            btnLogin.setText("登录");
            demologin.setText("Demo登录");
            reset.setText("忘记密码/用户名？");
        }

    }

    private void reset() {
        // Same mapping as in login and demoLogin; if the text matches neither label, lang keeps
        // its earlier value.
        if (changelan.getText().toString().equals("切换英文")) lang = "zh-CN";
        else if (changelan.getText().toString().equals("Chinese")) lang = "en-US";
        IP = ((EditText) findViewById(R.id.editTextIP)).getText().toString();
        // Only emptiness is checked. The server check goes through the same handler, so its reply
        // is judged by the handler's "message" entry like a login reply.
        if (!"".equals(IP)) {
            progressDialog = ProgressDialog.show(LoginPage.this, null,
                    "页面加载中，请稍后...");
            checkserver();
        } else {
            Toast.makeText(LoginPage.this, "IP地址不能为空！", Toast.LENGTH_SHORT).show();
        }
    }

    private void demoLogin() {
        // The fields are filled first because both the request form and skipToWebActivity read the
        // EditTexts. With user name and password set here, the checks below can only fail on an
        // empty host.
        etUserName.setText("demo123");
        etPassword.setText("DEMO_PASSWORD");
        userName = ((EditText) findViewById(R.id.editTextUserName)).getText().toString();
        password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
        if (changelan.getText().toString().equals("切换英文")) lang = "zh-CN";
        else if (changelan.getText().toString().equals("Chinese")) lang = "en-US";
        IP = ((EditText) findViewById(R.id.editTextIP)).getText().toString();
        if (!"".equals(userName) && !"".equals(password) && !"".equals(IP)) {
            progressDialog = ProgressDialog.show(LoginPage.this, null,
                    "页面加载中，请稍后...");
            sendRequestWithUrlConnection();
        } else if (!"".equals(userName)) {
            if (!"".equals(password)) {
                if ("".equals(IP)) {
                    Toast.makeText(LoginPage.this, "IP地址不能为空！", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LoginPage.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(LoginPage.this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the three fields, updates lang from the language button, then either starts the login
     * request with a progress dialog or reports the first empty field.
     */
    private void login() {
        //1、获得用户输入的数据
        userName = ((EditText) findViewById(R.id.editTextUserName)).getText().toString();
        password = ((EditText) findViewById(R.id.editTextPassword)).getText().toString();
        if (changelan.getText().toString().equals("切换英文")) lang = "zh-CN";
        else if (changelan.getText().toString().equals("Chinese")) lang = "en-US";
        IP = ((EditText) findViewById(R.id.editTextIP)).getText().toString();
        // Checks run in the order user name, password, host, and only the first missing one is
        // reported. Example: user "" and password "" show the user-name toast only.
        if (!"".equals(userName) && !"".equals(password) && !"".equals(IP)) {
            progressDialog = ProgressDialog.show(LoginPage.this, null,
                    "页面加载中，请稍后...");
            sendRequestWithUrlConnection();
        } else if (!"".equals(userName)) {
            // Reaching this point means user name and password are both set, so the only possible
            // gap is the host.
            if (!"".equals(password)) {
                if ("".equals(IP)) {
                    Toast.makeText(LoginPage.this, "IP地址不能为空！", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LoginPage.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(LoginPage.this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created during activity construction, so it is bound to the main thread's looper, and every
     * message runs where views and the dialog may be touched.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case showResponse:
                    String response = msg.obj.toString();
                    // Both worker failure texts are matched before any parsing: the first comes
                    // from the login worker, the second from checkserver.
                    if ("发生错误".equals(response)) {
                        progressDialog.dismiss();
                        Toast.makeText(LoginPage.this, "发生错误", Toast.LENGTH_LONG).show();
                    } else if ("服务器地址不正确！".equals(response)) {
                        progressDialog.dismiss();
                        Toast.makeText(LoginPage.this, "服务器地址不正确！", Toast.LENGTH_LONG).show();
                    } else {
                        // Other replies are split into a map by Tool.getValuesFromJson with ","
                        // and ":" as separators. Only the entry keyed "message" decides the
                        // outcome.
                        Map msgmap = Tool.getValuesFromJson(response, ",", ":");
                        for (Object key : msgmap.keySet()) {
                            if (key.toString().equals("message")) {
                                String msgg = msgmap.get(key).toString();
                                if ("用户不存在".equals(msgg)) {
                                    progressDialog.dismiss();
                                    Toast.makeText(LoginPage.this, "该用户不存在！", Toast.LENGTH_LONG).show();
                                } else if ("密码不正确".equals(msgg)) {
                                    progressDialog.dismiss();
                                    Toast.makeText(LoginPage.this, "密码不正确", Toast.LENGTH_LONG).show();
                                } else if ("登录失败".equals(msgg)) {
                                    progressDialog.dismiss();
                                    Toast.makeText(LoginPage.this, "登录失败，稍后重试！", Toast.LENGTH_LONG).show();
                                } else if ("xinjecloud v4.1".equals(msgg) || "操作成功".equals(msgg)) {
                                    // The raw reply is passed on and parsed again in
                                    // skipToWebActivity.
                                    progressDialog.dismiss();
                                    skipToWebActivity(response);
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(LoginPage.this, "发生错误", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Reached only for a what code other than showResponse.
                default:
                    progressDialog.dismiss();
                    Toast.makeText(LoginPage.this, "发生错误", Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // 释放资源
        if (progressDialog != null) {
            // Dismisses a dialog still showing when the activity is destroyed, so its window is
            // not leaked.
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 通过重写onTouchEvent方法，控制在触摸屏幕时隐藏软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 取得输入法管理器对象
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Acts only on a press down while some view has focus; hideSoftInputFromWindow needs that
        // view's window token. Returning the superclass result keeps normal touch handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && this.getCurrentFocus() != null) {
            if (this.getCurrentFocus().getWindowToken() != null) {
                // 隐藏软键盘
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        //交由系统处理
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means the options menu is never shown.
        return false;
    }

    /**
     * Posts the login form on a worker thread; every caller shows the progress dialog before
     * calling.
     */
    private void sendRequestWithUrlConnection() {
        //创建网络连接
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // In the first-use state the fields are refreshed from the views here;
                    // otherwise they keep what the caller set, from the views in login and
                    // demoLogin or from preferences in auto-login.
                    if (loginStatus == useFirstly) {
                        userName = etUserName.getText().toString();
                        password = etPassword.getText().toString();
                        IP = etIP.getText().toString();
                    }
                    // The URL uses the IP field, while the form below reads the EditTexts
                    // directly.
                    urlString = htp + IP + "/api/login";
                    // Whitespace is stripped before encoding, so " ab c" is sent as "abc", and
                    // URLEncoder turns "&" into "%26" so a value cannot split the form.
                    String form = "username=" + URLEncoder.encode(etUserName.getText().toString().replaceAll("\\s", ""), "UTF-8") + "&password=" + URLEncoder.encode(etPassword.getText().toString().replaceAll("\\s", ""), "UTF-8");
                    URL loginUrl = new URL(urlString);
                    connection = (HttpURLConnection) loginUrl.openConnection();
                    // 用户名和密码放在POST请求体中，不放进地址
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // Required before getOutputStream so the connection can carry a request body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    // Closing the stream ends the body before getInputStream waits for the reply.
                    out.close();
                    String result = Tool.readMyInputStream(connection.getInputStream());
                    Message message = new Message();
                    message.what = showResponse;
                    message.obj = result;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                    // 地址无效或https不通时报错，不改用http重试，以免明文发送用户名和密码
                    Message message = new Message();
                    message.what = showResponse;
                    // Matched by text in the handler.
                    message.obj = "发生错误";
                    handler.sendMessage(message);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();//启动线程
    }

    /*
     * 进行页面的跳转
     * */
    private void skipToWebActivity(String response) {
        // Copies the token, code and message entries into the bundle when present; other keys are
        // ignored.
        Map msgmap = Tool.getValuesFromJson(response, ",", ":");
        Intent intent = new Intent(LoginPage.this, WebActivity.class);
        Bundle bundle = new Bundle();
        String code = "";
        String token = "";
        for (Object key : msgmap.keySet()) {
            if (key.toString().equals("token")) {
                token = msgmap.get(key).toString();
                bundle.putString("token", token);
            } else if (key.toString().equals("code")) {
                code = msgmap.get(key).toString();
                bundle.putString("code", code);
            } else if (key.toString().equals("message")) {
                bundle.putString("message", msgmap.get(key).toString());
            }
        }
        // Whitespace is stripped the same way as in the login form, so WebActivity receives the
        // values that were sent.
        bundle.putString("userName", etUserName.getText().toString().replaceAll("\\s", ""));
        bundle.putString("password", etPassword.getText().toString().replaceAll("\\s", ""));
        bundle.putString("htp", htp.replaceAll("\\s", ""));
        bundle.putString("IP", etIP.getText().toString().replaceAll("\\s", ""));
        bundle.putString("Language", lang);
        // urlString is put only for code "200"; otherwise the bundle has no such entry. Example:
        // code "200" with token "" gives htp + host + "/mobile.html#/forget_validate", and with
        // token "t1" just htp + host. The literal text "null" counts as no token. Here the host
        // text is used without stripping whitespace, unlike the "IP" entry.
        if (code.equals("200")) {
            if (token.equals("null") || token.equals("")) {
                bundle.putString("urlString", htp + etIP.getText().toString() + "/mobile.html#/forget_validate");
            } else {

                bundle.putString("urlString", htp + etIP.getText().toString());
            }
        }
        // The dialog is shown and dismissed within this call, around startActivity.
        progressDialog = ProgressDialog.show(LoginPage.this, null, "页面加载中，请稍后...");
        intent.putExtras(bundle);
        startActivity(intent);
        progressDialog.dismiss();

    }

    /**
     * Restores saved values, each key falling back to its default, so a fresh install yields empty
     * user name, password and host and onCreate picks first use. It also applies the saved
     * language to hints and buttons, so it must run after initLoginView has found the views.
     */
    public void loadSharePreData(Context context) {
        sharedPreferences = context.getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        htp = sharedPreferences.getString("htp", "https://");
        url = sharedPreferences.getString("content", "");
        userName = sharedPreferences.getString("userName", "");
        password = sharedPreferences.getString("password", "");
        IP = sharedPreferences.getString("IP", "");
        urlString = sharedPreferences.getString("urlString", "");
        lang = sharedPreferences.getString("Language", "");

        if (lang.equals("zh-CN")) {
            etUserName.setHint("用户名");
            etPassword.setHint("密码");
            etIP.setHint("地址");
            changelan.setText("切换英文");
            btnLogin.setText("登录");
        } else if (lang.equals("en-US")) {
            etUserName.setHint("User");
            etPassword.setHint("Password");
            etIP.setHint("Host");
            changelan.setText("Chinese");
            btnLogin.setText("Login");
        }
    }

    /**
     * Empty override: calling recreate() on this activity does nothing, so it is never rebuilt
     * through this method.
     */
    @Override
    public void recreate() {
    }
}

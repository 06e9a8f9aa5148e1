/*
 * Fetches an account and password from a remote endpoint behind a math question and lets the user
 * copy them to the clipboard. On every resume a token is requested silently. Tapping the get
 * button then fetches a question and hash, shows them in a dialog, and posts the answer, hash and
 * token back. All network work runs through fetchGet or fetchPost on one background thread, and
 * their results return on the main-thread handler, which also drives a once-a-second cooldown
 * display. The token and cooldownSec fields are shared state: an empty token or a positive
 * cooldown stops a new fetch from starting.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SecondActivity extends AppCompatActivity {
    private static final String API_BASE = "https://accounts.example/api.php";
    private EditText etAccount, etPassword;
    private Button btnCopyAccount, btnCopyPassword, btnCopyAll, btnGetAccount;
    private TextView tvCountdown;
    /**
     * Empty means no usable session; showCaptcha treats empty as still initializing and requests a
     * new token instead of proceeding.
     */
    private String token = "";
    /**
     * Remaining cooldown seconds, counted down by countdownRunnable once a second; while it is
     * above zero, showCaptcha refuses to start.
     */
    private int cooldownSec = 0;
    private Runnable countdownRunnable;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs requests one at a time in submission order, so a token request queued
     * in onResume finishes before a captcha request queued after it starts.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        btnCopyAccount = findViewById(R.id.btn_copy_account);
        btnCopyPassword = findViewById(R.id.btn_copy_password);
        btnCopyAll = findViewById(R.id.btn_copy_all);
        btnGetAccount = findViewById(R.id.btn_get_account);
        tvCountdown = findViewById(R.id.tv_countdown);
        Button btnTutorial = findViewById(R.id.btn_tutorial);

        // Not cancelable, so the spinner stays up until hideLoading runs from a request callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("加载中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        btnCopyAccount.setOnClickListener(v -> copyText(etAccount.getText().toString()));
        btnCopyPassword.setOnClickListener(v -> copyText(etPassword.getText().toString()));
        // Joins the two values with four dashes, so "abc" and "123" become "abc----123"; both
        // fields must be non-empty.
        btnCopyAll.setOnClickListener(v -> {
            String acc = etAccount.getText().toString();
            String pwd = etPassword.getText().toString();
            if (!acc.isEmpty() && !pwd.isEmpty()) {
                copyText(acc + "----" + pwd);
            } else {
                toast("请先获取账号");
            }
        });
        btnGetAccount.setOnClickListener(v -> showCaptcha());
        btnTutorial.setOnClickListener(v -> showTutorial());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first makes showCaptcha wait for the freshly requested token rather than reuse
        // the one held before the pause.
        token = "";           // 清除旧的无效token
        initToken();
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void copyText(String text) {
        // Empty text returns before touching the clipboard, so the existing clip is kept.
        if (text.isEmpty()) { toast("无内容可复制"); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("label", text));
        toast("已复制");
    }

    private void showTutorial() {
        TextView tv = new TextView(this);
        tv.setText("1. 点击“获取账号”按钮\n" +
                "2. 在弹出的数学题中输入正确答案\n" +
                "3. 验证通过后，账号和密码会自动填入上方输入框\n" +
                "4. 可使用“复制”按钮或“一键复制全部”将信息复制到剪贴板\n" +
                "5. 每次获取后有冷却时间，请耐心等待\n" +
                "6. 请勿滥用，账号仅用于学习测试");
        tv.setPadding(40, 20, 40, 20);
        tv.setTextSize(16);
        tv.setTextColor(0xFF000000);
        new AlertDialog.Builder(this).setTitle("使用教程").setView(tv).setPositiveButton("知道了", null).show();
    }

    /**
     * Removing the old runnable first keeps two countdowns from ticking the same counter. Trace
     * for sec = 3: the texts 3, 2 and 1 appear at 0, 1 and 2 seconds, and cooldownSec reaches 0
     * after the third one; the fourth run, at 3 seconds, clears the text.
     */
    private void startCooldown(int sec) {
        cooldownSec = sec;
        if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        countdownRunnable = new Runnable() {
            @Override public void run() {
                if (cooldownSec > 0) {
                    tvCountdown.setText("⏱️ 冷却剩余 " + cooldownSec + " 秒");
                    cooldownSec--;
                    handler.postDelayed(this, 1000);
                } else {
                    tvCountdown.setText("");
                }
            }
        };
        handler.post(countdownRunnable);
    }

    private void showLoading(String message) {
        // If the dialog is already showing, the call does nothing, and its message is not updated
        // either.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // ========== 网络回调接口 ==========
    interface ApiCallback {
        void onResult(JSONObject json);
        void onError(String err);
    }

    /**
     * Reads the whole body with the line breaks dropped and parses it as one JSON object. Any
     * failure goes to onError with the exception message: a refused connection, a timeout, an HTTP
     * error status (getInputStream throws on one) or a body that isn't a JSON object.
     */
    private void fetchGet(String params, ApiCallback callback, boolean showLoader) {
        if (showLoader) showLoading("请稍候...");
        executor.execute(() -> {
            try {
                // params is appended as is, so callers must pass query text that is already
                // encoded.
                URL url = new URL(API_BASE + "?" + params);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();
                JSONObject json = new JSONObject(sb.toString());
                // The loader is hidden before the callback runs, so the callback can open its own
                // dialog; a reply that lands after the activity is destroyed is dropped.
                handler.post(() -> {
                    if (isDestroyed()) return;
                    if (showLoader) hideLoading();
                    callback.onResult(json);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (showLoader) hideLoading();
                    callback.onError(e.getMessage());
                });
            }
        });
    }

    /**
     * Same flow as fetchGet, except that params travels as a form-encoded request body to the base
     * URL with no query string.
     */
    private void fetchPost(String params, ApiCallback callback, boolean showLoader) {
        if (showLoader) showLoading("请稍候...");
        executor.execute(() -> {
            try {
                URL url = new URL(API_BASE);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                // params must already be URL-encoded; submitVerify does this through urlEncode.
                os.write(params.getBytes());
                os.flush();
                os.close();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();
                JSONObject json = new JSONObject(sb.toString());
                handler.post(() -> {
                    if (isDestroyed()) return;
                    if (showLoader) hideLoading();
                    callback.onResult(json);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (showLoader) hideLoading();
                    callback.onError(e.getMessage());
                });
            }
        });
    }

    // ========== 初始化token ==========
    private void initToken() {
        // Runs silently. On failure a toast is shown and token stays empty, so the next tap on the
        // get button retries through showCaptcha.
        fetchGet("action=generate_token", new ApiCallback() {
            @Override public void onResult(JSONObject json) {
                try {
                    // getBoolean throws when "success" is missing or not a boolean, which lands in
                    // the catch and its parse-failure toast.
                    if (json.getBoolean("success")) {
                        token = json.getString("token");
                    } else {
                        toast(json.optString("message", "初始化失败"));
                    }
                } catch (Exception e) {
                    toast("解析token失败");
                }
            }
            @Override public void onError(String err) {
                toast("网络错误: " + err);
            }
        }, false);  // 静默请求，不显示loading
    }

    // ========== 获取验证码 ==========
    private void showCaptcha() {
        // An empty token triggers another token request and aborts this tap; the user has to tap
        // again once the token arrives.
        if (token.isEmpty()) {
            toast("正在初始化，请稍后...");
            initToken();
            return;
        }
        if (cooldownSec > 0) {
            toast("请等待 " + cooldownSec + " 秒后再试");
            return;
        }
        fetchGet("action=get_math", new ApiCallback() {
            @Override public void onResult(JSONObject json) {
                try {
                    if (json.getBoolean("success")) {
                        String question = json.getString("question");
                        String hash = json.getString("hash");
                        // The server's hash is passed along unchanged with the question and sent
                        // back with the answer, so it lives in the dialog's closure rather than in
                        // a field.
                        showCaptchaDialog(question, hash);
                    } else {
                        toast(json.optString("message", "获取验证码失败"));
                    }
                } catch (Exception e) {
                    toast("解析验证码失败");
                }
            }
            @Override public void onError(String err) {
                toast("网络错误: " + err);
            }
        }, true);  // 显示loading
    }

    private void showCaptchaDialog(String question, String hash) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_captcha, null);
        TextView tvQuestion = dialogView.findViewById(R.id.tv_question);
        EditText etAnswer = dialogView.findViewById(R.id.et_answer);
        tvQuestion.setText(question);

        // The verify button is a view inside the custom layout, not a dialog button, so its
        // listener has to dismiss the dialog itself.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("人机验证")
                .setView(dialogView)
                .setCancelable(false)
                .setNegativeButton("取消", (d, w) -> {})
                .create();

        dialogView.findViewById(R.id.btn_verify).setOnClickListener(v -> {
            String answer = etAnswer.getText().toString().trim();
            // The answer is trimmed first, so input made only of spaces keeps the dialog open with
            // a prompt.
            if (answer.isEmpty()) {
                toast("请输入答案");
                return;
            }
            // The dialog closes before the request is sent, so after a wrong answer a new question
            // must be fetched with the get button.
            dialog.dismiss();
            submitVerify(answer, hash);
        });
        dialog.show();
    }

    private void submitVerify(String answer, String hash) {
        // Each value is form-encoded; for example, an answer of "1 2" is sent as "1+2".
        String params = "action=get_account&answer=" + urlEncode(answer) +
                "&hash=" + urlEncode(hash) +
                "&token=" + urlEncode(token);
        fetchPost(params, new ApiCallback() {
            @Override public void onResult(JSONObject json) {
                try {
                    if (json.getBoolean("success")) {
                        etAccount.setText(json.getString("account"));
                        etPassword.setText(json.getString("password"));
                        toast("获取成功！");
                        // The cooldown falls back to 30 seconds when the reply has no usable
                        // "cooldown" value.
                        startCooldown(json.optInt("cooldown", 30));
                        new AlertDialog.Builder(SecondActivity.this)
                                .setMessage("是否自动复制账号信息？")
                                .setPositiveButton("复制", (d, w) -> {
                                    // Reads back the values just written to the fields, joined the
                                    // same way as the copy-all button.
                                    String all = etAccount.getText() + "----" + etPassword.getText();
                                    copyText(all);
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        String msg = json.optString("message", "");
                        // A failure message containing 会话 clears the token, so the next tap goes
                        // back through initToken. Other failures show the server message, with the
                        // default text only when "message" is absent.
                        if (msg.contains("会话")) {
                            toast("请重进此界面");
                            token = "";
                        } else {
                            toast(json.optString("message", "验证失败"));
                        }
                    }
                } catch (Exception e) {
                    toast("解析结果失败");
                }
            }
            @Override public void onError(String err) {
                toast("请求失败: " + err);
            }
        }, true);  // 显示loading
    }

    private String urlEncode(String s) {
        // If encoding throws, the raw string is returned and sent unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets a running request finish; a success reply that lands
        // after this is dropped by the isDestroyed check in the fetch methods.
        if (countdownRunnable != null) handler.removeCallbacks(countdownRunnable);
        executor.shutdown();
        hideLoading();
    }
}

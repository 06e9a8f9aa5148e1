/*
 * Runs a startup update check and then shows one of three screens: a two-tab main screen, a
 * forced-update screen, or the main screen with an optional-update dialog on top. The splash
 * layout shows progress while a single-thread executor asks the server whether this version is out
 * of date. Results come back to the UI thread through runOnUiThread. A network or parse failure
 * switches the splash to an error view with a retry button. The update path downloads the package
 * on the same executor and hands it to the system installer through a FileProvider URI.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    // ================= 服务器配置 =================
    private static final String SERVER_URL = "https://api.example/api.php";
    /**
     * Sent as the version query parameter; the server, not this class, decides whether an update
     * exists.
     */
    private static final String APP_VERSION = "1.0.0";

    // UI 组件
    private ProgressBar progressBar;
    private TextView tvLoadingText;
    private TextView tvErrorText;
    private Button btnRetry;

    // 主页面组件
    private TextView tabHome, tabProfile;
    /**
     * Both fragments are created together in showMainScreen, and switchTab needs them to be
     * non-null, so tabs only work after the main layout is shown.
     */
    private Fragment homeFragment, profileFragment;

    // 后台线程池
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash views found below exist only until another setContentView call replaces this
        // layout.
        setContentView(R.layout.activity_splash);

        // 初始化启动页UI控件
        progressBar = findViewById(R.id.progress_bar);
        tvLoadingText = findViewById(R.id.tv_loading_text);
        tvErrorText = findViewById(R.id.tv_error_text);
        btnRetry = findViewById(R.id.btn_retry);

        // The view is reset to its loading state before the check runs again, so the error text
        // and retry button are hidden while the request is in flight.
        btnRetry.setOnClickListener(v -> {
            setLoadingState(true);
            checkUpdate();
        });

        checkUpdate();
    }

    // 设置加载状态 UI
    private void setLoadingState(boolean isLoading) {
        // There is no state that hides everything; the loading and error views only go away when a
        // later setContentView swaps the whole layout.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            tvLoadingText.setVisibility(View.VISIBLE);
            tvErrorText.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            tvLoadingText.setVisibility(View.GONE);
            tvErrorText.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
        }
    }

    // 检查更新接口
    private void checkUpdate() {
        // Network work must stay off the UI thread; every screen change below is posted back with
        // runOnUiThread.
        executor.execute(() -> {
            try {
                URL url = new URL(SERVER_URL + "?action=check_update&version=" + APP_VERSION);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestMethod("GET");
                conn.connect();

                // A non-200 status is thrown so it takes the same catch path as a timeout or a bad
                // connection.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        body.write(buffer, 0, len);
                    }
                    is.close();
                    conn.disconnect();

                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    // Both conditions must hold. A missing key throws JSONException, which also
                    // ends in the error and retry state.
                    boolean hasUpdate = json.getInt("code") == 200 && json.getBoolean("has_update");

                    if (hasUpdate) {
                        // These fields are read only when an update exists. If any is absent, the
                        // check fails as a whole instead of showing a partial dialog.
                        boolean forced = json.getBoolean("forced");
                        String version = json.getString("version");
                        String content = json.getString("content");
                        String downloadUrl = json.getString("url");

                        runOnUiThread(() -> {
                            // The callback can arrive after the activity is gone, and it then does
                            // nothing rather than touch a destroyed window.
                            if (isDestroyed()) return;
                            if (forced) showForcedUpdate(version, content, downloadUrl);
                            else {
                                // The main screen is set first so the optional dialog appears over
                                // the tabs and stays usable after it is cancelled.
                                showMainScreen();
                                showOptionalUpdate(version, content, downloadUrl);
                            }
                        });
                    } else {
                        // 无更新，进入主界面
                        runOnUiThread(this::showMainScreen);
                    }
                } else {
                    throw new Exception("服务器错误");
                }
            } catch (Exception e) {
                // 显示错误状态和重试按钮
                runOnUiThread(() -> {
                    setLoadingState(false);
                    Toast.makeText(this, "网络连接失败，请检查网络", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // 显示主界面（Tab 加载）
    private void showMainScreen() {
        setContentView(R.layout.activity_main);

        tabHome = findViewById(R.id.tab_home);
        tabProfile = findViewById(R.id.tab_profile);

        // 加载 Fragment: replace also drops the ones restored with a recreated activity, and the
        // commit may come after the state is saved, as the update check ends in the background
        homeFragment = new HomeFragment();
        profileFragment = new ProfileFragment();
        // The profile fragment is added hidden, not replaced, so both stay alive and switching
        // tabs only toggles visibility and keeps each fragment's state.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, homeFragment, "home")
                .add(R.id.fragment_container, profileFragment, "profile")
                .hide(profileFragment)
                .commitAllowingStateLoss();

        // 设置默认选中样式
        tabHome.setTextColor(0xFF4F6EF7);
        tabHome.setTypeface(null, android.graphics.Typeface.BOLD);
        tabProfile.setTextColor(0xFF888888);
        tabProfile.setTypeface(null, android.graphics.Typeface.NORMAL);

        // 点击事件
        tabHome.setOnClickListener(v -> switchTab(true));
        tabProfile.setOnClickListener(v -> switchTab(false));
    }

    /**
     * Neither fragment is recreated; one transaction hides the current one and shows the other,
     * and the tab styling is updated to match.
     */
    private void switchTab(boolean isHome) {
        if (isHome) {
            getSupportFragmentManager().beginTransaction()
                    .hide(profileFragment)
                    .show(homeFragment)
                    .commit();
            tabHome.setTextColor(0xFF4F6EF7);
            tabHome.setTypeface(null, android.graphics.Typeface.BOLD);
            tabProfile.setTextColor(0xFF888888);
            tabProfile.setTypeface(null, android.graphics.Typeface.NORMAL);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .hide(homeFragment)
                    .show(profileFragment)
                    .commit();
            tabProfile.setTextColor(0xFF4F6EF7);
            tabProfile.setTypeface(null, android.graphics.Typeface.BOLD);
            tabHome.setTextColor(0xFF888888);
            tabHome.setTypeface(null, android.graphics.Typeface.NORMAL);
        }
    }

    // 强制更新界面
    private void showForcedUpdate(String version, String content, String url) {
        // This layout replaces the splash and offers no route to the main screen; the only choices
        // are to download or to finish the activity.
        setContentView(R.layout.activity_force_update);
        TextView tvVersion = findViewById(R.id.tv_update_version);
        TextView tvContent = findViewById(R.id.tv_update_content);
        Button btnUpdate = findViewById(R.id.btn_update_now);
        Button btnExit = findViewById(R.id.btn_exit_app);

        tvVersion.setText("版本：" + version);
        tvContent.setText(content);

        btnUpdate.setOnClickListener(v -> downloadAndInstall(url));
        btnExit.setOnClickListener(v -> finish());
    }

    // 可选更新弹窗
    private void showOptionalUpdate(String version, String content, String url) {
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage("版本：" + version + "\n\n" + content)
                .setPositiveButton("立即更新", (d, w) -> downloadAndInstall(url))
                .setNegativeButton("取消", null)
                .show();
    }

    // 下载并安装 APK
    private void downloadAndInstall(String fileUrl) {
        // The dialog cannot be cancelled, and max 100 matches the percent scale computed in the
        // loop.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("正在下载更新");
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();

        // This runs on the same single thread, so it starts only after any queued update check has
        // finished.
        executor.execute(() -> {
            try {
                URL url = new URL(fileUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // This is -1 when the server sends no length, which disables real percentages
                // below.
                int totalLen = conn.getContentLength();
                InputStream is = conn.getInputStream();
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                // A fixed name means each download overwrites the previous file.
                File file = new File(dir, "update.apk");

                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int read;
                int total = 0;
                int lastPercent = 0;

                while ((read = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                    total += read;
                    // For example, 500,000 of 2,000,000 bytes gives 500000*100/2000000 = 25. The
                    // long cast keeps total*100 from overflowing an int once total passes about 21
                    // MB.
                    int percent = totalLen > 0 ? (int) ((long) total * 100 / totalLen) : -1;
                    // The UI is updated only when the percent changes, so there are at most about
                    // a hundred posts. With an unknown length, percent is -1, which differs from
                    // the initial 0 once and is then never posted again.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        runOnUiThread(() -> pd.setProgress(percent));
                    }
                }

                fos.close();
                is.close();
                conn.disconnect();

                // The streams are closed before the install starts, so the installer reads a
                // complete file.
                runOnUiThread(() -> {
                    pd.dismiss();
                    installApk(file);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    pd.dismiss();
                    // The exception message is shown as-is, so it may be null or low-level text.
                    Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared for this package, and the file must sit
        // under one of its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Without this grant, the installer app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutdown only stops new tasks; a download already running keeps going on its thread.
        executor.shutdown();
    }
}

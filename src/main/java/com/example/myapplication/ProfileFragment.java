/*
 * Shows a profile screen that swaps between a guest panel and a signed-in panel, and drives
 * account actions against one PHP endpoint under BASE_URL. A token kept in SharedPreferences
 * decides the starting state: when one is stored, loadUserInfo fetches the user and showUser fills
 * the panel. Login stores a fresh token and refetches, while logout and a 401 code in a reply drop
 * it. Every network call runs on the single-thread executor, so requests run one at a time in
 * submission order. Each result is posted back through the main-looper handler before it touches
 * views or currentUser, and the auth dialogs are rebuilt per view type, with the one on screen
 * held in currentAuthDialog.
 */
package com.example.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Holds both the session state (authToken, currentUser) and the view references; the views are
 * bound in onCreateView, so every other method assumes that has already run.
 */
public class ProfileFragment extends Fragment {

    /**
     * Root for every request; showUser also joins it to avatar values that don't start with http.
     */
    private static final String BASE_URL = "https://profile-service.example/";
    private static final String PREF_NAME = "user_prefs";
    /**
     * Key under which the session token persists across launches; doLogin writes it and logout
     * removes it.
     */
    private static final String KEY_TOKEN = "token";

    /**
     * One worker thread, so network tasks run one after another in the order they are submitted;
     * onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted Runnables run on the UI thread, the only thread that may
     * touch views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    /**
     * An empty string means signed out; the code tests isEmpty rather than null, and its sources
     * here (the prefs default and getString on the reply) give non-null values.
     */
    private String authToken = "";

    // 当前用户信息（内存缓存）
    private UserInfo currentUser = null;
    /**
     * Plain holder filled from a get_user_info reply; every field is a String, points included, so
     * values go straight into TextViews without parsing.
     */
    private static class UserInfo {
        String user_id;
        String username;
        String points;
        /**
         * Either a full URL or a path relative to BASE_URL; an empty value makes showUser use the
         * default drawable.
         */
        String avatar;
        String reg_time;
        String last_login;
    }

    // 界面控件
    private View guestView;
    private View userView;
    private ImageView ivAvatar;
    private TextView tvUsername, tvUserId, tvPoints;
    private Button btnShowLogin, btnProfileSettings, btnSignIn, btnChangePassword, btnLogout;

    // 模态对话框（使用系统 AlertDialog）
    private AlertDialog currentAuthDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment machinery attaches the returned view to
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The token is read here, before the branch at the end of this method uses it to pick the
        // first request or the guest panel.
        prefs = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        authToken = prefs.getString(KEY_TOKEN, "");

        // 初始化控件
        guestView = view.findViewById(R.id.guest_view);
        userView = view.findViewById(R.id.user_view);
        ivAvatar = view.findViewById(R.id.iv_avatar);
        tvUsername = view.findViewById(R.id.tv_username);
        tvUserId = view.findViewById(R.id.tv_user_id);
        tvPoints = view.findViewById(R.id.tv_points);
        btnShowLogin = view.findViewById(R.id.btn_show_login);
        btnProfileSettings = view.findViewById(R.id.btn_profile_settings);
        btnSignIn = view.findViewById(R.id.btn_sign_in);
        btnChangePassword = view.findViewById(R.id.btn_change_password);
        btnLogout = view.findViewById(R.id.btn_logout);

        // 事件绑定
        btnShowLogin.setOnClickListener(v -> openAuthModal("login"));
        // showProfileModal returns early when no user is loaded, while dailySign,
        // openChangePasswordModal and changeAvatar send whatever authToken currently holds.
        btnProfileSettings.setOnClickListener(v -> showProfileModal());
        btnSignIn.setOnClickListener(v -> dailySign());
        btnChangePassword.setOnClickListener(v -> openChangePasswordModal());
        btnLogout.setOnClickListener(v -> logout());
        ivAvatar.setOnClickListener(v -> changeAvatar());

        // 复制ID
        tvUserId.setOnClickListener(v -> {
            // Copies only once a user has loaded; the label shows an "ID: " prefix, so the raw
            // user_id is copied rather than the visible text.
            if (currentUser != null && currentUser.user_id != null) {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("ID", currentUser.user_id));
                toast("\u7528\u6237ID\u5df2\u590d\u5236");
            }
        });

        // A stored token isn't taken as proof of a session: loadUserInfo asks the server, and a
        // 401 code in the reply falls back to logout and the guest panel.
        if (!authToken.isEmpty()) {
            loadUserInfo();
        } else {
            showGuest();
        }
        return view;
    }

    /**
     * Checks getContext so callbacks that arrive after the fragment has detached skip the toast.
     */
    private void toast(String msg) { if (getContext() != null) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show(); }

    // ========== 界面切换 ==========
    private void showGuest() {
        // The two panels are always set together, so one is visible and the other gone.
        guestView.setVisibility(View.VISIBLE);
        userView.setVisibility(View.GONE);
    }

    /**
     * Touches views, so it must run on the main thread; its callers reach it from handler-posted
     * code.
     */
    private void showUser(UserInfo user) {
        guestView.setVisibility(View.GONE);
        userView.setVisibility(View.VISIBLE);
        tvUsername.setText(user.username);
        tvUserId.setText("ID: " + user.user_id);
        tvPoints.setText(user.points);
        // 加载头像
        String avatarUrl = user.avatar;
        if (TextUtils.isEmpty(avatarUrl)) {
            ivAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            // Relative values are joined to BASE_URL, so "uploads/a.jpg" becomes BASE_URL +
            // "uploads/a.jpg"; anything starting with "http", https included, is used unchanged.
            if (!avatarUrl.startsWith("http")) avatarUrl = BASE_URL + avatarUrl;
            final String finalUrl = avatarUrl;
            // The download shares the single worker with the API calls, so it waits behind any
            // queued request. decodeStream returns null for undecodable data, which setImageBitmap
            // shows as an empty image; only an exception restores the default drawable.
            executor.execute(() -> {
                try {
                    URL url = new URL(finalUrl);
                    Bitmap bmp;
                    try (InputStream in = url.openStream()) { bmp = BitmapFactory.decodeStream(in); }
                    handler.post(() -> ivAvatar.setImageBitmap(bmp));
                } catch (Exception e) {
                    handler.post(() -> ivAvatar.setImageResource(R.drawable.default_avatar));
                }
            });
        }
    }

    // ========== 加载用户信息 ==========
    private void loadUserInfo() {
        // Fetches on the worker and hands the parsed JSON to the main thread; currentUser is only
        // replaced there, so click handlers reading it see a fully filled object.
        executor.execute(() -> {
            try {
                // No request method is set, so HttpURLConnection's default GET is used and the
                // token travels in the query string.
                URL url = new URL(BASE_URL + "user_api.php?action=get_user_info&token=" + authToken);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // getInputStream throws for HTTP error statuses, so such replies end in the outer
                // catch as a network-error toast and never reach the code checks below.
                InputStream is = conn.getInputStream();
                String result = readStream(is);
                conn.disconnect();
                // Parsing happens on the worker; a body that isn't JSON throws here and is
                // reported as a network error, not a parse error.
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        // user_id and username are required, and getString throws when one is
                        // missing, giving the parse-error toast; the other fields fall back to
                        // defaults, points to "0".
                        int code = json.getInt("code");
                        if (code == 200) {
                            currentUser = new UserInfo();
                            currentUser.user_id = json.getString("user_id");
                            currentUser.username = json.getString("username");
                            currentUser.points = json.optString("points", "0");
                            currentUser.avatar = json.optString("avatar", "");
                            currentUser.reg_time = json.optString("reg_time", "");
                            currentUser.last_login = json.optString("last_login", "");
                            showUser(currentUser);
                        } else if (code == 401) {
                            logout();
                            toast("\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                        } else {
                            toast(json.optString("msg", "\u52a0\u8f7d\u5931\u8d25"));
                        }
                    } catch (Exception e) { toast("\u89e3\u6790\u9519\u8bef"); }
                });
            } catch (Exception e) { handler.post(() -> toast("\u7f51\u7edc\u9519\u8bef")); }
        });
    }

    // ========== 退出登录 ==========
    private void logout() {
        // Clears the field, the stored copy and the cached user, then shows the guest panel; no
        // server call is made. apply writes in the background, so the removal may not be on disk
        // yet when this returns.
        authToken = "";
        prefs.edit().remove(KEY_TOKEN).apply();
        currentUser = null;
        showGuest();
        toast("\u5df2\u9000\u51fa\u767b\u5f55");
    }

    // ========== 模态框编排 ==========
    private void openAuthModal(String initialView) {
        // Keeps at most one auth dialog: the current one is dismissed before its replacement is
        // built, so moving between login, register and reset swaps dialogs rather than stacking
        // them.
        if (currentAuthDialog != null && currentAuthDialog.isShowing()) currentAuthDialog.dismiss();
        currentAuthDialog = buildAuthDialog(initialView);
        currentAuthDialog.show();
    }

    /**
     * Any viewType other than "login" or "register" falls to the reset layout, which is how
     * "forgot" is handled. Each branch wires one submit button and two links back into
     * openAuthModal, which builds a new dialog, so typed input is not carried across.
     */
    private AlertDialog buildAuthDialog(String viewType) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if ("login".equals(viewType)) {
            View contentView = inflater.inflate(R.layout.dialog_login, null);
            builder.setView(contentView);
            // contentView is captured so the submit handler reads this dialog's fields and
            // setError writes into this same dialog.
            contentView.findViewById(R.id.btn_do_login).setOnClickListener(v -> doLogin(contentView));
            contentView.findViewById(R.id.switch_register).setOnClickListener(v -> openAuthModal("register"));
            contentView.findViewById(R.id.switch_forgot).setOnClickListener(v -> openAuthModal("forgot"));
        } else if ("register".equals(viewType)) {
            View contentView = inflater.inflate(R.layout.dialog_register, null);
            builder.setView(contentView);
            contentView.findViewById(R.id.btn_do_register).setOnClickListener(v -> doRegister(contentView));
            contentView.findViewById(R.id.switch_login).setOnClickListener(v -> openAuthModal("login"));
            contentView.findViewById(R.id.switch_forgot).setOnClickListener(v -> openAuthModal("forgot"));
        } else {
            View contentView = inflater.inflate(R.layout.dialog_forgot, null);
            builder.setView(contentView);
            contentView.findViewById(R.id.btn_do_reset).setOnClickListener(v -> doReset(contentView));
            contentView.findViewById(R.id.switch_login).setOnClickListener(v -> openAuthModal("login"));
            contentView.findViewById(R.id.switch_register).setOnClickListener(v -> openAuthModal("register"));
        }
        // Created but not shown: openAuthModal stores it in currentAuthDialog first, so later
        // dismissals can find it.
        return builder.create();
    }

    // ========== 核心业务逻辑 ==========
    private void doLogin(View contentView) {
        EditText etAccount = contentView.findViewById(R.id.et_account);
        EditText etPassword = contentView.findViewById(R.id.et_password);
        // The account is trimmed but the password is not, so spaces around a password are sent
        // exactly as typed.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (account.isEmpty() || password.isEmpty()) { setError(contentView, "\u8bf7\u586b\u5199\u5b8c\u6574"); return; }
        // account and password are captured as effectively final locals; contentView is touched
        // again only on the main thread through setError.
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Form body with each value URL-encoded as UTF-8; an account typed as "a b&c" is
                // sent as "a+b%26c", so it can't break the field split.
                String params = "action=login&account=" + URLEncoder.encode(account, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            // The token is stored in the field and prefs before loadUserInfo is
                            // queued, and the worker reads the field when it runs, so the fetch
                            // uses the new token.
                            authToken = json.getString("token");
                            prefs.edit().putString(KEY_TOKEN, authToken).apply();
                            // Dismisses whichever auth dialog is current at reply time, including
                            // one the user switched to while waiting, and skips it when it was
                            // already closed.
                            if (currentAuthDialog != null && currentAuthDialog.isShowing())
                                currentAuthDialog.dismiss();
                            loadUserInfo();
                            toast("\u767b\u5f55\u6210\u529f");
                        } else {
                            // optString with no fallback yields an empty string when msg is
                            // absent, so the error line can end up blank.
                            setError(contentView, json.optString("msg"));
                        }
                    } catch (Exception e) { setError(contentView, "\u89e3\u6790\u9519\u8bef"); }
                });
            } catch (Exception e) { handler.post(() -> setError(contentView, "\u7f51\u7edc\u9519\u8bef")); }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so one error shows at a time: all
     * filled, username 2 to 8 characters after trimming, password at least 6, security code at
     * least 4.
     */
    private void doRegister(View contentView) {
        EditText etUsername = contentView.findViewById(R.id.et_username);
        EditText etPassword = contentView.findViewById(R.id.et_password);
        EditText etSecurity = contentView.findViewById(R.id.et_security);
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        String security = etSecurity.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty() || security.isEmpty()) {
            setError(contentView, "\u8bf7\u586b\u5199\u5b8c\u6574"); return;
        }
        // Length counts UTF-16 chars, so "ab" passes while a nine-letter name such as "abcdefghi"
        // fails.
        if (username.length() < 2 || username.length() > 8) {
            setError(contentView, "\u7528\u6237\u540d\u987b2-8\u4f4d"); return;
        }
        if (password.length() < 6) {
            setError(contentView, "\u5bc6\u7801\u81f3\u5c116\u4f4d"); return;
        }
        if (security.length() < 4) {
            setError(contentView, "\u5b89\u5168\u7801\u81f3\u5c114\u4f4d"); return;
        }
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=register&username=" + URLEncoder.encode(username, "UTF-8") +
                        "&password=" + URLEncoder.encode(password, "UTF-8") +
                        "&security_code=" + URLEncoder.encode(security, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        // On success the register dialog is replaced by a fresh login dialog; no
                        // token is issued here, so the user still has to sign in.
                        if (json.getInt("code") == 200) {
                            toast("\u6ce8\u518c\u6210\u529f\uff0c\u8bf7\u767b\u5f55");
                            openAuthModal("login");
                        } else setError(contentView, json.optString("msg"));
                    } catch (Exception e) { setError(contentView, "\u89e3\u6790\u9519\u8bef"); }
                });
            } catch (Exception e) { handler.post(() -> setError(contentView, "\u7f51\u7edc\u9519\u8bef")); }
        });
    }

    /**
     * Identifies the account by username plus the security code sent at registration; of the three
     * fields, only the new password's length is checked locally, 6 or more.
     */
    private void doReset(View contentView) {
        EditText etUsername = contentView.findViewById(R.id.et_username);
        EditText etSecurity = contentView.findViewById(R.id.et_security);
        EditText etNewPwd = contentView.findViewById(R.id.et_new_password);
        String username = etUsername.getText().toString().trim();
        String security = etSecurity.getText().toString().trim();
        String newPwd = etNewPwd.getText().toString();
        if (username.isEmpty() || security.isEmpty() || newPwd.isEmpty()) {
            setError(contentView, "\u8bf7\u586b\u5199\u5b8c\u6574"); return;
        }
        if (newPwd.length() < 6) {
            setError(contentView, "\u65b0\u5bc6\u7801\u81f3\u5c116\u4f4d"); return;
        }
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=forgot_password&username=" + URLEncoder.encode(username, "UTF-8") +
                        "&security_code=" + URLEncoder.encode(security, "UTF-8") +
                        "&new_password=" + URLEncoder.encode(newPwd, "UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            toast("\u5bc6\u7801\u91cd\u7f6e\u6210\u529f\uff0c\u8bf7\u767b\u5f55");
                            openAuthModal("login");
                        } else setError(contentView, json.optString("msg"));
                    } catch (Exception e) { setError(contentView, "\u89e3\u6790\u9519\u8bef"); }
                });
            } catch (Exception e) { handler.post(() -> setError(contentView, "\u7f51\u7edc\u9519\u8bef")); }
        });
    }

    /**
     * Each dialog layout needs a tv_error view; once shown it stays visible with the latest
     * message until the dialog is rebuilt.
     */
    private void setError(View contentView, String msg) {
        TextView tvError = contentView.findViewById(R.id.tv_error);
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }

    // ========== 个人信息模态框 ==========
    private void showProfileModal() {
        // Does nothing until a user has loaded.
        if (currentUser == null) return;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24,16,24,16);
        // Only the username row gets an edit action; passing null makes addInfoRow leave out the
        // edit link.
        addInfoRow(layout, "\u7528\u6237\u540d", currentUser.username, this::editUsername);
        addInfoRow(layout, "\u7528\u6237ID", currentUser.user_id, null);
        addInfoRow(layout, "\u79ef\u5206", currentUser.points, null);
        addInfoRow(layout, "\u6ce8\u518c\u65f6\u95f4", currentUser.reg_time, null);
        addInfoRow(layout, "\u6700\u540e\u767b\u5f55", currentUser.last_login, null);
        // Shows a snapshot of currentUser; the open dialog isn't refreshed when an edit later
        // reloads the user.
        new AlertDialog.Builder(getContext())
                .setTitle("\u4e2a\u4eba\u4fe1\u606f")
                .setView(layout)
                .setPositiveButton("\u5173\u95ed", null)
                .show();
    }

    /**
     * Builds one row of label, value and optional edit link; the value has zero width and weight
     * 2, so it takes the free space and pushes the link to the right end.
     */
    private void addInfoRow(LinearLayout parent, String label, String value, Runnable editAction) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(0,10,0,10);
        TextView tvLabel = new TextView(getContext());
        tvLabel.setText(label);
        tvLabel.setTextSize(14);
        tvLabel.setTextColor(0xFF555555);
        row.addView(tvLabel);
        TextView tvValue = new TextView(getContext());
        tvValue.setText(value);
        tvValue.setTextSize(14);
        tvValue.setTextColor(0xFF111111);
        tvValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
        row.addView(tvValue);
        if (editAction != null) {
            TextView tvEdit = new TextView(getContext());
            tvEdit.setText("\u4fee\u6539");
            tvEdit.setTextSize(13);
            tvEdit.setTextColor(0xFF2196F3);
            tvEdit.setPadding(8,4,8,4);
            tvEdit.setOnClickListener(v -> editAction.run());
            row.addView(tvEdit);
        }
        parent.addView(row);
    }

    /**
     * Reads currentUser without a null check; it is reached only from the profile dialog, which
     * opens only after a user has loaded.
     */
    private void editUsername() {
        EditText input = new EditText(getContext());
        input.setText(currentUser.username);
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(getContext())
                .setTitle("\u4fee\u6539\u7528\u6237\u540d")
                .setView(input)
                .setPositiveButton("\u786e\u5b9a", (d,w) -> {
                    String newName = input.getText().toString().trim();
                    // Same 2 to 8 rule as registration; a failing name shows a toast, and the
                    // dialog still closes because AlertDialog buttons dismiss on click.
                    if (newName.length() < 2 || newName.length() > 8) {
                        toast("\u7528\u6237\u540d\u987b2-8\u4f4d");
                        return;
                    }
                    executor.execute(() -> {
                        try {
                            URL url = new URL(BASE_URL + "user_api.php");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            String params = "action=change_username&token=" + authToken +
                                    "&new_username=" + URLEncoder.encode(newName, "UTF-8");
                            OutputStream os = conn.getOutputStream();
                            os.write(params.getBytes());
                            os.close();
                            String result = readStream(conn.getInputStream());
                            conn.disconnect();
                            JSONObject json = new JSONObject(result);
                            handler.post(() -> {
                                try {
                                    if (json.getInt("code") == 200) {
                                        toast("\u7528\u6237\u540d\u4fee\u6539\u6210\u529f");
                                        // Success reloads from the server rather than patching
                                        // currentUser, so the panel shows the name as the server
                                        // stored it.
                                        loadUserInfo();
                                    } else toast(json.optString("msg", "\u4fee\u6539\u5931\u8d25"));
                                } catch (Exception e) { toast("\u89e3\u6790\u9519\u8bef"); }
                            });
                        } catch (Exception e) { handler.post(() -> toast("\u7f51\u7edc\u9519\u8bef")); }
                    });
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * Builds the two fields in code instead of a layout; the password input type masks what is
     * typed.
     */
    private void openChangePasswordModal() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24,16,24,16);
        EditText etOldPwd = new EditText(getContext());
        etOldPwd.setHint("\u539f\u5bc6\u7801");
        etOldPwd.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etOldPwd);
        EditText etNewPwd = new EditText(getContext());
        etNewPwd.setHint("\u65b0\u5bc6\u7801 (\u81f3\u5c116\u4f4d)");
        etNewPwd.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(etNewPwd);
        new AlertDialog.Builder(getContext())
                .setTitle("\u4fee\u6539\u5bc6\u7801")
                .setView(layout)
                .setPositiveButton("\u786e\u8ba4\u4fee\u6539", (d,w) -> {
                    String oldPwd = etOldPwd.getText().toString();
                    String newPwd = etNewPwd.getText().toString();
                    // The old password is only checked for being non-empty; whether it is correct
                    // is left to the server's reply.
                    if (oldPwd.isEmpty() || newPwd.isEmpty()) { toast("\u8bf7\u586b\u5199\u5b8c\u6574"); return; }
                    if (newPwd.length() < 6) { toast("\u65b0\u5bc6\u7801\u81f3\u5c116\u4f4d"); return; }
                    executor.execute(() -> {
                        try {
                            URL url = new URL(BASE_URL + "user_api.php");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            String params = "action=change_password&token=" + authToken +
                                    "&old_password=" + URLEncoder.encode(oldPwd, "UTF-8") +
                                    "&new_password=" + URLEncoder.encode(newPwd, "UTF-8");
                            OutputStream os = conn.getOutputStream();
                            os.write(params.getBytes());
                            os.close();
                            String result = readStream(conn.getInputStream());
                            conn.disconnect();
                            JSONObject json = new JSONObject(result);
                            handler.post(() -> {
                                try {
                                    if (json.getInt("code") == 200) {
                                        toast("\u5bc6\u7801\u4fee\u6539\u6210\u529f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                                        // Ends the local session on success, so the user has to
                                        // sign in again with the new password.
                                        logout();
                                    } else toast(json.optString("msg", "\u4fee\u6539\u5931\u8d25"));
                                } catch (Exception e) { toast("\u89e3\u6790\u9519\u8bef"); }
                            });
                        } catch (Exception e) { handler.post(() -> toast("\u7f51\u7edc\u9519\u8bef")); }
                    });
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * Has no local login check: with an empty authToken the request still goes out and the reply
     * decides the toast. A missing add_points reads as 0, and loadUserInfo then refreshes the
     * points shown.
     */
    private void dailySign() {
        executor.execute(() -> {
            try {
                URL url = new URL(BASE_URL + "user_api.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                String params = "action=sign_in&token=" + authToken;
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.close();
                String result = readStream(conn.getInputStream());
                conn.disconnect();
                JSONObject json = new JSONObject(result);
                handler.post(() -> {
                    try {
                        if (json.getInt("code") == 200) {
                            int addPoints = json.optInt("add_points", 0);
                            toast("\u7b7e\u5230\u6210\u529f\uff01\u83b7\u5f97 " + addPoints + " \u79ef\u5206");
                            loadUserInfo();
                        } else toast(json.optString("msg", "\u7b7e\u5230\u5931\u8d25"));
                    } catch (Exception e) { toast("\u89e3\u6790\u9519\u8bef"); }
                });
            } catch (Exception e) { handler.post(() -> toast("\u7f51\u7edc\u9519\u8bef")); }
        });
    }

    // ========== 头像更换 (系统相册选择) ==========
    private void changeAvatar() {
        // Opens the system picker over external images; request code 1001 links its result to
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a code other than RESULT_OK, and only a matching request code
        // with non-null data carries the chosen image Uri.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            executor.execute(() -> {
                try {
                    // 读取图片字节
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    byte[] imageData = baos.toByteArray();

                    // 准备 multipart 请求
                    URL url = new URL(BASE_URL + "user_api.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // Adding the current millis makes the boundary unlikely to occur inside the
                    // JPEG bytes; every part begins with "--" followed by it.
                    String boundary = "----FormBoundary" + System.currentTimeMillis();
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    OutputStream os = conn.getOutputStream();
                    // 添加 action 参数
                    os.write(("--" + boundary + "\r\n").getBytes());
                    os.write("Content-Disposition: form-data; name=\"action\"\r\n\r\n".getBytes());
                    os.write("update_avatar\r\n".getBytes());
                    // 添加 token
                    os.write(("--" + boundary + "\r\n").getBytes());
                    os.write("Content-Disposition: form-data; name=\"token\"\r\n\r\n".getBytes());
                    os.write((authToken + "\r\n").getBytes());
                    // 添加图片
                    os.write(("--" + boundary + "\r\n").getBytes());
                    // The file part adds a filename and its own Content-Type header before the raw
                    // image bytes.
                    os.write("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n".getBytes());
                    os.write("Content-Type: image/jpeg\r\n\r\n".getBytes());
                    os.write(imageData);
                    // CRLF ends the image data, and the boundary followed by "--" marks the last
                    // part, as multipart/form-data requires.
                    os.write(("\r\n--" + boundary + "--\r\n").getBytes());
                    os.flush();
                    os.close();

                    String result = readStream(conn.getInputStream());
                    conn.disconnect();
                    JSONObject json = new JSONObject(result);
                    handler.post(() -> {
                        try {
                            if (json.getInt("code") == 200) {
                                toast("\u5934\u50cf\u66f4\u65b0\u6210\u529f");
                                // Refetches so showUser downloads the new avatar from the value
                                // the server returns.
                                loadUserInfo();
                            } else toast(json.optString("msg", "\u4e0a\u4f20\u5931\u8d25"));
                        } catch (Exception e) { toast("\u89e3\u6790\u9519\u8bef"); }
                    });
                } catch (Exception e) {
                    // One message covers both a failed image read and a failed upload, since both
                    // run inside the same try.
                    handler.post(() -> toast("\u7f51\u7edc\u6216\u6587\u4ef6\u9519\u8bef"));
                }
            });
        }
    }

    // ========== 工具 ==========
    private String readStream(InputStream is) throws Exception {
        // Reads 4096 bytes at a time until end of stream (-1) and decodes the whole body once, so a
        // character cut between reads stays whole; an empty body gives "", which the JSONObject
        // constructor then rejects.
        byte[] buf = new byte[4096];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int len;
        while ((len = is.read(buf)) != -1) body.write(buf, 0, len);
        return body.toString("UTF-8");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks but lets a running request finish, and its result is still
        // posted to the main thread.
        executor.shutdown();
    }
}

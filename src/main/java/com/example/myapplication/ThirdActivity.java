/*
 * Lets a rooted device's screen size and density be read and changed through su and the wm tool.
 * Every shell command runs on one single-thread executor, so the root check, reads and writes run
 * one at a time in the order they were queued. Results come back to the main thread through a
 * Handler before any view or toast is touched. Presets fill two spinner lists that line up by
 * index, so a size position and a DPI position name the same preset. Changes go through
 * confirmation dialogs: applying a size and DPI restarts the app, while a single reset rereads the
 * shown values.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class ThirdActivity extends AppCompatActivity {

    private TextView tvCurrentDisplay;
    private Spinner spinnerSize;
    private Spinner spinnerDpi;
    private Button btnResetSize;
    private Button btnResetDpi;
    private Button btnAutoDpi;
    private Button btnApplyPreset;
    private Button btnCustomModify;
    private Button btnSoftReboot;

    // 预设分辨率与DPI的映射
    private static class ResolutionPreset {
        String label;
        int width;
        int height;
        int density;

        ResolutionPreset(String label, int width, int height, int density) {
            this.label = label;
            this.width = width;
            this.height = height;
            this.density = density;
        }
    }

    /**
     * presets, sizeLabels and dpiLabels are kept index-aligned by initPresets. The Auto DPI and
     * apply handlers rely on position i meaning the same preset in all three lists.
     */
    private List<ResolutionPreset> presets = new ArrayList<>();
    private List<String> sizeLabels = new ArrayList<>();
    private List<String> dpiLabels = new ArrayList<>();

    /**
     * One worker thread serializes every su call, so a root prompt that is still waiting holds
     * back any later read or write.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Worker tasks post through this main-looper handler because only the UI thread may update
     * views and show toasts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // 当前屏幕信息
    private String currentWidth = "0";
    /**
     * These are set only by loadCurrentDisplay, from the last matching wm line. They stay "0"
     * until a WxH value is parsed.
     */
    private String currentHeight = "0";
    private String currentDensity = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third);

        // 绑定控件
        tvCurrentDisplay = findViewById(R.id.tv_current_display);
        spinnerSize = findViewById(R.id.spinner_size);
        spinnerDpi = findViewById(R.id.spinner_dpi);
        btnResetSize = findViewById(R.id.btn_reset_size);
        btnResetDpi = findViewById(R.id.btn_reset_dpi);
        btnAutoDpi = findViewById(R.id.btn_auto_dpi);
        btnApplyPreset = findViewById(R.id.btn_apply_preset);
        btnCustomModify = findViewById(R.id.btn_custom_modify);
        btnSoftReboot = findViewById(R.id.btn_soft_reboot);

        // 检查root权限
        // su may wait for the user to grant root, so the check runs on the worker thread, ahead of
        // the reads queued below; without root, the non-cancelable dialog's only button finishes
        // the activity.
        executor.execute(() -> {
            if (!checkRoot()) handler.post(() -> {
                if (!isDestroyed()) new AlertDialog.Builder(this)
                        .setTitle("需要 Root 权限")
                        .setMessage("修改分辨率需要 Root 权限，请确保设备已 Root。")
                        .setPositiveButton("返回", (d, w) -> finish())
                        .setCancelable(false)
                        .show();
            });
        });

        // 初始化预设数据
        initPresets();

        // 初始化Spinner适配器
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sizeLabels);
        // The adapter wraps sizeLabels as initPresets filled it, so initPresets has to run before
        // this for the spinner to have items.
        sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSize.setAdapter(sizeAdapter);

        ArrayAdapter<String> dpiAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, dpiLabels);
        dpiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDpi.setAdapter(dpiAdapter);

        // 读取当前分辨率信息
        loadCurrentDisplay();

        // 按钮事件
        btnResetSize.setOnClickListener(v -> confirmAndExecute("恢复默认分辨率", () -> execSu("wm size reset")));
        // Each reset goes through confirmAndExecute, which runs the command off the main thread
        // and then rereads the current display.
        btnResetDpi.setOnClickListener(v -> confirmAndExecute("恢复默认DPI", () -> execSu("wm density reset")));

        // 根据所选分辨率自动选择对应的DPI
        btnAutoDpi.setOnClickListener(v -> {
            // This works through index alignment. Choosing 1080x2340 at position 2 moves the DPI
            // spinner to position 2, which reads 480.
            int pos = spinnerSize.getSelectedItemPosition();
            if (pos >= 0 && pos < presets.size()) {
                spinnerDpi.setSelection(pos);
            }
        });

        btnApplyPreset.setOnClickListener(v -> {
            // Only the size spinner's position is used, and the preset's own density is applied
            // whatever the DPI spinner shows. For example, position 3 gives "1220x2712" and "540".
            int pos = spinnerSize.getSelectedItemPosition();
            if (pos >= 0 && pos < presets.size()) {
                ResolutionPreset preset = presets.get(pos);
                String sizeStr = preset.width + "x" + preset.height;
                String dpiStr = String.valueOf(preset.density);

                String riskMsg = "修改后会自动重启软件\n请确定你选择的分辨率和dpi没有错误\n如果所修改的分辨率或dpi不支持当前的设备，可能会导致设备无法使用\n\n即将修改为：\n分辨率：" + sizeStr + "\nDPI：" + dpiStr;
                new AlertDialog.Builder(this)
                        .setTitle("风险提示")
                        .setMessage(riskMsg)
                        .setPositiveButton("确定修改", (d, w) -> {
                            // applyResolution runs only after the user confirms, and it moves both
                            // wm calls onto the worker.
                            applyResolution(sizeStr, dpiStr);
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                Toast.makeText(this, "请选择有效分辨率", Toast.LENGTH_SHORT).show();
            }
        });

        btnCustomModify.setOnClickListener(v -> showCustomDialog());

        btnSoftReboot.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("软重启")
                    .setMessage("确定要软重启系统吗？")
                    .setPositiveButton("确定", (d, w) -> {
                        executor.execute(() -> {
                            // The result of this init property request is ignored, and nothing is
                            // posted back afterwards.
                            execSu("setprop ctl.restart zygote");
                        });
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });
    }

    private void initPresets() {
        // List order fixes the spinner positions, and each size here is paired with its density.
        presets.add(new ResolutionPreset("720x1280", 720, 1280, 320));
        presets.add(new ResolutionPreset("1080x1920", 1080, 1920, 480));
        presets.add(new ResolutionPreset("1080x2340", 1080, 2340, 480));
        presets.add(new ResolutionPreset("1220x2712", 1220, 2712, 540));
        presets.add(new ResolutionPreset("1260x2800", 1260, 2800, 540));
        presets.add(new ResolutionPreset("1440x2560", 1440, 2560, 640));
        presets.add(new ResolutionPreset("1440x3200", 1440, 3200, 640));
        presets.add(new ResolutionPreset("1644x3840", 1644, 3840, 800));

        // Labels are built from the numbers rather than from label, so a size label always has the
        // form width x height.
        for (ResolutionPreset p : presets) {
            sizeLabels.add(p.width + "x" + p.height);
            dpiLabels.add(String.valueOf(p.density));
        }
    }

    private void loadCurrentDisplay() {
        tvCurrentDisplay.setText("获取中...");
        executor.execute(() -> {
            // Both queries run back to back on the worker. Either may be null if su fails, and
            // then the matching text stays at "未知".
            String size = execSuOutput("wm size");
            String density = execSuOutput("wm density");
            handler.post(() -> {
                String sizeStr = "未知";
                String densityStr = "未知";
                if (size != null) {
                    // The last line matching either label wins: wm prints the Override line after
                    // the Physical one, so the size in force is shown.
                    for (String line : size.split("\n")) {
                        if (line.contains("Override size:") || line.contains("Physical size:")) {
                            // This strips everything up to the last colon and space. A line
                            // reading "Physical size: 1080x2340" yields "1080x2340", which splits
                            // into 1080 and 2340.
                            sizeStr = line.replaceAll(".*: ", "").trim();
                            // 记录当前宽高
                            String[] parts = sizeStr.split("x");
                            // Any value not of the form WxH leaves the stored width and height as
                            // they were.
                            if (parts.length == 2) {
                                currentWidth = parts[0];
                                currentHeight = parts[1];
                            }
                        }
                    }
                }
                if (density != null) {
                    for (String line : density.split("\n")) {
                        if (line.contains("Override density:") || line.contains("Physical density:")) {
                            // The same stripping turns "Physical density: 480" into "480".
                            densityStr = line.replaceAll(".*: ", "").trim();
                            currentDensity = densityStr;
                        }
                    }
                }
                // This runs inside the handler post, so the TextView is only written on the UI
                // thread.
                tvCurrentDisplay.setText("分辨率: " + sizeStr + " | DPI: " + densityStr);
            });
        });
    }

    private void applyResolution(String size, String dpi) {
        executor.execute(() -> {
            // Both commands run; the app restarts only when both succeeded.
            boolean sizeSet = execSu("wm size " + size);
            boolean dpiSet = execSu("wm density " + dpi);
            handler.post(() -> {
                // A failure in either command stops here, with no restart and no reread.
                if (!sizeSet || !dpiSet) {
                    Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(this, "修改完成，即将重启应用", Toast.LENGTH_SHORT).show(); // 修改完成后重启软件
                // After 500 ms the launch intent for this package is started and System.exit ends
                // the current process. NEW_TASK lets the intent start a task of its own.
                handler.postDelayed(() -> {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    System.exit(0);
                }, 500);
            });
        });
    }

    private void showCustomDialog() {
        // 创建自定义对话框，包含宽度、高度、DPI输入框
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // setPadding takes raw pixels, not dp, so the insets look different from one screen
        // density to another.
        layout.setPadding(32, 16, 32, 16);

        final EditText etWidth = new EditText(this);
        etWidth.setHint("宽度 (如1080)");
        // The number input type limits the keyboard to digits, but a field can still be empty,
        // which is why the check below exists.
        etWidth.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(etWidth);

        final EditText etHeight = new EditText(this);
        etHeight.setHint("高度 (如2340)");
        etHeight.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(etHeight);

        final EditText etDpi = new EditText(this);
        etDpi.setHint("DPI (如480)");
        etDpi.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(etDpi);

        new AlertDialog.Builder(this)
                .setTitle("自定义修改分辨率和DPI")
                .setView(layout)
                .setPositiveButton("确定", (d, w) -> {
                    String wStr = etWidth.getText().toString().trim();
                    String hStr = etHeight.getText().toString().trim();
                    String dpiStr = etDpi.getText().toString().trim();
                    // Only emptiness is checked, and the values go to wm as typed. For example,
                    // 1080, 2340 and 480 become "wm size 1080x2340" and "wm density 480".
                    if (!wStr.isEmpty() && !hStr.isEmpty() && !dpiStr.isEmpty()) {
                        String riskMsg = "修改后会自动重启软件\n请确定你输入的分辨率和dpi没有错误\n如果所修改的分辨率或dpi不支持当前的设备，可能会导致设备无法使用\n\n即将修改为：\n分辨率：" + wStr + "x" + hStr + "\nDPI：" + dpiStr;
                        new AlertDialog.Builder(this)
                                .setTitle("风险提示")
                                .setMessage(riskMsg)
                                .setPositiveButton("确定修改", (d2, w2) -> {
                                    applyResolution(wStr + "x" + hStr, dpiStr);
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The task's boolean picks the toast text. The display is reread only while the activity
     * exists, because loadCurrentDisplay touches views and queues more work.
     */
    private void confirmAndExecute(String title, BooleanSupplier task) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("确认执行此操作？")
                .setPositiveButton("确定", (d, w) -> executor.execute(() -> {
                    boolean done = task.getAsBoolean();
                    handler.post(() -> {
                        Toast.makeText(this, done ? "已执行" : "执行失败", Toast.LENGTH_SHORT).show();
                        if (!isDestroyed()) loadCurrentDisplay();
                    });
                }))
                .setNegativeButton("取消", null)
                .show();
    }

    private boolean checkRoot() {
        try {
            // This runs a harmless echo through su, and exit code 0 means su granted root and ran
            // it. waitFor blocks the worker until the user answers any root prompt. Any exception,
            // such as su being absent, counts as no root.
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", "echo root_test"});
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when su ran the command and it exited with status 0.
     */
    private boolean execSu(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            int code = p.waitFor();
            // The process is released once its exit code has been read, and the code decides the
            // result.
            p.destroy();
            return code == 0;
        } catch (Exception e) { return false; }
    }

    private String execSuOutput(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            // Stdout is read to the end before waitFor, so the child cannot stall on a full pipe.
            // Stderr is not read. Empty output gives an empty string rather than null, and null
            // means an exception.
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append("\n");
            br.close();
            p.waitFor();
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After shutdown, tasks already queued still run, but no new tasks are accepted.
        executor.shutdown();
    }
}

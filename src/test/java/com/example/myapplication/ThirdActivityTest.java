/*
 * Robolectric tests of ThirdActivity's display tools. The tests treat the STANDIN_DEVICE folder as
 * the device's state: files named size and density hold the expected overrides, a no-root file
 * makes root requests fail, and setprop.log records a property that was set. open waits until the
 * current size and density are shown, and confirm checks a dialog's title before pressing its
 * positive button, so each test reads as a sequence of dialog titles followed by checks on the
 * folder.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ThirdActivityTest {
    /**
     * The folder comes from the STANDIN_DEVICE environment variable, which must be set when the
     * test class is built.
     */
    private final File device = new File(System.getenv("STANDIN_DEVICE"));

    @Before
    public void freshDevice() throws Exception {
        // mkdirs makes sure listFiles has a folder to list. Deleting every file removes overrides
        // and the no-root marker left by earlier tests.
        device.mkdirs();
        for (File f : device.listFiles()) f.delete();
    }

    private String state(String name) throws Exception {
        File f = new File(device, name);
        // A missing file gives null, which the tests read as no override. trim drops the trailing
        // newline.
        return f.exists() ? new String(Files.readAllBytes(f.toPath())).trim() : null;
    }

    private ThirdActivity open() {
        ThirdActivity activity = Robolectric.buildActivity(ThirdActivity.class).setup().get();
        // The display line starts with 分辨率 only after the query result has been shown.
        Settle.until(() -> display(activity).startsWith("分辨率"));
        return activity;
    }

    private static String display(ThirdActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_current_display)).getText().toString();
    }

    private static void confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheCurrentSizeAndDensityAsWmPrintsThem() throws Exception {
        // With no override files the expected screen is 1080x2340 at 440 DPI.
        assertEquals("分辨率: 1080x2340 | DPI: 440", display(open()));
        // with an override wm prints it after the physical line, and the override is shown
        Files.write(new File(device, "size").toPath(), "720x1280\n".getBytes());
        Files.write(new File(device, "density").toPath(), "320\n".getBytes());
        assertEquals("分辨率: 720x1280 | DPI: 320", display(open()));
    }

    @Test
    public void applyingAPresetSetsSizeAndDensityAfterTheRiskDialog() throws Exception {
        ThirdActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinner_size)).setSelection(0);
        // Preset 0 is expected to be 720x1280 at 320 DPI; it shows at the end of the risk message
        // and is written after confirmation.
        activity.findViewById(R.id.btn_apply_preset).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("分辨率：720x1280\nDPI：320"));
        confirm("风险提示");
        Settle.until(() -> "修改完成，即将重启应用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("720x1280", state("size"));
        assertEquals("320", state("density"));
    }

    @Test
    public void customSizeAndDpiAreAppliedAndEmptyFieldsRefused() throws Exception {
        ThirdActivity activity = open();
        activity.findViewById(R.id.btn_custom_modify).performClick();
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText("1000");
        // With only the width filled, the positive button gives a "fill in everything" toast and
        // no risk dialog.
        confirm("自定义修改分辨率和DPI");
        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_custom_modify).performClick();
        form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(0)).setText("1000");
        ((EditText) form.getChildAt(1)).setText("2000");
        ((EditText) form.getChildAt(2)).setText("400");
        // With width, height and DPI filled, the form leads on to the risk dialog and writes
        // 1000x2000 and 400.
        confirm("自定义修改分辨率和DPI");
        confirm("风险提示");
        Settle.until(() -> "修改完成，即将重启应用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1000x2000", state("size"));
        assertEquals("400", state("density"));
    }

    @Test
    public void autoDpiPicksThePresetsDensity() {
        ThirdActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinner_size)).setSelection(3);
        // Preset 3 must select 540 on the DPI spinner, and the spinner's item is compared as a
        // String.
        activity.findViewById(R.id.btn_auto_dpi).performClick();
        Spinner dpi = activity.findViewById(R.id.spinner_dpi);
        assertEquals("540", dpi.getSelectedItem());
    }

    @Test
    public void resetSizeAndResetDpiClearTheOverrides() throws Exception {
        Files.write(new File(device, "size").toPath(), "720x1280\n".getBytes());
        Files.write(new File(device, "density").toPath(), "320\n".getBytes());
        ThirdActivity activity = open();
        // Resetting the size removes only the size file and leaves the density override in place.
        activity.findViewById(R.id.btn_reset_size).performClick();
        confirm("恢复默认分辨率");
        Settle.until(() -> "已执行".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, state("size"));
        assertEquals("320", state("density"));
        activity.findViewById(R.id.btn_reset_dpi).performClick();
        confirm("恢复默认DPI");
        // The second toast is counted instead of read, which marks that the DPI reset has
        // reported.
        Settle.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(null, state("density"));
    }

    @Test
    public void aRefusedRootCommandIsReportedAndTheAppStays() throws Exception {
        ThirdActivity activity = open();
        // The marker is created after open, so the query still works but the apply and reset
        // commands are refused and report failure.
        new File(device, "no-root").createNewFile();
        activity.findViewById(R.id.btn_apply_preset).performClick();
        confirm("风险提示");
        Settle.until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_reset_size).performClick();
        confirm("恢复默认分辨率");
        Settle.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("执行失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeAResetReturnsSkipsTheRefresh() throws Exception {
        // The activity is destroyed right after confirming, so the reset's reply arrives with no
        // screen left; its toast must still appear.
        ActivityController<ThirdActivity> controller = Robolectric.buildActivity(ThirdActivity.class).setup();
        Settle.until(() -> display(controller.get()).startsWith("分辨率"));
        controller.get().findViewById(R.id.btn_reset_size).performClick();
        confirm("恢复默认分辨率");
        controller.destroy();
        Settle.until(() -> "已执行".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void softRebootRestartsZygote() throws Exception {
        ThirdActivity activity = open();
        activity.findViewById(R.id.btn_soft_reboot).performClick();
        confirm("软重启");
        // Soft reboot must set ctl.restart=zygote, which StandIn writes to setprop.log.
        Settle.until(() -> new File(device, "setprop.log").exists());
        assertEquals("ctl.restart=zygote", state("setprop.log"));
    }

    @Test
    public void withoutRootTheDialogClosesTheTool() throws Exception {
        new File(device, "no-root").createNewFile();
        // Since no-root exists before launch, the activity stays open only until the root-required
        // dialog is confirmed, and that confirmation finishes it.
        ThirdActivity activity = Robolectric.buildActivity(ThirdActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        Settle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm("需要 Root 权限");
        assertTrue(activity.isFinishing());
    }
}

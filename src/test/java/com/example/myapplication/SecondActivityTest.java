/*
 * Robolectric tests of SecondActivity's account fetch. After start-up the activity obtains a
 * session token; a tap on btn_get_account then opens an arithmetic captcha, and a correct answer
 * fills the account and password, starts a cooldown countdown and offers to copy both. open starts
 * StandIn with each test's settings before building the activity, and the class stops StandIn once
 * at the end. The captcha helper keeps tapping while no dialog is showing, because a tap before
 * the token arrives only shows a toast.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {
    @AfterClass
    public static void stopServer() throws Exception {
        StandIn.stop();
    }

    /**
     * StandIn is started before the activity is built, so the activity's first request already
     * meets flags such as --cooldown or --token-ttl.
     */
    private static SecondActivity open(String... serverSettings) throws Exception {
        StandIn.start(serverSettings);
        return Robolectric.buildActivity(SecondActivity.class).setup().get();
    }

    /** Taps "get account" (again while the session token is still on its way) until the captcha shows. */
    private static AlertDialog captcha(SecondActivity activity) {
        Settle.until(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && latest.isShowing()
                    && "人机验证".equals(shadowOf((AlertDialog) latest).getTitle().toString())) return true;
            // It taps only when no dialog is showing, so an open dialog of another kind is left
            // alone and no second captcha is stacked.
            if (latest == null || !latest.isShowing()) activity.findViewById(R.id.btn_get_account).performClick();
            return false;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(AlertDialog captcha, String answer) {
        ((EditText) captcha.findViewById(R.id.et_answer)).setText(answer);
        captcha.findViewById(R.id.btn_verify).performClick();
    }

    /**
     * The question is split on spaces as "a op b": "7 + 5" gives ["7","+","5"] and the answer 12,
     * and "9 - 4" gives 5. Any operator other than + is treated as subtraction.
     */
    private static String solve(AlertDialog captcha) {
        String[] q = ((TextView) captcha.findViewById(R.id.tv_question)).getText().toString().split(" ");
        int a = Integer.parseInt(q[0]), b = Integer.parseInt(q[2]);
        return String.valueOf(q[1].equals("+") ? a + b : a - b);
    }

    private static String text(SecondActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String clipboard(SecondActivity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void solvedCaptchaFillsTheAccountAndStartsTheCooldown() throws Exception {
        SecondActivity activity = open();
        AlertDialog captcha = captcha(activity);
        answer(captcha, solve(captcha));
        Settle.until(() -> "获取成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("demo_user01", text(activity, R.id.et_account));
        assertEquals("Pa55word01", text(activity, R.id.et_password));
        // Right after success the countdown shows the full 30 seconds, and an immediate second tap
        // is refused locally with the time that remains.
        assertEquals("⏱️ 冷却剩余 30 秒", text(activity, R.id.tv_countdown));

        AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否自动复制账号信息？", shadowOf(copy).getMessage().toString());
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Account and password are joined with four dashes in the copied text.
        assertEquals("demo_user01----Pa55word01", clipboard(activity));

        activity.findViewById(R.id.btn_get_account).performClick();
        assertEquals("请等待 29 秒后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAnswerKeepsTheCaptchaAndAWrongOneIsRefused() throws Exception {
        SecondActivity activity = open();
        AlertDialog captcha = captcha(activity);
        // A single space counts as no answer: it gives a toast and the captcha stays open.
        answer(captcha, " ");
        assertEquals("请输入答案", ShadowToast.getTextOfLatestToast());
        assertTrue(captcha.isShowing());
        // Appending "1" makes a correct answer wrong (12 becomes 121), and the account field must
        // stay empty.
        answer(captcha, solve(captcha) + "1");
        Settle.until(() -> "验证失败，答案错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(activity, R.id.et_account));
    }

    @Test
    public void theServerRefusesASecondGetWithinItsCooldown() throws Exception {
        // The 60-second cooldown is longer than the 30 seconds of the other tests.
        SecondActivity activity = open("--cooldown", "60");
        AlertDialog captcha = captcha(activity);
        answer(captcha, solve(captcha));
        Settle.until(() -> "获取成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Declining the copy offer closes the dialog, so the later captcha call can tap again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // the app counts down the cooldown the server sent; skip past it on the app's clock only
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Idling 61 seconds, one more than the cooldown, must bring the countdown to its end and
        // clear its text.
        assertEquals("", text(activity, R.id.tv_countdown));
        captcha = captcha(activity);
        answer(captcha, solve(captcha));
        Settle.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("操作过于频繁"));
    }

    @Test
    public void aReplyThatLandsAfterTheScreenIsClosedOpensNoDialog() throws Exception {
        StandIn.start();
        // A controller is kept so that the activity can be destroyed while the answer is still on
        // its way.
        ActivityController<SecondActivity> controller = Robolectric.buildActivity(SecondActivity.class).setup();
        AlertDialog captcha = captcha(controller.get());
        answer(captcha, solve(captcha));
        controller.destroy();
        // The condition depends only on the clock, so the looper runs for three real seconds and
        // any late reply gets handled.
        long end = System.currentTimeMillis() + 3000;
        Settle.until(() -> System.currentTimeMillis() > end);
        // String.valueOf turns a null message into "null". The copy prompt must not be the latest
        // dialog.
        assertNotEquals("是否自动复制账号信息？",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void anExpiredSessionAsksToReenterAndFetchesANewToken() throws Exception {
        // A one-second token lifetime plus the 1.1-second sleep makes the token expire before the
        // answer is sent.
        SecondActivity activity = open("--token-ttl", "1");
        AlertDialog captcha = captcha(activity);
        Thread.sleep(1100);
        answer(captcha, solve(captcha));
        Settle.until(() -> "请重进此界面".equals(ShadowToast.getTextOfLatestToast()));
        // After the expiry message a new token is being fetched, so a tap now shows the
        // initializing toast. The captcha helper then taps again until the captcha appears.
        activity.findViewById(R.id.btn_get_account).performClick();
        assertEquals("正在初始化，请稍后...", ShadowToast.getTextOfLatestToast());
        captcha = captcha(activity);
        assertTrue(captcha.isShowing());
    }

    @Test
    public void copyButtonsCopyTheFieldsOrSayThereIsNothing() throws Exception {
        SecondActivity activity = open();
        // While both fields are empty, single copies report that there is nothing to copy, and
        // copy-all asks the user to fetch an account first.
        activity.findViewById(R.id.btn_copy_account).performClick();
        assertEquals("无内容可复制", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_copy_all).performClick();
        assertEquals("请先获取账号", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_account)).setText("acc");
        ((EditText) activity.findViewById(R.id.et_password)).setText("pwd");
        activity.findViewById(R.id.btn_copy_password).performClick();
        assertEquals("pwd", clipboard(activity));
        activity.findViewById(R.id.btn_copy_account).performClick();
        assertEquals("acc", clipboard(activity));
        // Copy-all joins the two fields with four dashes and shows a single confirmation toast.
        activity.findViewById(R.id.btn_copy_all).performClick();
        assertEquals("acc----pwd", clipboard(activity));
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialOpensItsDialog() throws Exception {
        SecondActivity activity = open();
        activity.findViewById(R.id.btn_tutorial).performClick();
        assertEquals("使用教程", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

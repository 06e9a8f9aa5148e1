/*
 * Robolectric tests of the profile tab's account features; StandIn is started again before every
 * test. The helpers build on each other: openProfile launches MainActivity and switches to the
 * profile tab, register goes from the login dialog to the register dialog and waits for its
 * success toast, login fills the latest dialog and waits for the user view, and loggedIn chains
 * all three. Dialogs are reached through Robolectric's record of the latest dialog, so the order
 * of clicks decides which dialog a helper works on.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * Set by openProfile and read by view and text. Opening the profile again replaces it with a
     * new activity.
     */
    private MainActivity activity;

    @Before
    public void freshServer() throws Exception {
        // Runs before every test, so each test begins right after a StandIn.start call. The tests
        // then expect the first user they register to get ID 100001.
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StandIn.stop();
    }

    private MainActivity openProfile() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab bar exists only after the start-up check has finished, so the helper waits for
        // it before clicking.
        Settle.until(() -> activity.findViewById(R.id.tab_profile) != null);
        activity.findViewById(R.id.tab_profile).performClick();
        // Idling runs the work the tab click posted, so the profile views are in place when the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Returns the most recently shown dialog, so after a switch click it gives the new dialog
     * rather than the one the caller held.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    private static String error(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString();
    }

    private static void toast(String expected) {
        Settle.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Starts from the guest view. After the success toast, the latest dialog is expected to be a
     * login dialog, which login then fills.
     */
    private void register(String name, String password, String code) {
        view(R.id.btn_show_login).performClick();
        dialog().findViewById(R.id.switch_register).performClick();
        Dialog register = dialog();
        fill(register, R.id.et_username, name);
        fill(register, R.id.et_password, password);
        fill(register, R.id.et_security, code);
        register.findViewById(R.id.btn_do_register).performClick();
        toast("注册成功，请登录");
    }

    private void login(String account, String password) {
        Dialog login = dialog();
        fill(login, R.id.et_account, account);
        fill(login, R.id.et_password, password);
        login.findViewById(R.id.btn_do_login).performClick();
        // Returns only when the user view is shown with this account as the username, so callers
        // can read profile fields right away.
        Settle.until(() -> view(R.id.user_view).isShown() && text(R.id.tv_username).equals(account));
    }

    private MainActivity loggedIn() {
        openProfile();
        register("alice", "secret1", "1234");
        login("alice", "secret1");
        return activity;
    }

    /**
     * Clicks a button of the latest AlertDialog, then idles so that work posted by its listener
     * runs before the next step.
     */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerLoginAndTheTokenIsReloadedOnTheNextStart() {
        openProfile();
        assertTrue(view(R.id.guest_view).isShown());
        register("alice", "secret1", "1234");
        login("alice", "secret1");
        // The first user after a fresh start is expected to have ID 100001 and 0 points.
        assertEquals("ID: 100001", text(R.id.tv_user_id));
        assertEquals("0", text(R.id.tv_points));
        // The login dialog must close itself once the login succeeds.
        assertFalse(dialog().isShowing());

        // A second launch must find the saved token and show the same user without a new login.
        openProfile();
        Settle.until(() -> view(R.id.user_view).isShown());
        assertEquals("alice", text(R.id.tv_username));
    }

    @Test
    public void dialogsSwitchAndCheckTheirInput() {
        openProfile();
        view(R.id.btn_show_login).performClick();
        Dialog login = dialog();
        // Empty fields are refused inside the dialog at once. A login with an unknown account is
        // refused only after the reply, so that check waits.
        login.findViewById(R.id.btn_do_login).performClick();
        assertEquals("请填写完整", error(login));
        fill(login, R.id.et_account, "nobody");
        fill(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_do_login).performClick();
        Settle.until(() -> error(login).equals("账号或密码错误"));

        // Switching dismisses the current dialog and shows another one instead of changing the
        // fields in place.
        login.findViewById(R.id.switch_forgot).performClick();
        assertFalse(login.isShowing());
        dialog().findViewById(R.id.switch_register).performClick();
        Dialog register = dialog();
        // Each row holds a username, password, security code and the expected error. Usernames
        // must have 2 to 8 characters, so "a" (1) and "abcdefghi" (9) both fail. A 5-character
        // password and a 3-digit code fail too.
        String[][] cases = {
                {"a", "secret1", "1234", "用户名须2-8位"},
                {"abcdefghi", "secret1", "1234", "用户名须2-8位"},
                {"alice", "12345", "1234", "密码至少6位"},
                {"alice", "secret1", "123", "安全码至少4位"}};
        for (String[] c : cases) {
            fill(register, R.id.et_username, c[0]);
            fill(register, R.id.et_password, c[1]);
            fill(register, R.id.et_security, c[2]);
            register.findViewById(R.id.btn_do_register).performClick();
            assertEquals(c[3], error(register));
        }
        register.findViewById(R.id.switch_login).performClick();
        // Switching back must show a new login dialog, not the register dialog again.
        assertNotSame(register, dialog());
        assertTrue(dialog().findViewById(R.id.btn_do_login).isShown());
    }

    @Test
    public void forgotPasswordResetsItWithTheSecurityCode() {
        openProfile();
        // After register, the latest dialog is the login dialog, so switch_forgot is clicked on
        // that dialog.
        register("bob", "secret1", "9999");
        dialog().findViewById(R.id.switch_forgot).performClick();
        Dialog forgot = dialog();
        fill(forgot, R.id.et_username, "bob");
        // A wrong code must leave the dialog open with an error. The same dialog is then sent
        // again with the correct code, 9999.
        fill(forgot, R.id.et_security, "1111");
        fill(forgot, R.id.et_new_password, "newpass");
        forgot.findViewById(R.id.btn_do_reset).performClick();
        Settle.until(() -> error(forgot).equals("用户名或安全码错误"));
        fill(forgot, R.id.et_security, "9999");
        forgot.findViewById(R.id.btn_do_reset).performClick();
        toast("密码重置成功，请登录");
        // The toast leaves the login dialog as the latest one, and only the new password should
        // work there.
        login("bob", "newpass");
    }

    @Test
    public void copyIdAndChangeTheUsernameFromTheProfileInfo() {
        loggedIn();
        // Clicking the ID copies the bare number, without the "ID: " prefix shown in the view.
        view(R.id.tv_user_id).performClick();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100001", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("用户ID已复制", ShadowToast.getTextOfLatestToast());

        view(R.id.btn_profile_settings).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("个人信息", shadowOf(info).getTitle().toString());
        // The first child of the info dialog's view is the name row. Clicking its third child
        // opens a dialog whose view is a single EditText.
        ViewGroup nameRow = (ViewGroup) ((ViewGroup) shadowOf(info).getView()).getChildAt(0);
        nameRow.getChildAt(2).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("carol");
        press(DialogInterface.BUTTON_POSITIVE);
        toast("用户名修改成功");
        Settle.until(() -> text(R.id.tv_username).equals("carol"));
    }

    @Test
    public void changePasswordChecksTheOldOneThenLogsOut() {
        loggedIn();
        // The form is sent twice: first with a wrong old password, which must give an error toast,
        // then with the correct one. On success the app logs out, so the guest view comes back and
        // only secret2 logs in.
        for (String old : new String[] {"wrong12", "secret1"}) {
            view(R.id.btn_change_password).performClick();
            ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            ((EditText) form.getChildAt(0)).setText(old);
            ((EditText) form.getChildAt(1)).setText("secret2");
            press(DialogInterface.BUTTON_POSITIVE);
            if (old.equals("wrong12")) toast("原密码错误");
        }
        Settle.until(() -> view(R.id.guest_view).isShown());
        view(R.id.btn_show_login).performClick();
        login("alice", "secret2");
    }

    @Test
    public void dailySignInAddsPointsOncePerDayAndNeedsALogin() {
        openProfile();
        // Without a login, sign-in is refused with the expired-login toast.
        view(R.id.btn_sign_in).performClick();
        toast("登录已过期，请重新登录");
        register("alice", "secret1", "1234");
        login("alice", "secret1");
        view(R.id.btn_sign_in).performClick();
        // Each sign-in gives 10 points, and the view shows the new total once the reply arrives.
        toast("签到成功！获得 10 积分");
        Settle.until(() -> text(R.id.tv_points).equals("10"));
        view(R.id.btn_sign_in).performClick();
        toast("今天已经签到过了");
    }

    @Test
    public void pickedAvatarIsUploadedAndShown() {
        loggedIn();
        // The avatar click must start an ACTION_PICK activity for a result. The test answers it
        // with a MediaStore content URI, as if an image had been picked.
        view(R.id.iv_avatar).performClick();
        ShadowActivity shadow = shadowOf((Activity) activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        toast("头像更新成功");
        // Robolectric's MediaStore hands the app a 100x100 image; the 96x96 default avatar is replaced
        // by the image the server stored and served back
        Settle.until(() -> ((BitmapDrawable) ((ImageView) view(R.id.iv_avatar)).getDrawable()).getBitmap().getWidth() == 100);
    }

    @Test
    public void logoutAndAnUnknownTokenFallBackToTheGuestView() {
        loggedIn();
        // Logout shows the guest view and toast at once, with no wait.
        view(R.id.btn_logout).performClick();
        assertTrue(view(R.id.guest_view).isShown());
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());

        // An unknown token in user_prefs must be rejected on the next start. The app then removes
        // it and falls back to the guest view.
        activity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("token", "gone").commit();
        openProfile();
        toast("登录已过期，请重新登录");
        assertTrue(view(R.id.guest_view).isShown());
        assertFalse(activity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).contains("token"));
    }
}

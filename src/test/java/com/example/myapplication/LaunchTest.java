/*
 * Robolectric tests of MainActivity's start-up path. Each test calls StandIn.start with the
 * version settings it needs, or StandIn.stop, then launches the activity and uses Settle.until to
 * run the main looper until the background result reaches the UI. Depending on the latest version
 * reported, the app is expected to show the home tab, an optional update dialog, a forced update
 * screen, or a retry state. StandIn is stopped only once, after the whole class, so no test can
 * count on a fresh or stopped StandIn unless it sets one up itself.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @AfterClass
    public static void stopServer() throws Exception {
        StandIn.stop();
    }

    /**
     * setup() drives create, start, postCreate, resume and visible, so the returned activity is
     * laid out and its start-up work has begun.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void splashInflatesWithItsViews() throws Exception {
        // Only the splash views are checked here, so the test never waits for a reply.
        StandIn.start();
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.progress_bar));
        assertNotNull(activity.findViewById(R.id.tv_loading_text));
        assertNotNull(activity.findViewById(R.id.tv_error_text));
        assertNotNull(activity.findViewById(R.id.btn_retry));
    }

    @Test
    public void noUpdateShowsTheHomeTabThatOpensBothTools() throws Exception {
        // With 1.0.0 as the latest version, the test expects no update: the home tab replaces the
        // splash and no dialog is shown.
        StandIn.start("--latest", "1.0.0");
        MainActivity activity = launch();
        // btn_account exists only after HomeFragment has been inflated, so its presence marks the
        // end of start-up.
        Settle.until(() -> activity.findViewById(R.id.btn_account) != null);
        assertEquals("首页", ((TextView) activity.findViewById(R.id.tab_home)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.btn_account).performClick();
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // intent from the resolution button.
        assertEquals(SecondActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_resolution).performClick();
        assertEquals(ThirdActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After the switch to the profile tab, the test checks isShown rather than null, so the
        // home view may stay attached as long as it is hidden.
        activity.findViewById(R.id.tab_profile).performClick();
        Settle.until(() -> activity.findViewById(R.id.btn_show_login).isShown());
        assertFalse(activity.findViewById(R.id.btn_account).isShown());
    }

    @Test
    public void optionalUpdateDownloadsAndStartsTheInstallView() throws Exception {
        // A newer, non-forced version is expected to show a dialog whose message carries the
        // notes, while the home tab is already in place beneath it.
        StandIn.start("--latest", "1.1.0", "--notes", "新功能");
        MainActivity activity = launch();
        Settle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("新功能"));
        assertNotNull(activity.findViewById(R.id.tab_home));

        // The positive button starts the download. The wait uses peek so that the intent stays
        // recorded for the checks below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent must use the APK MIME type and a content URI from the app's
        // FileProvider authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.example.myapplication.fileprovider", install.getData().getAuthority());
        // kept in the app's own folder, out of other apps' reach before it is installed
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        // The stored file must be exactly as long as target/resources.ap_, so a partly written
        // download fails here.
        assertEquals(new File("target/resources.ap_").length(), apk.length());
    }

    @Test
    public void theMainScreenComesUpInTheBackgroundAndOnceAfterRecreation() throws Exception {
        StandIn.start("--latest", "1.0.0");
        // The activity is built step by step instead of with setup(), so the test can send it to
        // the background before the check answers.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // the update check answers after the app went to the background
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The home tab must appear even though the activity is stopped and its state already
        // saved, so the late result is not dropped.
        Settle.until(() -> controller.get().findViewById(R.id.tab_home) != null);
        // Recreation restores the fragments from saved state. Exactly two fragments are expected,
        // so start-up must not add a second copy.
        controller.restart().resume().recreate();
        MainActivity activity = controller.get();
        Settle.until(() -> activity.findViewById(R.id.tab_home) != null);
        assertEquals(2, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void forcedUpdateShowsTheUpdateScreen() throws Exception {
        // --forced makes the update mandatory: the update screen shows the version and notes, and
        // the home tab is never added.
        StandIn.start("--latest", "2.0.0", "--forced", "--notes", "必须更新");
        MainActivity activity = launch();
        Settle.until(() -> activity.findViewById(R.id.tv_update_version) != null);
        assertEquals("版本：2.0.0", ((TextView) activity.findViewById(R.id.tv_update_version)).getText().toString());
        assertEquals("必须更新", ((TextView) activity.findViewById(R.id.tv_update_content)).getText().toString());
        assertNull(activity.findViewById(R.id.tab_home));
        // The exit button must finish the activity rather than let the user past the update.
        activity.findViewById(R.id.btn_exit_app).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownShowsRetryThatWorksOnceTheServerIsUp() throws Exception {
        // Stopping StandIn first makes the check fail. The progress bar is then hidden, the error
        // text and retry button are shown, and a network-failure toast appears.
        StandIn.stop();
        MainActivity activity = launch();
        View retry = activity.findViewById(R.id.btn_retry);
        Settle.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_error_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());

        // After StandIn is started again, a retry click must show the progress bar at once, before
        // any looper run, and then lead on to the home tab.
        StandIn.start();
        retry.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        Settle.until(() -> activity.findViewById(R.id.tab_home) != null);
    }
}

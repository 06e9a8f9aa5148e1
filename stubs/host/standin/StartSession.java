// The host for the start command (stubs/start), not a test: runs the app from its launcher activity
// under Robolectric, does the user's steps, and after each prints the screen and saves it as a PNG.
// Steps: an id name taps that view; KEY=VALUE types into the field whose id name or hint is KEY, or
// the N-th field on the screen for #N (or picks the item VALUE of that spinner); any other word taps the visible button or text that reads so;
// "back"; "restart" starts the app anew, keeping its stored data; "pick=FILE" answers the image
// picker; "wait=N" lets N seconds pass for the app and the server; "server=down" / "server=up" stop and
// start the stand-in server.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.myapplication.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartSession {
    private static final String STEPS = "standin.steps";

    public static void main(String[] args) {
        System.setProperty(STEPS, String.join("\u0001", args));
        Result result = JUnitCore.runClasses(StartSession.class);
        for (Failure failure : result.getFailures()) System.out.println("FAILED: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toasts = 0;
    private String clip = null;
    private Intent pendingPick;
    private Activity pickFrom;
    private int shot = 0;
    private volatile boolean done = false;

    @Test
    public void run() throws Exception {
        String[] serverSettings = serverSettings();
        if (!"down".equals(System.getenv("SERVER"))) StandIn.start(serverSettings);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (done) return;
            if (!stack.isEmpty()) printIntents(stack.peek().get(), "  ");
            System.out.println("(the app ended its process)");
        }));
        try {
            steps(serverSettings);
        } finally {
            done = true;
        }
    }

    private void steps(String[] serverSettings) throws Exception {
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        show("start");
        String steps = System.getProperty(STEPS, "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\u0001")) {
            System.out.println("\n> " + step);
            if (step.startsWith("server=")) {
                if (step.endsWith("down")) StandIn.stop(); else StandIn.start(serverSettings);
            } else if (step.startsWith("wait=")) {
                long seconds = Long.parseLong(step.substring(5));
                Thread.sleep(seconds * 1000); // the stand-in server counts real time
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            } else if (step.startsWith("pick=")) {
                if (pendingPick == null) throw new IllegalStateException("no image picker is open");
                Uri image = Uri.fromFile(new File(step.substring(5)).getAbsoluteFile());
                shadowOf(pickFrom).receiveResult(pendingPick, Activity.RESULT_OK, new Intent().setData(image));
                pendingPick = null;
            } else if (step.equals("restart")) {
                while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
                stack.push(Robolectric.buildActivity(MainActivity.class).setup());
            } else if (step.equals("back")) {
                Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed(); else activity().onBackPressed();
            } else if (step.contains("=")) {
                type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            } else {
                tap(step);
            }
            show(step);
            if (activity().isFinishing()) {
                System.out.println("(the app closed: its last activity finished)");
                return;
            }
        }
    }

    /** The stand-in server's settings from UPDATE="VERSION [forced|optional] [NOTES]", COOLDOWN, TOKEN_TTL, SEED. */
    private static String[] serverSettings() {
        List<String> settings = new ArrayList<>(List.of("--seed", System.getenv().getOrDefault("SEED", "1")));
        String update = System.getenv("UPDATE");
        if (update != null && !update.isBlank()) {
            String[] parts = update.trim().split(" ", 3);
            settings.add("--latest");
            settings.add(parts[0]);
            if (parts.length > 1 && parts[1].equals("forced")) settings.add("--forced");
            if (parts.length > 2) {
                settings.add("--notes");
                settings.add(parts[2]);
            }
        }
        if (System.getenv("COOLDOWN") != null) { settings.add("--cooldown"); settings.add(System.getenv("COOLDOWN")); }
        if (System.getenv("TOKEN_TTL") != null) { settings.add("--token-ttl"); settings.add(System.getenv("TOKEN_TTL")); }
        return settings.toArray(new String[0]);
    }

    private Activity activity() {
        return stack.peek().get();
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && ownedByCurrent(d)) top = d;
        return top;
    }

    private boolean ownedByCurrent(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity();
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    private static void collect(View view, List<View> into) {
        if (!view.isShown()) return;
        into.add(view);
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private List<View> visible() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, views);
        return views;
    }

    private String idName(View view) {
        if (view.getId() <= 0) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private void tap(String what) {
        for (View view : visible()) {
            if (what.equals(idName(view))) { view.performClick(); return; }
        }
        for (View view : visible()) {
            if (view instanceof TextView && what.equals(((TextView) view).getText().toString())
                    && (view.isClickable() || view instanceof Button)) { view.performClick(); return; }
        }
        throw new IllegalArgumentException("nothing on the screen to tap: " + what);
    }

    private void type(String key, String value) {
        List<View> views = visible();
        if (key.startsWith("#")) {
            views.removeIf(view -> !(view instanceof EditText));
            ((EditText) views.get(Integer.parseInt(key.substring(1)))).setText(value);
            return;
        }
        for (View view : views) {
            boolean hint = view instanceof TextView && ((TextView) view).getHint() != null
                    && key.equals(((TextView) view).getHint().toString());
            if (!key.equals(idName(view)) && !hint) continue;
            if (view instanceof Spinner) {
                Spinner spinner = (Spinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (value.equals(String.valueOf(spinner.getItemAtPosition(i)))) { spinner.setSelection(i); return; }
                }
                throw new IllegalArgumentException(key + " has no item " + value);
            }
            ((EditText) view).setText(value);
            return;
        }
        throw new IllegalArgumentException("no field on the screen: " + key);
    }

    /** Lets the app's background work land, follows started activities, then prints the screen. */
    private void show(String step) throws Exception {
        String last = null;
        int stable = 0;
        for (int i = 0; i < 150 && stable < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            followActivities();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            String now = describe();
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
            Thread.sleep(100);
        }
        if (activity().isFinishing()) return;
        System.out.print(last);
        ClipboardManager cm = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = cm.getPrimaryClip();
        String text = data == null ? null : String.valueOf(data.getItemAt(0).getText());
        if (text != null && !text.equals(clip)) System.out.println("  clipboard: " + text);
        clip = text;
        save(step);
    }

    private void followActivities() {
        Activity current = activity();
        if (current.isFinishing() && stack.size() > 1) {
            stack.pop().pause().stop().destroy();
            System.out.println("  back to " + activity().getClass().getSimpleName());
            stack.peek().restart().resume();
            return;
        }
        if (current.isFinishing()) return;
        Intent next = shadowOf(current).peekNextStartedActivity();
        if (next == null) return;
        if (Intent.ACTION_PICK.equals(next.getAction())) {
            shadowOf(current).getNextStartedActivity();
            pendingPick = next;
            pickFrom = current;
            System.out.println("  image picker opened (answer it with pick=FILE)");
            return;
        }
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
            shadowOf(current).getNextStartedActivity();
            System.out.println("  started " + next.getComponent().getShortClassName());
            stack.peek().pause().stop();
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else {
            printIntents(current, "  ");
        }
    }

    private static void printIntents(Activity activity, String indent) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println(indent + "intent started: " + intent.getAction() + " " + intent.getData()
                    + " type=" + intent.getType() + " component=" + intent.getComponent() + " flags=0x"
                    + Integer.toHexString(intent.getFlags()));
        }
    }

    private String describe() {
        StringBuilder sb = new StringBuilder("  screen: " + activity().getClass().getSimpleName() + "\n");
        Dialog dialog = topDialog();
        if (dialog != null) {
            sb.append("  dialog:");
            if (dialog instanceof ProgressDialog) sb.append(" progress ").append(((ProgressDialog) dialog).getProgress()).append('%');
            sb.append('\n');
        }
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            List<View> views = new ArrayList<>();
            collect(roots.get(i), views);
            // the dialog, when one is open, is the first root and is indented below its header
            String indent = i == 0 && dialog != null ? "    " : "  ";
            for (View view : views) line(view, sb, indent);
        }
        return sb.toString();
    }

    private void line(View view, StringBuilder sb, String indent) {
        String id = idName(view);
        String name = id == null ? "" : "[" + id + "] ";
        if (view instanceof EditText) {
            CharSequence hint = ((EditText) view).getHint();
            sb.append(indent).append(name).append("edit: \"").append(((EditText) view).getText()).append('"')
                    .append(hint == null ? "" : " (" + hint + ")").append('\n');
        } else if (view instanceof Button) {
            sb.append(indent).append(name).append("button: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(indent).append(name).append(((TextView) view).getText().toString().replace("\n", "\n" + indent + "  ")).append('\n');
        } else if (view instanceof Spinner) {
            sb.append(indent).append(name).append("spinner: ").append(((Spinner) view).getSelectedItem())
                    .append(" of ").append(((Spinner) view).getCount()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            sb.append(indent).append(name).append("image ").append(((ImageView) view).getDrawable().getIntrinsicWidth())
                    .append('x').append(((ImageView) view).getDrawable().getIntrinsicHeight()).append('\n');
        }
    }

    private void save(String step) throws Exception {
        View decor = activity().getWindow().getDecorView();
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("(?U)[^\\w.=-]", "_")));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + file);
    }
}

/*
 * Runs the app as a person would see it, one screen at a time. run() loops: settle() drives the
 * main looper until the top activity changes or the screen holds still, write() saves that screen
 * and any new dialog, and start() or finishTop() then moves a stack of ActivityControllers the way
 * Android moves its back stack. startedBy remembers which intent and request code started each
 * controller, so that a finishing activity can hand its result to the one below. texts() and
 * collect() turn a view tree into lines in reading order, and those lines also serve settle() as
 * its sign that the screen changed.
 */
package com.melsavo.app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's run for a person (run-app.sh; skipped by the normal test run): starts the manifest's
 * launcher activity, follows every activity it starts as Android would (back stack, results,
 * CLEAR_TASK) and writes each screen and each dialog shown to target/run/NN-Name.txt (visible texts,
 * also printed) and NN-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON) // the app starts in run(), after the crash handler is set
public class AppRun {
    private static final File OUT = new File("target/run");
    /**
     * Caps the number of files written, dialogs included; the check comes after a screen and its
     * dialogs are written, so the last round can go past 15.
     */
    private static final int MAX_SCREENS = 15;
    private Application app;
    /**
     * Top of the back stack is the head: push() adds there and peek() reads it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Keyed by identity, so each controller finds the intent and request code that started it,
     * even when activities compare as equal.
     */
    private final Map<ActivityController<?>, IntentForResult> startedBy = new IdentityHashMap<>();
    /**
     * getShownDialogs() keeps listing a dialog while it stays open, so this set makes sure each
     * one is written only once.
     */
    private final Set<Dialog> seenDialogs = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * toasts is the toast count already reported, so write() adds a toast line only when a new one
     * has appeared.
     */
    private int screens, toasts;
    /**
     * Set from whichever thread throws, and read on the test thread.
     */
    private volatile Throwable crash;

    @Test
    public void run() throws Exception {
        OUT.mkdirs();
        // As on Android, an exception no code catches ends the app (Crashlytics alone would exit the JVM).
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        // Request code -1 marks the launcher as started by no activity, so finishTop() never
        // delivers a result for it.
        String end = start(new IntentForResult(launch, -1));
        while (end == null) {
            Activity top = stack.peek().get();
            settle(top);
            write(top.getClass().getName(), top.getTitle(), top.getWindow().getDecorView());
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && seenDialogs.add(d)) write(top.getClass().getName() + "-Dialog", null, d.getWindow().getDecorView());
            }
            // This takes the intent off Robolectric's queue, one per round; if the app started
            // two, the second is taken in the next round.
            IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            // A crash ends the run before anything else is looked at; a pending start is checked
            // before finishing, because an activity that starts another and then calls finish()
            // must first have the new one pushed.
            if (crash != null) end = "the app crashed";
            else if (screens >= MAX_SCREENS) end = "stopped after " + MAX_SCREENS + " screens";
            else if (next != null) end = start(next);
            else if (top.isFinishing()) end = finishTop();
            else end = "the app waits for input on " + top.getClass().getSimpleName();
        }
        System.out.println("run: " + end + "; screens in " + OUT.getAbsolutePath());
        // Thrown only after the summary line, so the screens written up to the crash are still
        // there.
        if (crash != null) throw new AssertionError("the app crashed", crash);
    }

    /** Starts the activity an intent names on top of the stack; returns why the run ends, or null. */
    private String start(IntentForResult next) {
        // Null means the intent goes outside this package, such as a browser or a share sheet, and
        // the run stops there.
        Class<? extends Activity> cls = activityClass(next.intent);
        if (cls == null) return "the app leaves for another app: " + next.intent;
        ActivityController<? extends Activity> prev = stack.peek(); // paused and stopped around the start, as on Android
        // The order is pause, create and resume the new activity, then stop the old one, as
        // Android does.
        if (prev != null) prev.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next.intent).setup();
        if (prev != null) prev.stop();
        // CLEAR_TASK destroys every activity below, including prev; otherwise only prev is
        // dropped, and only when it already called finish().
        if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().destroy();
        } else if (prev != null && prev.get().isFinishing()) {
            stack.pop().destroy();
        }
        stack.push(c);
        startedBy.put(c, next);
        return null;
    }

    /** The top activity finished: the one below comes back and gets its result, as on Android. */
    private String finishTop() {
        // The activity that finished is paused first, so it leaves before the one below comes
        // back.
        ActivityController<? extends Activity> c = stack.pop();
        c.pause();
        // starter is the activity directly below before any finishing ones are removed; activities
        // there that also finished are destroyed without ever coming back.
        ActivityController<? extends Activity> starter = stack.peek();
        while (stack.peek() != null && stack.peek().get().isFinishing()) stack.pop().destroy();
        ActivityController<? extends Activity> prev = stack.peek();
        if (prev != null) {
            prev.restart();
            IntentForResult from = startedBy.get(c);
            // A result goes back only if the activity was started for a result (request code 0 or
            // more) and the one now on top is its starter. For example, A starts B for a result
            // and then finishes: A is destroyed, the activity below A resumes, and B's result is
            // dropped.
            if (from.requestCode >= 0 && prev == starter) {
                shadowOf(prev.get()).receiveResult(from.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            }
            prev.resume();
        }
        // Stopped and destroyed only after the one below has resumed, matching Android's order.
        c.stop().destroy();
        return prev == null ? "the last activity finished" : null;
    }

    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName cn = intent.getComponent();
        // An intent with no component is resolved through the package manager, and only activities
        // of this app are accepted.
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) return null;
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            return Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // The manifest or resolver named a class that is not on the test classpath.
            throw new IllegalStateException("started activity not found: " + cn, e);
        }
    }

    /** Runs the main looper (clock included) while the app's background work comes back, until an
     * activity is started or finished, or the screen stays the same for 3 s, or 20 s passed. */
    private void settle(Activity top) throws InterruptedException {
        // The run waits at most 20 s in all, and stops once 3 s pass with no change on screen.
        long now = System.currentTimeMillis(), end = now + 20_000, changed = now;
        String last = "";
        while (now < end && now - changed < 3_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (shadowOf(app).peekNextStartedActivityForResult() != null || top.isFinishing() || crash != null) {
                // The starting activity is often still in its own sequence (it starts, then
                // finishes), so this waits for it and then drains the looper before returning.
                Thread.sleep(200); // lets the starter finish its own sequence (start, then finish())
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // This snapshot joins the screen's texts with the dialog and toast counts; a new line,
            // dialog or toast restarts the 3 s quiet period.
            String seen = texts(top.getWindow().getDecorView()) + ShadowDialog.getShownDialogs().size() + "/" + ShadowToast.shownToastCount();
            Thread.sleep(100);
            now = System.currentTimeMillis();
            if (!seen.equals(last)) { last = seen; changed = now; }
        }
    }

    private void write(String name, CharSequence title, View view) throws Exception {
        // The file name uses the counter and the simple class name. For example,
        // com.x.LoginActivity as the third item becomes 03-LoginActivity, and its dialog becomes
        // 03-LoginActivity-Dialog.
        String base = String.format("%02d-%s", ++screens, name.substring(name.lastIndexOf('.') + 1));
        StringBuilder s = new StringBuilder("== " + base + ": " + name + (title == null ? "" : " \"" + title + "\"") + "\n");
        s.append(texts(view));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(s);
        Files.write(new File(OUT, base + ".txt").toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
        // createBitmap throws when a side is 0, so a view that was never laid out gives a 1x1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(OUT, base + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the shown views, top to bottom, one a line: buttons as [..], fields as <..>. */
    private static String texts(View root) {
        List<Map.Entry<Rect, String>> lines = new ArrayList<>();
        collect(root, lines);
        // Lines are sorted by their on-screen rectangles, top first and then left, so the text
        // reads like the screen and not in view-tree order.
        lines.sort(Comparator.comparingInt((Map.Entry<Rect, String> e) -> e.getKey().top).thenComparingInt(e -> e.getKey().left));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<Rect, String> line : lines) s.append(line.getValue()).append('\n');
        return s.toString();
    }

    private static void collect(View v, List<Map.Entry<Rect, String>> lines) {
        Rect r = new Rect();
        // A view that is clipped or off screen has no visible rectangle, and it is skipped
        // together with all its children.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r)) return;
        // Groups add no line of their own; only the leaf texts inside them do.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), lines);
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            boolean empty = t.getText().length() == 0;
            // An empty field shows its hint in place of its text; a view with neither gives no
            // line.
            CharSequence text = empty ? t.getHint() : t.getText();
            if (text == null || text.length() == 0) return;
            // EditText is tested first because it is also a TextView, and CompoundButton before
            // Button because it extends Button. For example, a checked box labelled "Remember"
            // gives "[x] Remember".
            String line = v instanceof EditText ? "<" + (empty ? "hint: " : "") + text + ">"
                    : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text
                    : v instanceof Button ? "[" + text + "]" : text.toString();
            lines.add(new AbstractMap.SimpleEntry<>(r, line));
        }
    }
}

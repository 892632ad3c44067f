/*
 * JUnit rule shared by the tests. Before each test it captures System.out, clears
 * androidx.startup's singleton, runs the startup provider as Android would and waits until the
 * open-ad id is stored. After the test it dismisses the dialogs still shown, restores stdout and
 * resets ProcessLifecycleOwner's private counters and registry by reflection. In between, the
 * static helpers advance the main looper, move the activity through its lifecycle and tap views,
 * while printed() and unity() read the captured output, where messages to Unity are the lines that
 * start with BRIDGE.
 */
package mygame.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mygame.plugin.util.PreUtil;

/**
 * The app as a device starts it: Robolectric has created the Application from the manifest; this
 * runs the manifest's androidx.startup provider, waits for the launch bookkeeping and records what
 * reaches Unity. androidx.startup and ProcessLifecycleOwner are singletons that outlive one test's
 * Application, so each test starts them afresh and leaves them as new.
 */
public class PluginRule extends ExternalResource {
    /**
     * Prefix of every captured line that carries a message to the game's bridge object; unity()
     * strips it, which leaves method(data).
     */
    public static final String BRIDGE = "UnitySendMessage GameAdsHelperBridge.";

    public Application app;
    /**
     * Collects everything printed during the test; printed() splits it into lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        stdout = System.out;
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(out, true));
        set(AppInitializer.class, null, "sInstance", null);
        // With sInstance cleared just above, the provider builds a new AppInitializer for this
        // test's Application and runs the initializers again.
        Robolectric.setupContentProvider(InitializationProvider.class);
        // Every test starts only once the open-ad id has been stored, waiting at most 5 s.
        await(() -> !PreUtil.getString(app, "cf_adopen_id", "").isEmpty());
    }

    @Override
    protected void after() {
        // The person closes what is still shown: AppOpenManager keeps in a static that an ad shows.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // Runs the work that the dismissals posted to the main looper before the lifecycle is
        // reset.
        idle(0);
        System.setOut(stdout);
        // Every test gets the same singleton, so its fields go back to their starting values:
        // nothing started or resumed, pause and stop already sent, and a new registry. The next
        // test's first activity then moves it to the foreground again.
        Object owner = ProcessLifecycleOwner.get();
        try {
            set(ProcessLifecycleOwner.class, owner, "startedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "resumedCounter", 0);
            set(ProcessLifecycleOwner.class, owner, "pauseSent", true);
            set(ProcessLifecycleOwner.class, owner, "stopSent", true);
            set(ProcessLifecycleOwner.class, owner, "registry", new LifecycleRegistry((LifecycleOwner) owner));
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test here instead of leaving the next test with a stale
            // lifecycle.
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> cls, Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at cls itself and not at its superclasses; with a null
        // target, set writes a static field.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Every line printed since the test began. */
    public List<String> printed() {
        // split drops trailing empty strings; List.of returns an unmodifiable list of the lines
        // printed so far.
        return List.of(out.toString().split("\n"));
    }

    /** The messages that reached the game's bridge object, as method(data). */
    public List<String> unity() {
        // Keeps the printed order, so tests can compare whole sequences of messages.
        List<String> messages = new ArrayList<>();
        for (String line : printed()) {
            if (line.startsWith(BRIDGE)) {
                messages.add(line.substring(BRIDGE.length()));
            }
        }
        return messages;
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that is due by
        // then; idle(0) runs only the tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (work on other threads included), 5 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep make up the 5 s; the sleep lets other threads make progress,
        // and idle then runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition that became true in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    /** The app goes to the background: ProcessLifecycleOwner stops it 700 ms after the pause. */
    public static void background(ActivityController<?> controller) {
        // idle(700) is exactly ProcessLifecycleOwner's stop delay, so the stop is dispatched
        // before the test goes on; a shorter idle would leave the app counted as in the foreground
        // when foreground() runs.
        controller.pause().stop();
        idle(700);
    }

    public static void foreground(ActivityController<?> controller) {
        // Restart, then resume, which is how Android brings a stopped activity back.
        controller.restart().resume();
    }

    /** The view of the dialog whose text starts with this, shown or hidden. */
    public static View find(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Matches by prefix, so "Ad " finds a label without knowing the rest of its text; Button
        // is a TextView, so buttons match too.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        // The loop runs only for ViewGroups; children are searched depth-first in order, the first
        // match wins, and null comes back when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The person taps the view of the dialog that shows this text. */
    public static void click(Dialog dialog, String text) {
        // idle(0) runs what the click posted, such as dismiss callbacks, before the test checks
        // the results.
        find(dialog, text).performClick();
        idle(0);
    }
}

package io.github.veldatra.takedawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The phone's part in the tests: its traits, its files and its screen. */
final class Device {
    private Device() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The folder where the build puts the native stand-ins. */
    static String nativeDir() {
        return System.getProperty("native.dir");
    }

    /** The app's native library folder, as the package installer sets it. */
    static void nativeLibraries(String dir) {
        app().getApplicationInfo().nativeLibraryDir = dir;
    }

    /** The native stand-ins, which hold the built-in driver, or a folder without it. */
    static void bundled(boolean present) {
        File none = new File(app().getCacheDir(), "lib");
        none.mkdirs();
        nativeLibraries(present ? nativeDir() : none.getPath());
    }

    static void adreno() {
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        ShadowBuild.setHardware("qcom");
    }

    static void vulkan(int version) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        feature.version = version;
        shadowOf(app().getPackageManager()).clearSystemAvailableFeatures();
        shadowOf(app().getPackageManager()).addSystemAvailableFeature(feature);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A disc's data as the setup leaves it installed. */
    static void installed(int disc) throws IOException {
        File profile = GameActivity.filesDir(app());
        write(new File(profile, ".complete"), BuildInfo.MANIFEST_IDS[disc]);
        write(new File(profile, "Burnout 3 Takedown/default.xbe"), "XBEH");
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The views on screen, in screen order; with hidden, also those that aren't shown. */
    static List<View> views(Activity activity, boolean hidden) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views, hidden);
        return views;
    }

    private static void collect(View view, List<View> views, boolean hidden) {
        if (!hidden && view.getVisibility() != View.VISIBLE) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views, hidden);
            }
        }
    }

    /** The texts on screen, in screen order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity, false)) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    static String screen(Activity activity) {
        return String.join("\n", texts(activity));
    }

    /** Taps the shown view whose text holds label. */
    static void tap(Activity activity, String label) {
        for (View view : views(activity, false)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(label)) {
                view.performClick();
                return;
            }
        }
        fail("no \"" + label + "\" on " + screen(activity));
    }

    /** Taps the button with the label and answers the file picker it opens with the file. */
    static void pick(Activity activity, String label, File file) {
        tap(activity, label);
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** The next activity that the app started, or null. */
    static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The next activity that the app started, which has to be of the class. */
    static Intent next(Class<? extends Activity> expected) {
        Intent next = started();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }
}

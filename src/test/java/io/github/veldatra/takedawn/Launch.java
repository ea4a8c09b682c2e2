package io.github.veldatra.takedawn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the phone's part from the command line; a plain mvn test never runs it:
 *   mvn -q test -Dtest=Launch [-Dactivity=DriverActivity] [-Dtap=label] [-Dpick=file]
 *       [-Dstorage=folder] [-Dadreno=true]
 * It starts the activity as the launcher does (StartActivity by default), with the
 * native stand-ins as the app's native library folder and the storage folder
 * (target/phone by default, kept between starts) as the phone's shared storage; follows
 * what a start hands on to at once; taps the button with the label, answers the file
 * picker that the tap opened with the file, lets the background work finish, and prints
 * the screen and the activities that the app hands on to.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Device.nativeLibraries(Device.nativeDir());
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(
                System.getProperty("storage", "target/phone")).toAbsolutePath());
        System.out.println("(the app's folder: " + GameActivity.filesDir(Device.app()) + ")");
        if (Boolean.getBoolean("adreno")) Device.adreno();
        Activity shown = start(new Intent(Intent.ACTION_MAIN).setClassName(Device.app(),
                getClass().getPackage().getName() + "."
                    + System.getProperty("activity", "StartActivity")));
        for (int hops = 0; shown.isFinishing() && hops < 5; hops++) {
            Intent next = Device.started();
            if (next == null || next.getComponent() == null) break;
            System.out.println("(hands on to " + next.getComponent().getShortClassName() + ")");
            shown = start(next);
        }
        String tap = System.getProperty("tap");
        if (tap != null) {
            Device.tap(shown, tap);
            settle();
        }
        for (Intent next; (next = Device.started()) != null; ) {
            String pick = System.getProperty("pick");
            if (Intent.ACTION_OPEN_DOCUMENT.equals(next.getAction()) && pick != null) {
                shadowOf(shown).receiveResult(next, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile())));
                settle();
            } else {
                System.out.println("hands on to " + (next.getComponent() != null
                        ? next.getComponent().getShortClassName() : next.getAction()));
            }
        }
        System.out.println("== " + shown.getLocalClassName() + "\n" + Device.screen(shown));
    }

    private static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the app has been quiet for a second, for at most 30 s. */
    private static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        long quiet = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < Math.min(end, quiet)) {
            if (!looper.isIdle()) {
                looper.idle();
                quiet = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(20);
        }
    }
}

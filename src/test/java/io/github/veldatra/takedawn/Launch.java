package io.github.veldatra.takedawn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
 * native stand-ins as the app's native library folder, the storage folder (target/phone
 * by default, kept between starts) as the phone's shared storage and its app-data folder
 * as the app's data folder; follows what a start hands on to at once; taps the button with
 * the label, answers the file or folder picker that the tap opened with the file or
 * folder, lets the background work finish, shows in turn what the tap or the answer
 * starts of the app, and prints the screen and the other activities that the app hands
 * on to.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Device.nativeLibraries(Device.nativeDir());
        File storage = new File(System.getProperty("storage", "target/phone")).getAbsoluteFile();
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        File appData = new File(storage, "app-data");
        copy(appData, Device.app().getDataDir());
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
        String pick = System.getProperty("pick");
        File picked = pick == null ? null : new File(pick).getAbsoluteFile();
        for (Intent next; (next = Device.started()) != null; ) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(next.getAction()) && picked != null) {
                shadowOf(shown).receiveResult(next, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(picked)));
                settle();
            } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction()) && picked != null) {
                shadowOf(shown).receiveResult(next, Activity.RESULT_OK, new Intent().setData(
                        FolderProvider.tree(picked.getParentFile(), picked.getName())));
                settle();
            } else if (tap != null && next.getComponent() != null && next.getComponent()
                    .getPackageName().equals(Device.app().getPackageName())) {
                System.out.println("(hands on to " + next.getComponent().getShortClassName() + ")");
                shown = start(next);
            } else {
                System.out.println("hands on to " + (next.getComponent() != null
                        ? next.getComponent().getShortClassName() : next.getAction()));
            }
        }
        System.out.println("== " + shown.getLocalClassName() + "\n" + Device.screen(shown));
        QueuedWork.waitToFinish();
        delete(appData);
        copy(Device.app().getDataDir(), appData);
    }

    /** Copies the folder's files into to, leaving others there. */
    private static void copy(File from, File to) throws IOException {
        String[] names = from.list();
        if (names == null) return;
        to.mkdirs();
        for (String name : names) {
            File file = new File(from, name);
            if (file.isDirectory()) {
                copy(file, new File(to, name));
            } else {
                Files.copy(file.toPath(), new File(to, name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File child : files) delete(child);
        file.delete();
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

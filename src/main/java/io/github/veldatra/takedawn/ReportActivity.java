package io.github.veldatra.takedawn;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.system.Os;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bug report from a page where no game is running, and offers to
 * copy it to Downloads or share it.
 */
public class ReportActivity extends Activity {
    /** The text of the page the report was asked from. */
    static final String EXTRA_NOTE = "note";

    /**
     * Status text for the page; done replaces it, and the Downloads steps append to it.
     */
    private TextView text;
    private Button saveButton;
    private Button shareButton;
    private File archive;
    /**
     * The Downloads entry of the archive after the first good copy; later saves and shares reuse
     * it instead of copying again.
     */
    private Uri downloaded;

    /** Puts a "Create bug report" button under the given page. */
    static View withButton(final Activity activity, View page, final String note) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.BLACK);
        // Height 0 with weight 1 makes the page take all the height the button leaves, so the
        // button stays at the bottom.
        box.addView(page, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button report = new Button(activity);
        report.setText("Create bug report (Y)");
        report.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                open(activity, note);
            }
        });
        LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        place.gravity = Gravity.CENTER_HORIZONTAL;
        // Margin in pixels, keeping the button off the bottom edge of the screen.
        place.bottomMargin = 32;
        box.addView(report, place);
        return box;
    }

    /**
     * Starts ReportActivity with the note as EXTRA_NOTE; note() later adds it to the report as the
     * page's text.
     */
    static void open(Activity from, String note) {
        from.startActivity(new Intent(from, ReportActivity.class)
            .putExtra(EXTRA_NOTE, note));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.BLACK);
        box.setGravity(Gravity.CENTER);

        text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 32);
        text.setText("Creating the bug report...");
        box.addView(text);

        saveButton = button(box, "Save a copy to Downloads");
        shareButton = button(box, "Share...");
        Button close = button(box, "Close");
        // Save and share stay hidden until done has a path to an archive.
        saveButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (toDownloads() == null) return;
                text.setText(text.getText() + "\n\nCopied to Download/" + archive.getName());
                saveButton.setVisibility(View.GONE);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Sharing goes through the same Downloads copy, made now if save was not pressed,
                // so the receiving app gets a content Uri it can be granted read access to.
                Uri copy = toDownloads();
                if (copy == null) return;
                Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, copy)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, "Share the bug report"));
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });

        setContentView(box);

        final String note = getIntent().getStringExtra(EXTRA_NOTE);
        // The report is made off the UI thread, which stays free while the native code runs; done
        // is posted back with runOnUiThread because it changes views.
        new Thread(new Runnable() {
            @Override public void run() {
                final String made = make(note);
                runOnUiThread(new Runnable() {
                    @Override public void run() { done(made); }
                });
            }
        }, "bug-report").start();
    }

    private Button button(LinearLayout box, String title) {
        Button made = new Button(this);
        made.setText(title);
        LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        place.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(made, place);
        return made;
    }

    /**
     * Returns the native call's result or, on any Throwable, '!' followed by the failure, which
     * done shows as an error. The environment is set before the libraries load, each value
     * replacing any earlier one, so the native code gets its data, cache, home, shader-cache and
     * library folders.
     */
    private String make(String note) {
        try {
            String data = GameActivity.filesDir(this).getAbsolutePath();
            Os.setenv("RECOMP_ANDROID_DIR", data, true);
            Os.setenv("XDG_DATA_HOME", data, true);
            Os.setenv("XDG_CACHE_HOME", getCacheDir().getAbsolutePath(), true);
            Os.setenv("HOME", getFilesDir().getAbsolutePath(), true);
            Os.setenv("RECOMP_RENDER_SHADER_CACHE",
                new File(getFilesDir(), "graphics").getAbsolutePath(), true);
            Os.setenv("RECOMP_ANDROID_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
            // SDL2 loads before the engine library that StartActivity.library picks for the
            // installed disc, or the first one if no disc is installed.
            System.loadLibrary("SDL2");
            System.loadLibrary(StartActivity.library(this));
            return nativeBugReport(note(note));
        } catch (Throwable failed) {
            Log.e("takedawn", "bug report: " + failed);
            return "!" + failed;
        }
    }

    /** The device details that go into the report's note. */
    private String note(String note) {
        StringBuilder what = new StringBuilder();
        what.append("Made from the Android start page; no game was running.\n");
        what.append("device: ").append(Build.MANUFACTURER).append(' ')
            .append(Build.MODEL).append(" (").append(Build.DEVICE).append("), SoC ")
            .append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL)
            .append(", Android ").append(Build.VERSION.RELEASE).append(" (API ")
            .append(Build.VERSION.SDK_INT).append(")\n");
        try {
            // The display and Vulkan details each sit in their own try, so a failure there writes
            // the exception into the note instead of losing the rest.
            Display.Mode mode = getWindowManager().getDefaultDisplay().getMode();
            what.append("display: ").append(mode.getPhysicalWidth()).append('x')
                .append(mode.getPhysicalHeight()).append(" at ")
                .append(mode.getRefreshRate()).append(" Hz\n");
        } catch (Exception e) {
            what.append("display: ").append(e).append('\n');
        }
        try {
            what.append("Vulkan of the device's own driver: ")
                .append(GpuDriver.versionString(GpuDriver.systemVulkanVersion(this)));
            what.append(GpuDriver.isAdreno() ? ", an Adreno GPU" : ", not an Adreno GPU");
            what.append(GpuDriver.usable(this) ? "; a usable driver is there" : "; no driver the game can use");
            what.append('\n');
        } catch (Exception e) {
            what.append("Vulkan: ").append(e).append('\n');
        }
        // Lists only devices whose sources include every bit of SOURCE_GAMEPAD; an id whose device
        // is gone gives null and is skipped. Vendor and product print as four hex digits, e.g.
        // 0x12 and 0x3ab become 0012:03ab.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice pad = InputDevice.getDevice(id);
            if (pad == null || (pad.getSources() & InputDevice.SOURCE_GAMEPAD)
                    != InputDevice.SOURCE_GAMEPAD) continue;
            what.append("pad: \"").append(pad.getName()).append("\" ")
                .append(String.format("%04x:%04x", pad.getVendorId(), pad.getProductId()))
                .append(pad.isExternal() ? ", external\n" : ", built in\n");
        }
        // Newlines of the page text become spaces so it stays on one line of the note; a null or
        // empty text adds nothing.
        if (note != null && !note.isEmpty()) {
            what.append("The start page said: ").append(note.replace('\n', ' ')).append('\n');
        }
        return what.toString();
    }

    private void done(String made) {
        // A null result, or one that starts with '!', is a failure; the '!' is cut off, so
        // '!java.io.IOException: x' shows as 'java.io.IOException: x'.
        if (made == null || made.startsWith("!")) {
            text.setText("The bug report could not be made.\n\n"
                + (made == null ? "" : made.substring(1)));
            return;
        }
        archive = new File(made);
        text.setText("Bug report saved:\n\n" + made
            + "\n\nIt is in the app's own folder: copy it over USB (file transfer), "
            + "or save a copy to Downloads and attach it from there. Nothing was sent anywhere.");
        saveButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        // Focus moves to save so a pad or keyboard can press it at once.
        saveButton.requestFocus();
    }

    /**
     * Copies the archive into the platform's Downloads collection, once. A
     * failure to copy changes nothing about the report itself, which is on
     * disk already.
     */
    private Uri toDownloads() {
        // Returns the earlier entry without copying again, or null before the archive exists.
        if (downloaded != null || archive == null) return downloaded;
        try {
            ContentValues entry = new ContentValues();
            entry.put(MediaStore.MediaColumns.DISPLAY_NAME, archive.getName());
            entry.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
            entry.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // The entry goes into the Downloads folder, by RELATIVE_PATH, under the archive's own
            // file name.
            Uri made = getContentResolver().insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, entry);
            try (InputStream from = new FileInputStream(archive);
                    OutputStream to = getContentResolver().openOutputStream(made)) {
                byte[] buffer = new byte[65536];
                // Copies in 64 KiB chunks until read returns -1 at the end of the file; both
                // streams close on leaving the try.
                for (int read; (read = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, read);
                }
            }
            // Set only after the whole copy succeeds; on any exception it stays null, so the next
            // press tries again, and the reason is added to the status text.
            downloaded = made;
        } catch (Exception failed) {
            Log.e("takedawn", "bug report to Downloads: " + failed);
            text.setText(text.getText() + "\n\nThe copy to Downloads failed: " + failed);
        }
        return downloaded;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The whole process ends only when the page is really finishing, not on a configuration
        // change, so the native libraries and the environment set by make go with it.
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Makes the report from the note; done takes any result not starting with '!' as the archive's
     * path.
     */
    private static native String nativeBugReport(String note);
}

/*
 * Shows the graphics-driver page and rebuilds all of it through build() whenever state changes: on
 * create, resume and new intent, after a choice, and after an import. Each choice row stores a
 * preference through GpuDriver.setChoice, and build() reads that preference back to mark the
 * chosen row. A driver file arrives either from the system document picker through
 * onActivityResult or, on debuggable builds, from a path in an intent extra. Both routes go
 * through take(), which imports the file on a worker thread and posts the result back to the UI
 * thread. The fields message and restartAfterPick carry the status line and whether a successful
 * import should restart the running game.
 */
package io.github.veldatra.takedawn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * The graphics-driver page: which Vulkan driver runs the game, what is installed
 * next to it, and for importing a driver file.
 */
public class DriverActivity extends Activity {

    /**
     * Request code that onActivityResult checks to recognise the picker's result.
     */
    private static final int PICK = 1;
    /**
     * Boolean extra that opens the picker at once; handle() removes it from the intent once it has
     * acted on it.
     */
    static final String EXTRA_PICK = "io.github.veldatra.takedawn.PICK";

    private LinearLayout box;
    /**
     * Null hides the line; onNewIntent and choose() clear it.
     */
    private String message;       // status line, shown above the buttons
    /**
     * True when the picker was opened because of EXTRA_PICK. A successful import then restarts the
     * running game, and a cancelled pick shows a note. The page's own Load button sets it false.
     */
    private boolean restartAfterPick;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(64, 40, 64, 40);
        scroll.addView(box);
        setContentView(scroll);
        // The page is built before the intent is handled, because handle() may set a message and
        // rebuild, or open the picker over the page.
        build();
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Drops a status line left from an earlier request before the new intent is handled.
        message = null;
        build();
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on each resume, so the marks and the last-start line follow the stored state as
        // it is now.
        build();
    }

    private void handle(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_PICK, false)) {
            // The extra is removed before picking, so handling the same intent again doesn't
            // reopen the picker.
            intent.removeExtra(EXTRA_PICK);
            restartAfterPick = true;
            pick();
            return;
        }
        String importPath = intent.getStringExtra("import");
        String choosePath = intent.getStringExtra("choose");
        // The import and choose extras act only when the app's debuggable flag is set; otherwise
        // the else branch logs them and ignores them.
        if ((importPath != null || choosePath != null)
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (importPath == null) {
                // choose=remove deletes the driver file. auto, bundled and system are stored
                // directly, and custom only when a driver file is installed (&& binds before ||).
                // Any other value does nothing.
                if ("remove".equals(choosePath)) {
                    GpuDriver.removeCustom(this);
                    message = "Driver file removed.";
                    build();
                } else if ((choosePath.equals("auto") || choosePath.equals("bundled")
                        || choosePath.equals("system")
                        || choosePath.equals("custom")
                                && !GpuDriver.customMeta(this).isEmpty())) {
                    choose(choosePath);
                }
                return;
            }
            // Test hook for debuggable builds: reads a driver package straight
            // from a file under the app's files directory, without the picker.
            try {
                // Canonicalising resolves ".." segments and symbolic links before the prefix
                // check. For example, a path of files/../x resolves outside the root and is
                // refused.
                File src = new File(importPath).getCanonicalFile();
                String root = GameActivity.filesDir(this).getCanonicalPath() + "/";
                if (!src.getPath().startsWith(root)) {
                    throw new Exception("only a file under " + root + " is read this way");
                }
                // take() owns the stream from here and closes it on its worker thread.
                take(new FileInputStream(src), src.getName());
            } catch (Exception e) {
                message = importPath + " wasn't loaded: " + e.getMessage()
                        + ". Nothing changed.";
                Log.e("takedawn", "driver package " + importPath + ": " + e);
                build();
            }
        } else if (importPath != null || choosePath != null) {
            Log.w("takedawn", "driver page: the test extras are for a debuggable build; ignored");
        }
    }

    /**
     * Appends a TextView to the page; sp is the text size in scale-independent pixels.
     */
    private void text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, 10, 0, 10);
        box.addView(t);
    }

    /** A row button whose label carries the chosen mark. */
    private Button button(String label, boolean chosen, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText((chosen ? "●  " : "○  ") + label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        b.setOnClickListener(click);
        box.addView(b);
        return b;
    }

    /**
     * Stores the preference, clears any status line and redraws so the mark moves to the new row.
     */
    private void choose(String preference) {
        GpuDriver.setChoice(this, preference);
        message = null;
        build();
    }

    private void build() {
        // Every view, buttons included, is recreated from the stored state on each call.
        box.removeAllViews();
        String preference = GpuDriver.choice(this);
        int system = GpuDriver.systemVulkanVersion(this);
        Map<String, String> custom = GpuDriver.customMeta(this);
        Map<String, String> info = GpuDriver.readKeys(GpuDriver.infoFile(this));
        String note = GpuDriver.prefs(this).getString("note", null);

        text("Graphics driver", 22, Color.WHITE);

        // info holds the keys written at the last start and is empty when none were written, in
        // which case the line is skipped. Mesa is shown only when present and non-empty.
        if (!info.isEmpty()) {
            text("Last start: " + info.get("device") + ", Vulkan " + info.get("vulkan")
                    + (info.get("mesa") != null && !info.get("mesa").isEmpty()
                        ? ", Mesa " + info.get("mesa") : "")
                    + " (" + info.get("driver") + ")",
                    14, 0xFFB0B0B0);
        }
        if (note != null) text(note, 14, 0xFFF0C85A);
        if (message != null) text(message, 14, 0xFFF0C85A);

        // Remembers the built-in driver's Mesa version from a start that ran on it.
        if (GpuDriver.BUNDLED.equals(info.get("driver"))
                && info.get("mesa") != null && !info.get("mesa").isEmpty()) {
            // Stored so the Built-in row can show this version later, even while another driver is
            // chosen.
            GpuDriver.prefs(this).edit()
                    .putString("bundledMesa", info.get("mesa")).apply();
        }
        String bundledMesa = GpuDriver.prefs(this).getString("bundledMesa", null);

        boolean adreno = GpuDriver.isAdreno();

        // Automatic is marked when chosen. On a non-Adreno device it is also marked for any
        // preference other than system, because the bundled and custom rows aren't offered there.
        // For example, a stored "custom" on such a device marks Automatic.
        Button mainButton = button("Automatic (recommended): "
                        + GpuDriver.describe(this, "auto"),
                "auto".equals(preference)
                        || (!adreno && !"system".equals(preference)),
                v -> choose("auto"));

        // Offered only on Adreno with a built-in driver present; the Mesa version appears once a
        // start on it has recorded one.
        if (GpuDriver.hasBundled(this) && adreno) {
            button("Built-in Turnip, always"
                            + (bundledMesa != null ? " (Mesa " + bundledMesa + ")" : ""),
                    "bundled".equals(preference),
                    v -> choose("bundled"));
        }
        // This row is always shown; below VULKAN_1_3 its label warns that the game runs on the
        // processor.
        button("This device's driver (Vulkan "
                        + GpuDriver.versionString(system) + ")"
                        + (system < GpuDriver.VULKAN_1_3
                            ? ": too old, the game runs on the processor" : ""),
                "system".equals(preference),
                v -> choose("system"));

        // Offered only on Adreno and only while a driver file is installed.
        if (!custom.isEmpty() && adreno) {
            button("Driver file: " + custom.get("name")
                            + (custom.get("version").isEmpty()
                                ? "" : ", " + custom.get("version")),
                    "custom".equals(preference),
                    v -> choose("custom"));
        }

        // An empty black line spaces the choice rows from the action buttons.
        text("", 6, Color.BLACK);

        // Action buttons: the label is set again without the mark.
        if (adreno) {
            // Picking from here leaves the game alone: restartAfterPick is cleared, so a success
            // only chooses the driver.
            button("Load a driver file (.zip)…", false, v -> {
                restartAfterPick = false;
                pick();
            })
                    .setText("Load a driver file (.zip)…");
        }
        if (!custom.isEmpty()) {
            button("Remove the driver file", false, v -> {
                GpuDriver.removeCustom(this);
                message = "Driver file removed.";
                build();
            }).setText("Remove the driver file");
        }
        // Starts the game through StartActivity and closes this page.
        button("Start the game", false, v -> {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }).setText("Start the game");
        button("Game data: install another disc…", false, v -> startActivity(
                new Intent(this, SetupActivity.class)
                        .putExtra(SetupActivity.EXTRA_ANOTHER, true)))
                .setText("Game data: install another disc…");
        button("Licences", false, v -> startActivity(
                new Intent(this, LicensesActivity.class)))
                .setText("Licences");

        // A driver file in the app's driver folder comes first under Automatic.
        File user = GpuDriver.userFile(this);
        // The hint appears only on Adreno, where driver files are used at all.
        if (user != null && adreno) {
            text("Under Automatic, the driver in the app's driver folder (" + user.getName()
                            + ") comes first. Delete it from that folder to use the"
                            + " built-in driver.",
                    13, 0xFFF0C85A);
            Log.i("takedawn", "driver page: the driver folder's "
                    + user.getName() + " comes first under Automatic");
        }
        text(adreno
                ? "If the game doesn't reach its first frames with a driver you picked,"
                        + " or the driver stops working later, the next start goes back"
                        + " to Automatic."
                : "Driver files work on Adreno graphics only. This device uses its own"
                        + " driver.", 13, 0xFF909090);

        // Focus returns to the Automatic row after each rebuild, so key or controller navigation
        // starts there.
        mainButton.requestFocus();
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, so the picker lists every openable file.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, PICK);
        } catch (Exception e) {
            // Reached when no activity handles the intent; the page then points to the driver
            // folder, with Automatic as the choice.
            message = "This device has no file picker (" + e.getMessage() + "). Copy the"
                    + " driver file into " + GpuDriver.userDir(this).getAbsolutePath()
                    + " instead and choose Automatic.";
            build();
        }
    }

    private String displayName(Uri uri) {
        // Asks the content resolver for the display name. If there is no cursor, no column or no
        // value, or the query throws, the name falls back to the URI's last path segment and then
        // to "driver".
        try (Cursor cursor = getContentResolver()
                .query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(
                        android.provider.OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && cursor.getString(column) != null) {
                    return cursor.getString(column);
                }
            }
        } catch (Exception ignored) {
        }
        String seg = uri.getLastPathSegment();
        return seg != null ? seg : "driver";
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // This return covers a result from another request, a cancelled pick, and a result without
        // a URI.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) {
            // The note is shown only when the pick came from the game; a cancel from the page's
            // own button is silent.
            if (request == PICK && restartAfterPick) {
                // The picker was cancelled while the game waits underneath.
                message = "No file picked. Back returns to the game, which runs on the processor.";
                build();
            }
            return;
        }
        Uri uri = data.getData();
        try {
            // take() closes the stream opened here. If opening or naming the file throws, the
            // error replaces the status line.
            take(getContentResolver().openInputStream(uri), displayName(uri));
        } catch (Exception e) {
            message = "The file could not be opened: " + e.getMessage();
            build();
        }
    }

    /** Reads a driver package off the UI thread, chooses it on success and reports
        the result; restarts the running game when the pick came from it. */
    private void take(InputStream stream, String name) {
        // Shown at once, while the worker thread reads.
        message = "Reading " + name + "…";
        build();
        // The import runs off the UI thread. Every view change goes back through runOnUiThread,
        // and restartAfterPick is read when the worker finishes.
        new Thread(() -> {
            boolean ok = false;
            String result;
            // try-with-resources closes the stream whether the import succeeds or throws.
            try (InputStream in = stream) {
                String driver = GpuDriver.importPackage(this, in, name);
                // A successful import chooses its driver.
                GpuDriver.setChoice(this, "custom");
                result = "Driver file \"" + driver + "\" loaded and chosen.";
                ok = true;
            } catch (Exception e) {
                result = name + " wasn't loaded: " + e.getMessage()
                        + ". Nothing changed.";
            }
            final String msg = result;
            Log.i("takedawn", "driver package: " + msg);
            // The game restarts only after a successful import that the game itself requested.
            boolean restart = ok && restartAfterPick;
            runOnUiThread(() -> {
                message = msg;
                build();
                // When restartRunning() returns false, the page stays open with the message.
                if (restart && GameActivity.restartRunning()) {
                    Log.i("takedawn", "driver package: the game starts again on it");
                    finish();
                }
            });
        }).start();
    }
}

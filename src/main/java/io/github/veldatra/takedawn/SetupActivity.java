package io.github.veldatra.takedawn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Installation of the game's data from the user's own disc image or extracted folder. */
public class SetupActivity extends Activity {
    /**
     * A boolean extra: when true on an installed game, the pickers are shown again to install
     * another disc.
     */
    static final String EXTRA_ANOTHER = "io.github.veldatra.takedawn.ANOTHER_DISC";

    /**
     * Request codes that tell onActivityResult which picker answered.
     */
    private static final int PICK = 1, PICK_TREE = 2;

    private String root;
    // The chosen folder tree and the game folder found in it.
    private Uri tree;
    private String treeBase;
    private boolean fromTree;

    /** The library loaded now; an install that needs another one reopens the app. */
    private String loaded = "main";

    // An install is running.
    private volatile boolean running;

    /** The size of the source file last opened by openSource. */
    private volatile long srcSize;

    private LinearLayout box;
    private TextView status;
    private ProgressBar bar;
    private TextView detail;
    private Button cancel, pick, pickTree, start, upscale, driver;
    private TextView upscaleNote;
    private volatile boolean upscaling;
    private boolean upscaleOffered;

    private void onProgress(final double fraction, final String file) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The bar's maximum is 1000, so a fraction of 0.4567 sets it to 456 and shows "46
                // %". The update is posted to the UI thread because progress is reported from the
                // worker thread.
                bar.setProgress((int) (fraction * 1000.0));
                detail.setText(String.format("%.0f %%   %s", fraction * 100.0, file));
            }
        });
    }

    /** [0] the game's name, then from [2] one tab-separated line per disc; replaced by the
     * library's own. */
    private String[] about = {"Burnout 3: Takedown", "", "ntsc-u-retail\t-\tNorth America (NTSC-U) retail\t716\t2476107072\t3000000000"};

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = GameActivity.filesDir(this).getAbsolutePath();
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(64, 40, 64, 40);
        scroll.addView(box);
        setContentView(scroll);

        text("Takedawn: the game's data", 22, Color.WHITE);
        status = text("", 15, 0xFFD0D0D0);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000); // tenths of a per cent
        bar.setVisibility(View.GONE);
        box.addView(bar);
        detail = text("", 13, 0xFF909090);
        pick = button("Choose your Burnout 3: Takedown disc image", new View.OnClickListener() {
            public void onClick(View v) {
                // An image file, through the system's document picker.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                try {
                    startActivityForResult(intent, PICK);
                } catch (Exception e) { // no picker on this device
                    status.setText("This device has no file picker (" + e.getMessage() + ").\n\n"
                            + "Copy the unpacked disc (the folder with default.xbe in it) to\n"
                            + root + "/" + GameActivity.GAME_DIR + "\nand open the app again: "
                            + "the files are then checked where they are.");
                }
            }
        });
        pickTree = button("Choose game folder… (a disc already extracted to a folder)", new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                try {
                    startActivityForResult(intent, PICK_TREE);
                } catch (Exception e) { // no folder picker on this device
                    status.setText("This device cannot choose a folder (" + e.getMessage()
                            + ").\n\nChoose the disc image instead, or copy the folder with"
                            + " default.xbe in it to\n" + root + "/" + GameActivity.GAME_DIR
                            + "\nand open the app again: the files are then checked where"
                            + " they are.");
                }
            }
        });
        cancel = button("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
                // What is running gets stopped: the copy, or the AI picture-making. Each stops
                // after its current piece.
                if (upscaling) { nativeUpscaleCancel(); detail.setText("Stopping after the picture in hand…"); }
                else { nativeCancel(); detail.setText("Stopping after the file in hand…"); }
            }
        });
        start = button("Start the game", new View.OnClickListener() {
            public void onClick(View v) {
                // The upscaler was offered and left: tell the library. A failure here is only
                // logged, so Start still opens.
                if (upscaleOffered) {
                    // Throwable also covers an UnsatisfiedLinkError from the native call. Either
                    // way, Start still goes on.
                    try { nativeUpscaleDismiss(); } catch (Throwable e) {
                        Log.w("takedawn", "setup: " + e);
                    }
                }
                startActivity(new Intent(SetupActivity.this, StartActivity.class));
                finish();
            }
        });
        upscale = button("Make sharper menu pictures (AI, a few minutes)", new View.OnClickListener() {
            public void onClick(View v) { runUpscale(); }
        });
        upscale.setVisibility(View.GONE);
        upscaleNote = text("Optional: an AI upscaler makes the loading screens and menu"
                + " pictures four times sharper, here on this device from your disc (5 to 15"
                + " minutes, about 400 MB). It can also be done later, or removed, on the MODS"
                + " page of the game's settings.", 13, 0xFF909090);
        upscaleNote.setVisibility(View.GONE);

        // The graphics driver: a button that opens the chooser. It shows what is set now.
        driver = button("", new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SetupActivity.this, DriverActivity.class));
            }
        });
        text("The graphics driver is chosen automatically.", 13, 0xFF909090);

        text("Nothing of the game is in this app: its files come from your own disc."
                + " Make an image of it (an .iso from the Xbox or a PC drive that reads"
                + " Xbox discs) and put the file on this device or its SD card, or choose"
                + " the folder the disc was extracted to (the one with default.xbe in it)."
                + " The image or folder is only read.", 13, 0xFF909090);

        button("Licences", new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SetupActivity.this, LicensesActivity.class));
            }
        });

        // The state determines which controls exist.
        int state;
        try {
            System.loadLibrary("SDL2");
            loaded = StartActivity.library(this);
            System.loadLibrary(loaded);
            // The limit -1 keeps empty and trailing fields, so the blank [1] stays in place and
            // the disc lines start at [2].
            about = nativeAbout().split("\n", -1);
            state = nativeState(root);
        } catch (Throwable e) {
            Log.e("takedawn", "setup: " + e);
            show(false, false, false);
            status.setText("The program's library could not be loaded (" + e + ").");
            return;
        }
        handle(state);
        // An image path handed in with the intent: only a file under the app's own folder
        // is read this way.
        String opened = getIntent().getStringExtra("image");
        // States 1 and 3 are handled in handle(): installed, or checked in place. So a handed-in
        // image is only read when an install is still needed.
        if (opened != null && state != 1 && state != 3) {
            try {
                File f = new File(opened).getCanonicalFile();
                // Both sides are canonical, so ".." and symlinks cannot lead outside root. The
                // trailing "/" keeps a sibling such as root + "x" from passing the prefix test.
                if (!f.getPath().startsWith(new File(root).getCanonicalPath() + "/"))
                    throw new Exception("only a file under " + root + " is read this way");
                run(ParcelFileDescriptor.open(f,
                        ParcelFileDescriptor.MODE_READ_ONLY), null);
            } catch (Exception e) {
                status.setText(opened + " could not be opened: " + e.getMessage());
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (driver != null) {
            driver.setText("Graphics driver: " + GpuDriver.describe(this, GpuDriver.choice(this))
                    + "   (change…)");
        }
    }

    // The catalogue: [0] build, [2] description, [3] file count, [4] size in bytes,
    // [5] the space it needs here.
    private String[][] discs() {
        // Math.max gives zero discs when about has fewer than two lines, instead of a negative
        // array size.
        int n = Math.max(0, about.length - 2);
        String[][] d = new String[n][];
        for (int i = 0; i < n; i++) d[i] = about[i + 2].split("\t", -1);
        return d;
    }

    // one disc's line of the catalogue, null when the build is not listed.
    private String[] disc(String build) {
        // Lines with fewer than six fields are skipped, because callers read up to [5].
        for (String[] d : discs())
            if (d.length >= 6 && d[0].equals(build)) return d;
        return null;
    }

    private void handle(int state) {
        String[][] discs = discs();
        File gameDir = new File(root);
        int installed = StartActivity.installedDisc(gameDir);
        // A negative installed value means no disc is installed, and then the catalogue line stays
        // null.
        String[] installedDisc = installed >= 0 ? disc(BuildInfo.BUILDS[installed]) : null;
        if (state == 1) {
            // Already installed: the pickers are shown only when another disc was asked for.
            boolean another = getIntent().getBooleanExtra(EXTRA_ANOTHER, false);
            show(another, false, true);
            status.setText("The game's data is installed and checked ("
                    + (installedDisc != null ? installedDisc[2] + ", " + installedDisc[3] + " files"
                        : "the disc's files") + ")."
                    + (another
                    ? ("\n\nTo play another disc (North America, or one of the two European"
                        + " ones), choose its image or folder: its data replaces this one's"
                        + " here, and the game starts that disc from then on. Each disc keeps"
                        + " its own saves and settings (the two European discs share theirs).")
                    : ""));
            offerUpscale();
            return;
        }
        if (state == 3) {
            status.setText("There are game files in the app's folder from an earlier copy."
                    + " They are checked now, where they are (a minute or two); nothing is"
                    + " copied.");
            run(null, new File(root, GameActivity.GAME_DIR).getAbsolutePath());
            return;
        }
        boolean leftover = new File(root, "install.journal").isFile();
        show(true, false, false);
        StringBuilder need = new StringBuilder();
        long largest = 0;
        for (String[] d : discs) {
            // The same six-field rule as disc(). [4] and [5] must be decimal integers, or
            // Long.parseLong throws.
            if (d.length < 6) continue;
            // Locale.ROOT keeps the decimal point a dot. For example, 2476107072 bytes shows as
            // "2.48 GB".
            need.append("\n   ").append(d[2]).append(": ").append(d[3]).append(" files, ")
                    .append(String.format(Locale.ROOT, "%.2f", Long.parseLong(d[4]) / 1e9))
                    .append(" GB");
            // The space asked for is the largest [5] of all discs, since which one comes is not
            // known yet. For example, 3000000000 shows as "3.0 GB".
            largest = Math.max(largest, Long.parseLong(d[5]));
        }
        status.setText((state == 2
                ? "The data here was installed for another build of the game and has to be"
                    + " installed again.\n\n" : "")
                + (leftover
                ? "An install was begun and not finished. Choose the same image or folder"
                    + " again: the files already copied are kept.\n\n"
                : "")
                + "The game needs the files of " + about[0] + ", from one of these retail"
                + " discs:" + need
                + "\nand up to " + String.format(Locale.ROOT, "%.1f", largest / 1e9) + " GB free here ("
                + String.format(Locale.ROOT, "%.1f", new File(root).getUsableSpace() / 1e9)
                + " GB is free now). Installing another disc later replaces the data here;"
                + " each disc keeps its own saves and settings (the two European discs share"
                + " theirs).");
        pick.requestFocus();
    }

    private TextView text(String s, int sp, int argb) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(argb);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, 12, 0, 12);
        box.addView(t);
        return t;
    }

    private Button button(String label, View.OnClickListener on) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setOnClickListener(on);
        box.addView(b);
        return b;
    }

    private void show(boolean pickButton, boolean progress, boolean startButton) {
        pick.setVisibility(pickButton ? View.VISIBLE : View.GONE);
        pickTree.setVisibility(pickButton ? View.VISIBLE : View.GONE);
        cancel.setVisibility(progress ? View.VISIBLE : View.GONE);
        start.setVisibility(startButton ? View.VISIBLE : View.GONE);
        bar.setVisibility(progress ? View.VISIBLE : View.GONE);
        if (startButton) start.requestFocus();
    }

    /** Why the installer stopped, as the advice that fits how the data was chosen. */
    private String advice(String code) {
        // adviceFolder returns null for codes it has no folder wording for, and then the image
        // advice applies. adviceImage returns "" for unknown codes, so only the message shows.
        if (fromTree) {
            String a = adviceFolder(code);
            if (a != null) return a;
        }
        return adviceImage(code);
    }

    private static String adviceFolder(String code) {
        switch (code) {
            case "no-xbe":         /* FALLTHROUGH */
            case "wrong-game":     return "Choose the folder of Burnout 3: Takedown (the one with default.xbe in it).";
            case "damaged-source": /* FALLTHROUGH */
            case "truncated-image":return "The folder is incomplete or not a clean copy of the disc. Extract the disc again, or copy the folder to the device again, and choose it once more: the files already checked are kept.";
            case "no-source":      /* FALLTHROUGH */
            case "source-unreadable":
                                   return "A file of the folder could not be read. If it is on an SD card or a network place, copy the folder to the device and choose it there.";
            case "disk-full":      return "Free some space on the device and choose the folder again: the files already copied are kept.";
            case "cancelled":      return "Stopped. Choose the same folder again to go on: the files already copied are kept.";
            default:               return null;
        }
    }

    private static String adviceImage(String code) {
        switch (code) {
            case "xbox360-disc":  return "That is an Xbox 360 disc. The game wanted here is the one for the first Xbox.";
            case "not-xbox-image":return "Choose the image of the game disc itself: one file, about 7 GB (a full disc image) or 2.5 to 3 GB (an .xiso).";
            case "no-xbe": case "wrong-game":
                                  return "Choose the image of Burnout 3: Takedown.";
            case "wrong-version": return "Takedawn takes three retail discs: North America (NTSC-U)"
                    + " and the two European (PAL) ones, French, German and Italian, and English,"
                    + " Spanish, Dutch and Swedish. The Japanese disc, the demo and patched copies"
                    + " are different programs.";
            case "damaged-source":
            case "truncated-image": return "The image is incomplete or not a clean copy of the disc. Make it again, or copy it to the device again, and choose it once more: the files already checked are kept.";
            case "no-source": case "source-unreadable":
                                  return "The file could not be read. If it is on an SD card or a network place, copy it to the device and choose it there.";
            case "no-permission": case "write-failed":
                                  return "The app's own folder could not be written. Check the device's storage and try again.";
            case "disk-full":     return "Free some space on the device and choose the image again: the files already copied are kept.";
            case "cancelled":     return "Stopped. Choose the same image again to go on: the files already copied are kept.";
            default: return "";
        }
    }

    private void run(ParcelFileDescriptor fd, String imagePath) { run(fd, imagePath, false); }

    private void run(final ParcelFileDescriptor fd, final String imagePath, final boolean tree) {
        // These flags are set before the thread starts, so Cancel and Back reach nativeCancel
        // while the copy runs, and advice() matches the source. The upscaler's offer is hidden
        // too, so it cannot start beside the copy.
        running = true;
        fromTree = tree;
        show(false, true, false);
        upscale.setVisibility(View.GONE);
        upscaleNote.setVisibility(View.GONE);
        bar.setProgress(0);
        // The screen is kept on for the whole install. The flag is cleared on the UI thread once
        // the result is in.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(new Runnable() {
            public void run() {
                String result;
                try {
                    result = tree ? nativeInstallTree(root)
                            : nativeInstall(fd != null ? fd.getFd() : -1, imagePath, root);
                } catch (Throwable e) {
                    // This builds the same line layout as the native result (code, message,
                    // detail, a line of numbers, a build of "-"), so the parsing below works
                    // unchanged.
                    result = "internal\n" + e + "\n0 0 0 0\n-";
                }
                // The native side only received the int descriptor. The ParcelFileDescriptor still
                // owns it and is closed here, after the install returns.
                try { if (fd != null) fd.close(); } catch (Exception ignored) {}
                // Log the outcome.
                final String[] r = result.split("\n", -1);
                Log.i("takedawn", "setup: " + r[0] + ": " + (r.length > 1 ? r[1] : "")
                        + " (" + (r.length > 2 ? r[2] : "") + ")");
                runOnUiThread(new Runnable() {
                    public void run() {
                        running = false;
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        detail.setText("");
                        if ("ok".equals(r[0])) {
                            // The build the disc was, for the library it needs.
                            String build = r.length > 3 ? r[3] : "-";
                            String[] disc = disc(build);
                            // BUILDS and LIBRARIES are parallel: the same index names a build and
                            // its library.
                            String lib = BuildInfo.LIBRARIES[0];
                            for (int i = 0; i < BuildInfo.BUILDS.length; i++)
                                if (BuildInfo.BUILDS[i].equals(build)) lib = BuildInfo.LIBRARIES[i];
                            // Another library is needed: reopen the app in a new process
                            // while this one exits.
                            if (!lib.equals(loaded)) {
                                Log.i("takedawn", "setup: " + build + " installed; reopening with lib"
                                        + lib + ".so");
                                startActivity(new Intent(SetupActivity.this, RestartActivity.class)
                                        .putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid())
                                        .putExtra(RestartActivity.EXTRA_THEN, "setup"));
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                return;
                            }
                            show(false, false, true);
                            status.setText("The game's data is installed and checked ("
                                    + (disc != null ? disc[2] + ", " + disc[3] + " files"
                                        : "the disc's files") + ").");
                            offerUpscale();
                        } else {
                            show(true, false, false);
                            status.setText((r.length > 1 ? r[1] : r[0]) + "\n\n"
                                    + advice(r[0]));
                            pick.requestFocus();
                        }
                    }
                });
            }
        }, "install").start();
    }

    /** Offers the AI upscaler beside Start when its state is "none" (not done yet). */
    private void offerUpscale() {
        String state;
        try { state = nativeUpscaleState(); } catch (Throwable e) {
            Log.w("takedawn", "setup: " + e);
            return;
        }
        // upscaleOffered also decides whether Start tells the library the offer was left.
        upscaleOffered = "none".equals(state);
        upscale.setVisibility(upscaleOffered ? View.VISIBLE : View.GONE);
        upscaleNote.setVisibility(upscaleOffered ? View.VISIBLE : View.GONE);
    }

    /** Start the background AI-picture making, with a service started alongside it while
     * it runs. */
    private void runUpscale() {
        // upscaling is set first, so Cancel and Back stop the upscaler and not the install.
        upscaling = true;
        upscaleOffered = false;
        upscale.setVisibility(View.GONE);
        upscaleNote.setVisibility(View.GONE);
        show(false, true, false);
        bar.setProgress(0);
        status.setText("Making sharper menu pictures with AI, on this device."
                + " The game is installed either way.");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The service runs while the job does: started here, stopped when it ends.
        final Intent service = new Intent(this, SetupUpscaleService.class);
        // A failed start is only logged, and the upscale thread still runs.
        try { startService(service); } catch (RuntimeException e) {
            Log.w("takedawn", "setup: upscale service: " + e); // best-effort; the job still runs
        }

        new Thread(new Runnable() { public void run() {
            String r;
            try {
                // The library takes its paths from the environment; the model is copied out
                // of the APK into the cache, and the input is the XBE path.
                Os.setenv("RECOMP_ANDROID_DIR", root, true);
                Os.setenv("XDG_DATA_HOME", root, true);
                Os.setenv("XDG_CACHE_HOME", getCacheDir().getAbsolutePath(), true);
                Os.setenv("HOME", getFilesDir().getAbsolutePath(), true);
                File engine = new File(getCacheDir(), "upscaler");
                // copyAsset skips files already there at the bundled size, so a second run does
                // not copy the model again.
                copyAsset("upscaler/realesr-general-dn030-x4v3.param", new File(engine, "models"));
                copyAsset("upscaler/realesr-general-dn030-x4v3.bin", new File(engine, "models"));
                Os.setenv("TAKEDAWN_UPSCALE_ENGINE", engine.getAbsolutePath(), true);
                r = nativeUpscale(new File(new File(root, GameActivity.GAME_DIR),
                        "default.xbe").getAbsolutePath());
            } catch (Throwable e) {
                r = "internal\n" + e;
            }
            final String[] res = r.split("\n", -1);
            Log.i("takedawn", "setup: upscale: " + res[0] + ": " + (res.length > 1 ? res[1] : ""));
            runOnUiThread(new Runnable() { public void run() {
                upscaling = false;
                // The service is stopped on every outcome: done, cancelled or failed.
                try { stopService(service); } catch (RuntimeException ignored) {}
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                detail.setText("");
                show(false, false, true);
                status.setText(
                        "ok".equals(res[0])
                        ? "The game's data is installed and checked, and the menu pictures are"
                            + " upscaled (on the MODS page of the settings they can be turned off"
                            + " or removed)."
                        : "cancelled".equals(res[0])
                        ? "The menu pictures were stopped; the game is installed. The MODS page"
                            + " of the settings goes on from where they stopped."
                        : "The menu pictures could not be made (" + (res.length > 1 ? res[1] : res[0]) + ");"
                            + " the game is installed. The MODS page of the settings can try again.");
            }});
        }}, "upscale").start();
    }

    // Copies an asset into dir under its own name, unless a file of the asset's size is
    // already there.
    private void copyAsset(String asset, File dir) throws IOException {
        File out = new File(dir, new File(asset).getName());
        // mkdirs is only needed when dir is missing. It counts as a failure only if the folder
        // still does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        // Anything not of the bundled size is replaced, through a .part file renamed into
        // place.
        try (InputStream in = getAssets().open(asset)) {
            long size = -1;
            // openFd throws for a compressed asset. The size then stays -1, and the file is copied
            // every time.
            try (AssetFileDescriptor fd = getAssets().openFd(asset)) {
                size = fd.getLength();
            } catch (IOException noSize) { /* a compressed asset: compare nothing */ }
            // A missing out has length 0, so it never matches a real asset size and is always
            // copied.
            if (size < 0 || out.length() != size) {
                File tmp = new File(dir, out.getName() + ".part");
                try (OutputStream w = new FileOutputStream(tmp)) {
                    byte[] b = new byte[65536]; for (int n; (n = in.read(b)) > 0; ) w.write(b, 0, n);
                }
                // The model only appears under its own name after the whole copy is written. A
                // cut-off copy stays as .part.
                if (!tmp.renameTo(out)) throw new IOException("cannot write " + out);
            }
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_TREE) {
            if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
            tree = data.getData();
            // Document ids belong to the tree that gave them, so the base folder and every cached
            // listing from an earlier tree are dropped.
            treeBase = null;
            listings.clear();
            status.setText("Checking the folder and copying the game's data. The device may"
                    + " be left alone; the screen stays on.");
            run(null, null, true);
            return;
        }
        // A cancelled pick or an empty result leaves the screen as it was.
        if (request != PICK || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // The file is opened read-only. The descriptor is handed to run(), which closes it.
            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
            if (fd == null) throw new Exception("no file behind it");
            status.setText("Checking the disc and copying the game's data. The device may"
                    + " be left alone; the screen stays on.");
            run(fd, null);
        } catch (Exception e) {
            // A file that cannot be opened gets the advice for an unreadable source.
            status.setText("The file could not be opened: " + e.getMessage() + "\n\n"
                    + advice("source-unreadable"));
        }
    }

    // The chosen tree's listings by document id, names in lower case.
    private final Map<String, Map<String, Entry>> listings = new HashMap<>();

    private static final class Entry {
        String id;
        boolean dir;
        long size;
    }

    /**
     * Each folder is listed once per chosen tree. A listing that fails is cached as an empty map
     * and is not tried again until another tree is chosen.
     */
    private Map<String, Entry> list(String dirId) {
        Map<String, Entry> m = listings.get(dirId);
        if (m != null) return m;
        m = new HashMap<>();
        Uri url = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId);
        Cursor c = null;
        try {
            c = getContentResolver().query(url, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
            while (c != null && c.moveToNext()) {
                Entry e = new Entry();
                e.id = c.getString(0);
                e.dir = DocumentsContract.Document.MIME_TYPE_DIR
                        .equals(c.getString(2));
                // A size of -1 means the provider gave none.
                e.size = c.isNull(3) ? -1 : c.getLong(3);
                String name = c.getString(1);
                // Keys are lower-cased with Locale.ROOT for case-insensitive lookup. Of two names
                // that differ only in case, the later row wins. Rows without a name are left out.
                if (name != null) m.put(name.toLowerCase(Locale.ROOT), e);
            }
        } catch (Exception e) {
            Log.w("takedawn", "setup: listing " + dirId + ": " + e);
        } finally {
            if (c != null) c.close();
        }
        listings.put(dirId, m);
        return m;
    }

    /** The game's folder under the chosen node: the node itself or a subfolder holding
     * default.xbe. */
    private String base() {
        if (treeBase != null) return treeBase;
        treeBase = DocumentsContract.getTreeDocumentId(tree);
        // The chosen node is checked first, then only its direct subfolders. The first subfolder
        // found in HashMap order wins. With no match, the node itself is kept and cached as the
        // base.
        if (list(treeBase).containsKey("default.xbe")) return treeBase;
        for (Entry e : list(treeBase).values())
            if (e.dir && list(e.id).containsKey("default.xbe")) return treeBase = e.id;
        return treeBase;
    }

    /** A game file of the chosen folder under its portable path (subdirectories by /),
     * matched case-insensitively; a detached descriptor over it, -1 when it is not there,
     * or -2 when it cannot be opened. */
    private int openSource(String portablePath) {
        String node = base();
        String[] parts = portablePath.split("/");
        Entry e = null;
        for (int i = 0; i < parts.length; i++) {
            e = list(node).get(parts[i].toLowerCase(Locale.ROOT));
            // Every part but the last must be a folder and the last must be a file. For example,
            // "a/b/c.x" needs two folders, then a file.
            if (e == null || e.dir != (i < parts.length - 1)) return -1;
            node = e.id;
        }
        // e is null only when the path has no parts, such as "/" or "".
        if (e == null) return -1;
        try {
            Uri url = DocumentsContract.buildDocumentUriUsingTree(tree, e.id);
            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(url, "r");
            if (fd == null) return -2;
            // The descriptor's own size when the provider gives one, else the listing's.
            long st = fd.getStatSize();
            // srcSize is -1 when neither the descriptor nor the listing gives a size.
            srcSize = st >= 0 ? st : e.size;
            // After detachFd the ParcelFileDescriptor no longer owns the descriptor. Whoever
            // receives the int must close it.
            return fd.detachFd();
        } catch (Exception ex) {
            Log.w("takedawn", "setup: " + portablePath + ": " + ex);
            return -2;
        }
    }

    /**
     * Back stops the running job, upscaler first, the same way Cancel does. The activity only
     * closes when nothing runs.
     */
    @Override public void onBackPressed() {
        if (upscaling) { nativeUpscaleCancel(); detail.setText("Stopping after the picture in hand…"); }
        else if (running) { nativeCancel(); detail.setText("Stopping after the file in hand…"); }
        else super.onBackPressed();
    }

    // The game's name and the discs it takes, as lines (see about).
    private static native String nativeAbout();

    // 1 installed and checked, 2 installed for another build, 3 game files from an earlier
    // copy in the app's folder; anything else: not installed.
    private static native int nativeState(String root);

    // Lines: the outcome code, a message, a detail and, for "ok", the build installed. The
    // source is the descriptor (-1 for none) or the folder path; root is the app's folder.
    private native String nativeInstall(int imageFd, String imageName, String root);

    // The same, out of the chosen folder tree (its files opened through openSource).
    private native String nativeInstallTree(String root);

    // The in-app AI picture-making from the game's XBE. Lines: "ok", "cancelled" or an error
    // code, then a message.
    private native String nativeUpscale(String xbePath);
    // The upscaler's state; "none" when it has not been done.
    private static native String nativeUpscaleState();
    // The offered upscaler was left for Start.
    private static native void nativeUpscaleDismiss();
    private static native void nativeCancel();
    private static native void nativeUpscaleCancel();
}

package io.github.veldatra.takedawn;

import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.libsdl.app.SDLActivity;

/**
 * The activity for the game: an SDLActivity that, before SDL starts, sets up
 * the environment the native game reads (data directories, GPU driver choice
 * and the settings from env.txt).
 */
public class GameActivity extends SDLActivity {

    static final String TAG = "takedawn";

    // Name of the game's data directory.
    static final String GAME_DIR = "Burnout 3 Takedown";

    /** The app's data directory for the game (external if available). */
    static File filesDir(Context context) {
        // getExternalFilesDir returns null when shared storage is not available; the internal
        // files directory is then used, so the game data path is never null.
        File d = context.getExternalFilesDir(null);
        return d != null ? d : context.getFilesDir();
    }

    // The driver this process started with, whether it is the bundled one,
    // and whether a script's env setting chose it.
    private String startedWith = "";
    private boolean startedBundled;
    private boolean startedOverride;
    // The display mode last asked for (-1: none yet, -2: left as it is).
    private int displayModeAsked = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs first, before any environment is set or SDL starts, so the new game does not
        // start while the earlier process is still there. It adds at most about three seconds to
        // the start.
        waitForOldGame();
        // Before super: SDL loads and starts the game from there.
        File files = filesDir(this);
        try {
            String path = files.getAbsolutePath();
            Os.setenv("RECOMP_ANDROID_DIR", path, true);
            Os.setenv("XDG_DATA_HOME", path, true);
            Os.setenv("XDG_CACHE_HOME", getCacheDir().getAbsolutePath(), true);
            // HOME and the shader cache always use internal storage, even when the data directory
            // above is external.
            Os.setenv("HOME", getFilesDir().getAbsolutePath(), true);
            Os.setenv("RECOMP_RENDER_SHADER_CACHE",
                    new File(getFilesDir(), "graphics").getAbsolutePath(), true);
            Os.setenv("RECOMP_ANDROID_LIB_DIR",
                    getApplicationInfo().nativeLibraryDir, true);
            // LinkedHashMap keeps the file order. A key given twice keeps its first position but
            // takes the last value. scene-env.txt entries replace env.txt entries with the same
            // key.
            Map<String, String> env = readEnvFile(new File(files, "env.txt"));
            // scene-env.txt: a test script's settings, used once and then deleted.
            File oneShot = new File(files, "scene-env.txt");
            if (oneShot.isFile()) {
                env.putAll(readEnvFile(oneShot));
                // The file is deleted right after it is read, so a later start does not use it
                // even if this one fails. The result of delete is not checked.
                oneShot.delete();
                Log.i(TAG, "scene-env.txt: a test script's settings, for this start only");
            }
            GpuDriver d = GpuDriver.choose(this, env.get("RECOMP_ANDROID_DRIVER"));
            // This is the stored choice as described, not d. driverMenu compares it for item 2,
            // and it is written to the trial file.
            startedWith = GpuDriver.describe(this, GpuDriver.choice(this));
            startedBundled = GpuDriver.BUNDLED.equals(d.name);
            // This is true even for an empty value ("RECOMP_ANDROID_DRIVER=" gives ""), since only
            // null counts as unset.
            startedOverride = env.get("RECOMP_ANDROID_DRIVER") != null;
            Log.i(TAG, "GPU driver: " + d.what);
            if (d.name != null) {
                Os.setenv("RECOMP_ANDROID_DRIVER_DIR", d.dir, true);
                Os.setenv("RECOMP_ANDROID_DRIVER_NAME", d.name, true);
            } else {
                // Cleared so a value set by an earlier onCreate in the same process does not reach
                // the native side.
                Os.unsetenv("RECOMP_ANDROID_DRIVER_DIR");
                Os.unsetenv("RECOMP_ANDROID_DRIVER_NAME");
            }
            Os.setenv("RECOMP_ANDROID_DRIVER_INFO",
                    GpuDriver.infoFile(this).getAbsolutePath(), true);
            Os.unsetenv("RECOMP_ANDROID_DRIVER_TRIAL");
            Os.unsetenv("RECOMP_ANDROID_DRIVER_FALLBACK_DIR");
            Os.unsetenv("RECOMP_ANDROID_DRIVER_FALLBACK_NAME");
            // A driver on trial: the trial file holds what this process started with.
            if (d.trial) {
                File trial = GpuDriver.trialFile(this);
                try (FileOutputStream o = new FileOutputStream(trial)) {
                    o.write(startedWith.getBytes(StandardCharsets.UTF_8));
                }
                Os.setenv("RECOMP_ANDROID_DRIVER_TRIAL", trial.getAbsolutePath(), true);
            }
            // The bundled driver as a fallback for a picked file driver.
            if (d.name != null && !GpuDriver.BUNDLED.equals(d.name)
                    && GpuDriver.hasBundled(this)) {
                Os.setenv("RECOMP_ANDROID_DRIVER_FALLBACK_DIR",
                        getApplicationInfo().nativeLibraryDir, true);
                Os.setenv("RECOMP_ANDROID_DRIVER_FALLBACK_NAME",
                        GpuDriver.BUNDLED, true);
            }
            if (d.note != null) {
                Toast.makeText(this, d.note, Toast.LENGTH_LONG).show();
                Log.i(TAG, "GPU driver: " + d.note);
            }
            // Everything else from the env files, as is.
            for (Map.Entry<String, String> e : env.entrySet()) {
                Os.setenv(e.getKey(), e.getValue(), true);
                Log.i(TAG, "env.txt: " + e.getKey() + "=" + e.getValue());
            }
        } catch (Exception e) {
            Log.e(TAG, "environment: " + e);
        }
        super.onCreate(savedInstanceState);
    }

    // The Back key goes to the game as a key press; the system close only
    // if that fails.
    @Override
    public void onBackPressed() {
        try {
            // A down and an up, so the game sees one complete press.
            SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_BACK);
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            Log.w(TAG, "back: " + e);
            super.onBackPressed();
        }
    }

    /** Starts or stops the upscaling service. */
    public void upscaleService(boolean on) {
        Intent i = new Intent(this, UpscaleService.class);
        try {
            if (on) {
                startService(i);
            } else {
                stopService(i);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "upscale service: " + e);
        }
    }

    /**
     * Waits up to three seconds for a game process from before to be gone,
     * then starts anyway.
     */
    private void waitForOldGame() {
        // This is 0 when the activity was not started by a restart.
        int target = getIntent() != null
                ? getIntent().getIntExtra(RestartActivity.EXTRA_PID, 0) : 0;
        int otherGame = RestartActivity.otherGameProcess(this);
        long t0 = SystemClock.uptimeMillis();
        if (RestartActivity.alive(this, target) || otherGame != 0) {
            Log.w(TAG, "start: a game process from before is still there ("
                    + (target > 0 ? target : otherGame)
                    + "); waiting for it");
            // Polls every 25 ms for at most 3000 ms of uptime.
            while (SystemClock.uptimeMillis() - t0 < 3000) {
                otherGame = RestartActivity.otherGameProcess(this);
                if (!RestartActivity.alive(this, target) && otherGame == 0) {
                    break;
                }
                SystemClock.sleep(25);
            }
            long waited = SystemClock.uptimeMillis() - t0;
            // Checked again because the loop can also end by timeout.
            if (RestartActivity.alive(this, target) || otherGame != 0) {
                Log.w(TAG, "start: still there after " + waited + " ms; starting anyway");
                return;
            }
            Log.i(TAG, "start: the game process from before is gone after "
                    + waited + " ms");
            return;
        }
        Log.i(TAG, "start: no game process from before (pid " + android.os.Process.myPid()
                + (target > 0 ? ", the restart's " + target + " is gone" : "") + ")");
    }

    /**
     * Finishes the task and leaves the teardown to the runtime; a watchdog
     * kills the process if it doesn't end.
     */
    private void endGame(String why) {
        Log.i(TAG, "end: " + why + ": finishing the activity; the runtime tears the GPU down and ends the process");
        // finishAndRemoveTask runs on the UI thread because this can be called from the game.
        runOnUiThread(new Runnable() {
            public void run() { finishAndRemoveTask(); }
        });
        armKillWatchdog(why);
    }

    // The kill watchdog is armed once per process.
    private static boolean killArmed;

    private static synchronized void armKillWatchdog(final String why) {
        // Static and synchronized, since endGame and onDestroy can both arm it. Only the first
        // reason is logged, and the 8 s count starts at the first arm.
        if (killArmed) return;
        killArmed = true;
        Thread w = new Thread(new Runnable() {
            public void run() {
                SystemClock.sleep(8000);
                Log.w(TAG, "end (" + why + "): the process is still there after 8 s; killing it");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, "takedawn-exit-watchdog");
        // A daemon thread, so it does not by itself keep the process running.
        w.setDaemon(true);
        w.start();
    }

    /**
     * Restarts the app: the restart page waits for this process to end,
     * then starts the game again.
     */
    private void restartApp() {
        int oldPid = android.os.Process.myPid();
        Log.i(TAG, "restart: the restart page waits for this process (" + oldPid + ") to end");
        Intent i = new Intent(this, RestartActivity.class);
        // The same key that waitForOldGame reads.
        i.putExtra(RestartActivity.EXTRA_PID, oldPid);
        // Started before endGame, so it is launched before this task is finished and removed.
        startActivity(i);
        endGame("restart");
    }

    /** Called from the game to restart the app. */
    int restartGame() {
        Log.i(TAG, "restart asked for from the game");
        restartApp();
        return 1; // asked
    }

    /**
     * Returns a bit set: 1 - a reset to the bundled driver is possible;
     * 2 - the GPU is an Adreno; 4 - this process runs the bundled driver.
     * With a nonzero argument and bit 1, resets the choice to the fallback
     * and restarts.
     */
    int resetGraphicsDriver(int doResetFileDrivers) {
        boolean applicable = GpuDriver.isAdreno();
        // For example, an Adreno GPU running a file driver with a bundled driver present gives 2|1
        // = 3. An Adreno GPU already on the bundled driver gives 2|4 = 6.
        int answer = (applicable ? 2 : 0)
                | (applicable && !startedBundled && GpuDriver.hasBundled(this) ? 1 : 0)
                | (startedBundled ? 4 : 0);
        if (doResetFileDrivers != 0 && (answer & 1) != 0) {
            // The choice is stored before restartApp so the next start reads the new one.
            GpuDriver.setChoice(this, GpuDriver.fallback(this));
            Log.i(TAG, "GPU driver: reset to " + GpuDriver.choice(this) + " (the driver in the app); restarting");
            restartApp();
        }
        return answer;
    }

    /**
     * The driver this process started with was lost: drops it as failed,
     * unless it is the bundled one, a script chose it, or no bundled
     * driver can take over. Returns 1 if dropped.
     */
    int graphicsDriverLost() {
        // In these cases nothing is changed and 0 is returned.
        if (startedBundled || startedOverride || !GpuDriver.isAdreno()
                || !GpuDriver.hasBundled(this)) {
            return 0;
        }
        GpuDriver.dropFailed(this, startedWith, true);
        return 1;
    }

    /** Opens the driver page on the file picker. */
    int pickDriverPackage() {
        Log.i(TAG, "GPU driver: the warning's driver package: the driver page on the file picker");
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(new Intent(GameActivity.this, DriverActivity.class)
                        .putExtra(DriverActivity.EXTRA_PICK, true));
            }
        });
        return 1; // asked
    }

    /** Restarts the running game activity, if there is one. */
    static boolean restartRunning() {
        // Read once into a local, so the type check and the call use the same object.
        SDLActivity running = mSingleton;
        if (!(running instanceof GameActivity)) {
            return false;
        }
        ((GameActivity) running).restartApp();
        return true;
    }

    /**
     * The game's driver menu: item 0 cycles the driver for the next start,
     * item 1 opens the driver page, item 2 offers a restart when the choice
     * differs from what this process started with. Returns the item's label
     * (empty: no item).
     */
    String driverMenu(int item, int doIt) {
        String label = GpuDriver.describe(this, GpuDriver.choice(this));
        if (item == 0) {
            if (doIt != 0) {
                GpuDriver.setChoice(this, GpuDriver.nextChoice(this));
                label = GpuDriver.describe(this, GpuDriver.choice(this));
            }
            return "Driver at the next start: " + label;
        }
        if (item == 1) {
            if (doIt != 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        startActivity(new Intent(GameActivity.this, DriverActivity.class));
                    }
                });
            }
            return "Driver files... (pick a .zip; the game waits)";
        }
        if (item == 2) {
            // An empty label hides the item when the stored choice matches what this process
            // started with.
            if (label.equals(startedWith)) return "";
            if (doIt != 0) restartApp();
            return "Restart now to use it (the race in hand is lost)";
        }
        return "";
    }

    /**
     * Reads KEY=VALUE lines; blank lines and lines starting with # are
     * skipped. A missing file gives an empty map.
     */
    private static Map<String, String> readEnvFile(File file) throws Exception {
        Map<String, String> env = new LinkedHashMap<>();
        if (!file.isFile()) {
            return env;
        }
        // FileReader uses the platform default charset.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // eq > 0 skips lines with no '=' and lines that start with '='. Only the first '='
                // splits: " A = b=c " gives key "A" and value "b=c".
                int eq = trimmed.indexOf('=');
                if (!trimmed.isEmpty() && !trimmed.startsWith("#") && eq > 0) {
                    env.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
                }
            }
        }
        return env;
    }

    /** Full screen, screen kept on, drawn into the cutout, bars hidden. */
    private void immersive() {
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = w.getAttributes();
        // Drawing into the cutout is why touchInsets passes the safe insets to the game.
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        w.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onPause() {
        stopVibrator();
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopVibrator();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopVibrator();
        Log.i(TAG, "onDestroy (finishing " + isFinishing() + ")");
        if (isFinishing()) {
            // Only when finishing. A destroy for recreation, such as a configuration change, does
            // not arm the watchdog.
            armKillWatchdog("onDestroy");
        }
        super.onDestroy();
    }

    private void stopVibrator() {
        try {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "window focus " + hasFocus);
        if (hasFocus) {
            immersive();
            // Once the insets are there.
            getWindow().getDecorView().post(new Runnable() {
                public void run() { touchInsets(); }
            });
        }
    }

    /** Passes the display cutout's safe insets to the game as RECOMP_TOUCH_INSETS. */
    private void touchInsets() {
        WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
        if (wi == null) return;
        DisplayCutout c = wi.getDisplayCutout();
        String spec;
        if (c == null) {
            // With no cutout, every inset is 0.
            spec = "0,0,0,0";
        } else {
            spec = c.getSafeInsetLeft() + "," + c.getSafeInsetTop()
                    + "," + c.getSafeInsetRight() + "," + c.getSafeInsetBottom();
        }
        try {
            // This is set again on each focus gain, after the game has started. The native side
            // sees a change only if it reads the variable again.
            Os.setenv("RECOMP_TOUCH_INSETS", spec, true);
            Log.i(TAG, "touch insets " + spec);
        } catch (Exception e) {
            Log.w(TAG, "touch insets: " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View decor = getWindow().getDecorView();
        // Hide the system bars again shortly after they were shown.
        decor.setOnSystemUiVisibilityChangeListener(visibility -> {
            // The bars count as shown when SYSTEM_UI_FLAG_FULLSCREEN is cleared.
            boolean barsVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            Log.i(TAG, "system bars " + (barsVisible ? "shown" : "hidden"));
            if (barsVisible) {
                decor.postDelayed(this::immersive, 300);
            }
        });
        immersive();
        requestDisplayMode();
        tellGameState();
    }

    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // The size, resizable flag and hint are ignored; the orientation is always sensor
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Asks for the fastest display mode of the current resolution whose
     * refresh rate is a multiple of 60 Hz and not below the current one.
     */
    private void requestDisplayMode() {
        try {
            Display d = getDisplay();
            if (d == null) return;
            Display.Mode cur = d.getMode();
            Display.Mode fastest = null;
            for (Display.Mode o : d.getSupportedModes()) {
                if (o.getPhysicalWidth() != cur.getPhysicalWidth()
                        || o.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                float hz = o.getRefreshRate();
                // k is the rate in multiples of 60 Hz. 59.94 Hz gives k 0.999, off by 0.001, under
                // 0.02, so it is taken. 119.88 Hz gives k 1.998, under 0.04, so it is taken. 90 Hz
                // gives k 1.5, which rounds to 2 and is off by 0.5, so it is rejected. k >= 0.98
                // drops anything below about 58.8 Hz.
                float k = hz / 60f;
                // A 0.5 Hz margin below the current rate is allowed. Among the modes that pass,
                // the highest rate wins.
                if (k >= 0.98f && Math.abs(k - Math.round(k)) < 0.02f * Math.round(k)
                        && !(hz < cur.getRefreshRate() - 0.5f)
                        && (fastest == null || hz > fastest.getRefreshRate())) {
                    fastest = o;
                }
            }
            if (fastest == null) {
                // -2 logs "left as it is" once, until a mode is asked for again.
                if (displayModeAsked != -2) {
                    displayModeAsked = -2;
                    Log.i(TAG, "display mode: left as it is (" + cur.getModeId()
                            + " @ " + String.format(Locale.ROOT, "%.2f", cur.getRefreshRate())
                            + " Hz: no mode at a multiple of 60 Hz at or above it)");
                }
                return;
            }
            Window w = getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            // Both the mode id and the rate are set, so the request holds even where only one of
            // them is used.
            lp.preferredDisplayModeId = fastest.getModeId();
            lp.preferredRefreshRate = fastest.getRefreshRate();
            w.setAttributes(lp);
            // Logged once per mode asked for.
            if (displayModeAsked != fastest.getModeId()) {
                displayModeAsked = fastest.getModeId();
                StringBuilder all = new StringBuilder();
                for (Display.Mode o : d.getSupportedModes()) {
                    all.append(all.length() > 0 ? ", " : "")
                            .append(o.getModeId()).append(':')
                            .append(o.getPhysicalWidth()).append('x')
                            .append(o.getPhysicalHeight()).append('@')
                            .append(String.format(Locale.ROOT, "%.2f", o.getRefreshRate()));
                }
                Log.i(TAG, "display mode: asked for " + fastest.getModeId()
                        + " (" + fastest.getPhysicalWidth() + "x" + fastest.getPhysicalHeight()
                        + " @ " + String.format(Locale.ROOT, "%.2f", fastest.getRefreshRate())
                        + " Hz), was " + cur.getModeId() + " @ "
                        + String.format(Locale.ROOT, "%.2f", cur.getRefreshRate())
                        + " Hz; API " + Build.VERSION.SDK_INT
                        + "; modes " + all);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "display mode: " + e);
        }
    }

    // The game state is logged only once.
    private boolean gameStateSaid;

    /** Tells the system the game is in uninterruptible gameplay. */
    private void tellGameState() {
        try {
            GameManager gm = getSystemService(GameManager.class);
            if (gm == null) return;
            // On systems without GameManager or GameState, the LinkageError (such as
            // NoClassDefFoundError) is caught below.
            gm.setGameState(new GameState(false,
                    GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE));
            if (!gameStateSaid) {
                gameStateSaid = true;
                Log.i(TAG, "game state: gameplay, uninterruptible"
                        + " (game mode " + gm.getGameMode() + ")");
            }
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "game state: " + e);
        }
    }

    @Override
    protected String[] getLibraries() {
        // SDL2 and the game library chosen by StartActivity.
        String lib = StartActivity.library(this);
        Log.i(TAG, "game library: lib" + lib + ".so");
        // SDL2 comes first so it is loaded before the game library.
        return new String[] {"SDL2", lib};
    }
}

package io.github.veldatra.takedawn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Waits for the old game process to end, ending it itself if it stays too
 * long, and then starts the game or the setup again.
 */
public class RestartActivity extends Activity {
    /**
     * The game process to wait for. It is also passed on to the next activity.
     */
    static final String EXTRA_PID = "io.github.veldatra.takedawn.OLD_PID";
    /** Which activity starts after the game process is gone. */
    static final String EXTRA_THEN = "io.github.veldatra.takedawn.THEN";
    private static final String TAG = "takedawn";

    private final Handler handler = new Handler();
    private int oldPid;
    private long t0;
    /**
     * Whether the kill has been sent, so that it is sent at most once.
     */
    private boolean killed;

    /**
     * Checks every 25 ms. The process is ended once it is still there at 4000 ms, and the next
     * activity starts anyway at 5000 ms. Either way, the next activity starts once within about 5
     * s.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            long elapsed = SystemClock.uptimeMillis() - t0;
            if (!alive(RestartActivity.this, oldPid)) {
                Log.i(TAG, "restart: the game's process " + oldPid + " is gone after "
                    + elapsed + " ms" + (killed ? " (ended from here)" : "")
                    + "; starting the game again");
                startActivity(next());
                finish();
            } else if (!killed && elapsed >= WAIT_MS) {
                Log.w(TAG, "restart: the game's process " + oldPid + " is still there after "
                    + elapsed + " ms: ending it");
                android.os.Process.killProcess(oldPid);
                killed = true;
                handler.postDelayed(this, POLL_MS);
            } else if (killed && elapsed >= WAIT_MS + KILLED_WAIT_MS) {
                Log.w(TAG, "restart: the game's process " + oldPid
                    + " did not go in " + elapsed + " ms; starting anyway");
                startActivity(next());
                finish();
            } else {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    private static final long WAIT_MS = 4000L;
    private static final long KILLED_WAIT_MS = 1000L;
    private static final long POLL_MS = 25L;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        TextView notice = new TextView(this);
        notice.setText("Restarting…");
        notice.setTextColor(Color.WHITE);
        notice.setBackgroundColor(Color.BLACK);
        notice.setGravity(Gravity.CENTER);
        setContentView(notice);

        // With no extra the id is 0, which alive() counts as gone, so the first poll starts the
        // next activity at once.
        oldPid = getIntent().getIntExtra(EXTRA_PID, 0);
        t0 = SystemClock.uptimeMillis();
        Log.i(TAG, "restart: waiting for the game's process " + oldPid + " to end");
        // Posted rather than run inline, so the first check comes after onCreate has returned.
        handler.post(poll);
    }

    private Intent next() {
        // Only the exact value "setup" chooses the setup; anything else, including no extra,
        // starts the game.
        Class<?> then = "setup".equals(getIntent().getStringExtra(EXTRA_THEN))
            ? SetupActivity.class : StartActivity.class;
        return new Intent(this, then)
            .putExtra(EXTRA_PID, oldPid)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Whether the process is still there. {@code 0} (no process) never is. */
    static boolean alive(Context context, int pid) {
        // This process itself counts as gone, so a restart never waits on itself.
        if (pid <= 0 || pid == android.os.Process.myPid()) return false;
        // /proc/<pid> is there while the process is; cheaper than asking the
        // process manager, which lists every process.
        if (new File("/proc/" + pid).exists()) return true;
        // Fall back to the process list, for when /proc does not show the
        // process to this app.
        try {
            ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> running =
                am.getRunningAppProcesses();
            if (running != null) {
                for (ActivityManager.RunningAppProcessInfo p : running) {
                    if (p.pid == pid) return true;
                }
            }
        } catch (Exception failed) {
            Log.w(TAG, "restart: process list: " + failed);
        }
        return false;
    }

    /** The id of another process of this package, or {@code 0}. */
    static int otherGameProcess(Context context) {
        // Matches processes whose first cmdline argument is exactly the package name. A process
        // named "package:something" does not match.
        String me = context.getPackageName();
        int mine = android.os.Process.myPid();
        File[] entries = new File("/proc").listFiles();
        if (entries == null) return 0;
        for (File entry : entries) {
            int pid;
            try {
                pid = Integer.parseInt(entry.getName());
            } catch (NumberFormatException notAProcess) {
                continue;
            }
            if (pid == mine) continue;
            try (FileInputStream cmdline = new FileInputStream(new File(entry, "cmdline"))) {
                // Only the first 256 bytes are read. A longer name with no NUL in them is compared
                // cut short, and so does not match.
                byte[] buffer = new byte[256];
                int read = cmdline.read(buffer);
                if (read <= 0) continue;
                int end = 0;
                while (end < read && buffer[end] != 0) end++;
                if (me.equals(new String(buffer, 0, end, StandardCharsets.UTF_8))) {
                    return pid;
                }
            } catch (Exception ownerGone) {
                // A process that went between the listing and the read, or
                // whose cmdline this app may not read: skipped.
            }
        }
        return 0;
    }
}

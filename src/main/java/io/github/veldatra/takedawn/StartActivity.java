package io.github.veldatra.takedawn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.lorvolin.port135096.Entry;

/**
 * Checks that the game data is installed and that the graphics driver can run
 * the game, then starts it. Otherwise it opens the setup, or shows a page that
 * says what is wrong and lets the player start anyway.
 */
public class StartActivity extends Activity {
    private String pageText;
    private boolean canStartAnyway;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Entry.show(this);
        File profile = GameActivity.filesDir(this);
        // Both folders are made before the checks, so the setup and the game find them there.
        new File(profile, GameActivity.GAME_DIR).mkdirs();
        GpuDriver.userDir(this).mkdirs();

        // Missing or incomplete data goes to the setup before the driver is looked at.
        if (!dataComplete(profile)) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        if (!GpuDriver.usable(this)) {
            // Set before the page shows, so that a tap or A/Enter/centre starts the game only on
            // this page.
            canStartAnyway = true;
            int found = GpuDriver.systemVulkanVersion(this);
            String how = GpuDriver.isAdreno()
                ? "Open \"Takedawn: graphics driver\" from the launcher to load a Turnip driver file (.zip).\n\n"
                : "There is no other driver for this GPU.\n\n";
            page("This device's graphics driver has Vulkan "
                + GpuDriver.versionString(found) + ". The game needs Vulkan 1.3.\n\n"
                + how
                + "Tap or press A to start anyway. The game then runs on the processor at a few frames per second.");
            return;
        }
        startGame();
    }

    /** Whether a disc's data is installed completely. */
    static boolean dataComplete(File profile) {
        // True only when the mark names a known build and default.xbe is present.
        return installedDisc(profile) >= 0;
    }

    /**
     * The index of the build whose id the completion mark names, or
     * {@code -1}. The mark only counts while the disc's {@code default.xbe}
     * is there too.
     */
    static int installedDisc(File profile) {
        // If the mark names several ids, the first in MANIFEST_IDS order wins.
        File mark = new File(profile, ".complete");
        if (!mark.isFile()) return -1;
        if (!new File(new File(profile, GameActivity.GAME_DIR), "default.xbe").isFile()) {
            return -1;
        }
        try (InputStream in = new FileInputStream(mark)) {
            String text = new String(GpuDriver.readAll(in), StandardCharsets.UTF_8);
            for (int i = 0; i < BuildInfo.MANIFEST_IDS.length; i++) {
                if (text.contains(BuildInfo.MANIFEST_IDS[i])) return i;
            }
        } catch (Exception unreadable) {
            // An unreadable mark counts as no mark.
        }
        return -1;
    }

    /** The engine library for the installed disc, or the first one. */
    static String library(Context context) {
        int disc = installedDisc(GameActivity.filesDir(context));
        if (disc >= 0) return BuildInfo.LIBRARIES[disc];
        // With no installed disc this still gives a library: the first one.
        return BuildInfo.LIBRARIES[0];
    }

    private void startGame() {
        // Passes on the old process id, or 0 when this start did not come from a restart.
        startActivity(new Intent(this, GameActivity.class)
            .putExtra(RestartActivity.EXTRA_PID,
                getIntent().getIntExtra(RestartActivity.EXTRA_PID, 0)));
        finish();
    }

    private void page(String what) {
        TextView text = new TextView(this);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.BLACK);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        text.setText(what);
        text.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (canStartAnyway) startGame();
            }
        });
        // Set only when the page shows, so Y opens a report only from this page.
        pageText = what;
        setContentView(ReportActivity.withButton(this, text, what));
    }

    @Override public boolean onKeyUp(int code, KeyEvent event) {
        if (canStartAnyway
                && (code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_DPAD_CENTER)) {
            startGame();
            return true;
        }
        // Y opens the bug report for the page shown.
        if (code == KeyEvent.KEYCODE_BUTTON_Y && pageText != null) {
            ReportActivity.open(this, pageText);
            return true;
        }
        return super.onKeyUp(code, event);
    }
}

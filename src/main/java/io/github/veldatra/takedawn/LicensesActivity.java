/*
 * Builds the licences page in code, with no layout file. onCreate puts a vertical column inside a
 * black ScrollView, then adds each line through text in call order, so the lines appear top to
 * bottom as they are written.
 */
package io.github.veldatra.takedawn;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The licences page: the app's version and the parts it ships, each with its licence. */
public class LicensesActivity extends Activity {

    /**
     * The column that text adds to; onCreate sets it before the first text call.
     */
    private LinearLayout box;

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

        text("Licences", 22, Color.WHITE);
        text(getString(R.string.app_name) + " " + BuildInfo.VERSION
                + ". Nothing of the game is in the app: its files come from your own disc.",
                14, 0xFFB0B0B0);
        text("SDL2 (Simple DirectMedia Layer): zlib licence.", 16, Color.WHITE);
        text("Turnip, the Vulkan driver for Adreno GPUs from Mesa, built in as"
                + " libvulkan_freedreno.so: MIT licence.", 16, Color.WHITE);
        text("Real-ESRGAN general x4v3 model (realesr-general-dn030-x4v3, under"
                + " assets/upscaler), for the sharper menu pictures: BSD-3-Clause licence.",
                16, Color.WHITE);
    }

    /**
     * Adds one line at the column's end. The size is in sp, so it follows the player's font scale,
     * while the padding is in raw pixels.
     */
    private void text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setPadding(0, 10, 0, 10);
        box.addView(t);
    }
}

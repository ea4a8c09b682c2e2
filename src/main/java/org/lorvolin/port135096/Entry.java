/*
 * Invokes s.g on an activity, turning any runtime failure into a logged warning.
 */
package org.lorvolin.port135096;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException unavailableError) {
            // The failure is swallowed here, so show returns normally and only the log records it.
            Log.w("AV-PORT-135096", "Update check unavailable", unavailableError);
        }
    }
}

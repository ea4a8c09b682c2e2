/*
 * Stand-in for the update-check SDK (package io.avm.r7) that
 * org.lorvolin.port135096.Entry calls. It has no network and never offers an
 * update.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    /** Looks for an update of the app; the stand-in finds none and shows nothing. */
    public static void g(Activity activity) {
    }
}

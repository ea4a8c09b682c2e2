/*
 * Stand-in for the phone's process environment calls (android.system.Os
 * setenv, getenv and unsetenv, which reach libcore.io.Linux): under
 * Robolectric they do nothing. These set, read and unset the real process
 * environment through stubs/c/hostenv.c, so that the native stand-ins see
 * what the app sets, as on a phone. Named in robolectric.properties.
 */
package io.github.veldatra.takedawn.shadows;

import libcore.io.Linux;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(value = Linux.class, minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    static {
        System.loadLibrary("hostenv");
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        set(name, value, overwrite);
    }

    @Implementation
    protected String getenv(String name) {
        return get(name);
    }

    @Implementation
    protected void unsetenv(String name) {
        unset(name);
    }

    private static native void set(String name, String value, boolean overwrite);

    private static native String get(String name);

    private static native void unset(String name);
}

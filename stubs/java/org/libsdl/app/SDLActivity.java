/*
 * Stand-in for SDL2's Android glue (org.libsdl.app.SDLActivity), which no
 * registry serves: only what GameActivity uses. It loads the libraries, shows
 * a black surface, asks for landscape and runs the game's main on a thread of
 * its own. Its natives are in stubs/c/sdl2.c.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.TextView;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    /** The libraries to load, in order; the last one holds the game's main. */
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    /** Asks for an orientation that fits the game's window; GameActivity decides it. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        String[] libraries = getLibraries();
        for (String library : libraries) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                // As SDL does, the error is shown and nothing else starts.
                Log.e("SDL", "lib" + library + ".so: " + e);
                TextView error = new TextView(this);
                error.setText("The game could not be started.\n\nError: " + e.getMessage());
                setContentView(error);
                return;
            }
        }
        SurfaceView surface = new SurfaceView(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
        setOrientationBis(0, 0, false, "LandscapeLeft LandscapeRight");
        final String main = getApplicationInfo().nativeLibraryDir
                + "/lib" + libraries[libraries.length - 1] + ".so";
        new Thread(new Runnable() {
            public void run() {
                int status = nativeRunMain(main, "SDL_main", new String[0]);
                Log.i("SDL", "the game's main returned " + status);
            }
        }, "SDLThread").start();
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);

    public static native int nativeRunMain(String library, String function, Object arguments);
}

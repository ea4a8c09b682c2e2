/*
 * Robolectric tests of the install page. A disc image is picked with Device.pick, or a folder tree
 * is returned through FolderProvider; the page copies the game's data into the app folder and
 * checks it. The tests assert the page's text, its progress bars and the copied default.xbe. They
 * also cover a check that runs again when the completion mark is gone, another region's disc
 * switching the library and restarting through RestartActivity, and sources that are refused with
 * advice.
 */
package io.github.veldatra.takedawn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final File files = GameActivity.filesDir(Device.app());

    @Before
    public void libraries() {
        Device.nativeLibraries(Device.nativeDir());
    }

    private static SetupActivity setup(Intent intent) {
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
    }

    /**
     * Wraps the given xbe bytes in a disc image written under the cache folder and returns that
     * file.
     */
    private static File image(String name, byte[] xbe) throws IOException {
        return DiscImage.write(new File(Device.app().getCacheDir(), name), DiscImage.image(xbe));
    }

    /** Waits until the install has ended; returns the page's text. */
    private static String ended(SetupActivity setup) {
        // The install has ended when the page closes or its Cancel button is gone; the Cancel
        // button is shown only while work runs.
        Device.waitFor(() -> setup.isFinishing() || !Device.texts(setup).contains("Cancel"));
        return Device.screen(setup);
    }

    private static String install(File image) {
        // Opened with EXTRA_ANOTHER, as the PAL install in the folder test is, so every source
        // goes through the same picker path.
        SetupActivity setup = setup(new Intent().putExtra(SetupActivity.EXTRA_ANOTHER, true));
        Device.pick(setup, "Choose your Burnout 3: Takedown disc image", image);
        return ended(setup);
    }

    @Test
    public void aDiscImageInstallsWithProgress() throws Exception {
        SetupActivity setup = setup(null);
        Device.pick(setup, "Choose your Burnout 3: Takedown disc image",
                image("disc.iso", DiscImage.xbe("ntsc-u-retail")));
        assertTrue(ended(setup).contains("The game's data is installed and checked"
                + " (North America (NTSC-U) retail, 1 files)."));
        assertTrue(Device.texts(setup).contains("Start the game"));
        for (View view : Device.views(setup, true)) {
            // Every progress bar on the page, hidden ones included, must stand at 1000 once the
            // install ends.
            if (view instanceof ProgressBar) assertEquals(1000, ((ProgressBar) view).getProgress());
        }
        assertArrayEquals(DiscImage.xbe("ntsc-u-retail"),
                Files.readAllBytes(new File(files, "Burnout 3 Takedown/default.xbe").toPath()));
        // With a Vulkan 1.3 driver, the start page goes straight to the game, which shows that the
        // install is recognised.
        Device.vulkan(GpuDriver.VULKAN_1_3);
        Robolectric.buildActivity(StartActivity.class).setup();
        Device.next(GameActivity.class);
    }

    @Test
    public void aFolderTreeOrTheAppsOwnFolderInstallsAndAnotherBuildReopens() throws Exception {
        // The tree id "card" resolves to cache/card, whose "Burnout 3" child holds the xbe, so the
        // install walks one folder level down.
        File disc = new File(Device.app().getCacheDir(), "card/Burnout 3/default.xbe");
        DiscImage.write(disc, DiscImage.xbe("ntsc-u-retail"));
        SetupActivity setup = setup(null);
        Device.tap(setup, "Choose game folder");
        // The result answers the folder picker that the tap started, delivered to the setup page
        // as the phone would.
        shadowOf(setup).receiveResult(Device.started(), Activity.RESULT_OK, new Intent()
                .setData(FolderProvider.tree(Device.app().getCacheDir(), "card")));
        assertTrue(ended(setup).contains("The game's data is installed and checked"));

        // The game's folder without the mark is checked where it is.
        new File(files, ".complete").delete();
        assertTrue(ended(setup(null)).contains("The game's data is installed and checked"));
        assertEquals(BuildInfo.MANIFEST_IDS[0],
                new String(Files.readAllBytes(new File(files, ".complete").toPath())));

        // The upscaler offered beside another disc's pickers is gone while that disc copies.
        SetupActivity pal = setup(new Intent().putExtra(SetupActivity.EXTRA_ANOTHER, true));
        String upscale = "Make sharper menu pictures (AI, a few minutes)";
        assertTrue(Device.texts(pal).contains(upscale));
        Device.pick(pal, "Choose your Burnout 3: Takedown disc image",
                image("pal.iso", DiscImage.xbe("pal-ensv-retail")));
        // Once a disc is picked and copying, the upscale button is removed from the page.
        assertFalse(Device.texts(pal).contains(upscale));
        ended(pal);
        // A PAL disc ends in a restart that returns to setup, and the start library switches to
        // main_ensv.
        assertEquals("setup", Device.next(RestartActivity.class)
                .getStringExtra(RestartActivity.EXTRA_THEN));
        assertEquals("main_ensv", StartActivity.library(Device.app()));
    }

    @Test
    public void otherSourcesAreRefusedWithAdvice() throws Exception {
        // An xbe titled for another game is refused with advice to pick this game's image.
        assertTrue(install(image("other.iso", DiscImage.xbe("Other Game", 1, 0)))
                .contains("Choose the image of Burnout 3: Takedown."));
        File notes = new File(Device.app().getCacheDir(), "notes.iso");
        Device.write(notes, "no image");
        assertTrue(install(notes).contains("Choose the image of the game disc itself"));
        // A path passed in the "image" extra is refused even for a file in the app's own cache
        // folder.
        assertTrue(Device.screen(setup(new Intent().putExtra("image", notes.getPath())))
                .contains("could not be opened: only a file under"));
    }
}

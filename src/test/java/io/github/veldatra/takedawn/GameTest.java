/*
 * Robolectric tests that drive the app's pages through the Device helper. Each test seeds the app
 * folder, builds an activity, taps buttons by label and waits for text on the screen. It then
 * checks the process environment, started and stopped services, outgoing intents and written
 * files. The tests cover env files read at game start, the menu picture upscale service, the bug
 * report's save, copy and share, and a report that cannot be written.
 */
package io.github.veldatra.takedawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The app's folder as GameActivity names it; tests write inputs here and look for files the
     * app leaves or removes.
     */
    private final File files = GameActivity.filesDir(Device.app());

    @Before
    public void libraries() {
        // Runs before each test, so native library loads in every test look in Device.nativeDir().
        Device.nativeLibraries(Device.nativeDir());
    }

    private static SetupActivity setup() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /**
     * The label that both starts the upscale when tapped and, by its absence from a fresh setup
     * page, shows that the offer is withdrawn.
     */
    private static final String OFFER = "Make sharper menu pictures";

    @Test
    public void theGameStartsWithTheEnvFilesAndEndsThePickedDriversTrial() throws Exception {
        Device.adreno();
        Device.installed(0);
        // The comment line, the blank line and the spaces around "=" are all accepted: the assert
        // below expects TAKEDAWN_ONE to read exactly "1".
        Device.write(new File(files, "env.txt"), "# a comment\n\nTAKEDAWN_ONE = 1\nTAKEDAWN_TWO=env\n");
        // Both files set TAKEDAWN_TWO; the assert below expects "scene", so this file's value wins
        // over env.txt.
        Device.write(new File(files, "scene-env.txt"), "TAKEDAWN_TWO=scene\n");
        GpuDriver.setChoice(Device.app(), "bundled");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("1", Os.getenv("TAKEDAWN_ONE"));
        assertEquals("scene", Os.getenv("TAKEDAWN_TWO"));
        // The scene file is consumed by the start, so its values apply to one start only.
        assertFalse(new File(files, "scene-env.txt").exists());
        assertEquals(GpuDriver.trialFile(game).getPath(), Os.getenv("RECOMP_ANDROID_DRIVER_TRIAL"));
        // The trial file disappears once the start has ended the picked driver's trial; the driver
        // page then reports that start.
        Device.waitFor(() -> !GpuDriver.trialFile(game).exists());
        assertTrue(Device.screen(Robolectric.buildActivity(DriverActivity.class).setup().get())
                .contains("Last start: the stand-in game, Vulkan none (libvulkan_freedreno.so)"));
        game.onBackPressed();
        // Back does not close the game page.
        assertFalse(game.isFinishing());
    }

    @Test
    public void theUpscaleRunsWithItsServiceAndIsNotOfferedAgain() throws Exception {
        Device.installed(0);
        SetupActivity setup = setup();
        Device.tap(setup, OFFER);
        // Takes the service intent that the tap queued, so the service can be built with that same
        // intent.
        Intent service = shadowOf(Device.app()).getNextStartedService();
        assertEquals(SetupUpscaleService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself; creating it and delivering the
        // start command here is what makes the upscale run.
        SetupUpscaleService running = Robolectric.buildService(SetupUpscaleService.class, service)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(running).getLastForegroundNotification());
        Device.waitFor(() -> Device.screen(setup).contains("and the menu pictures are upscaled"));
        // The service stops itself with the intent it was started with once the pictures are done.
        assertEquals(service, shadowOf(Device.app()).getNextStoppedService());
        assertFalse(Device.screen(setup()).contains(OFFER));
    }

    @Test
    public void theWarningPagesBugReportIsSavedCopiedAndShared() throws Exception {
        Device.installed(0);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Device.tap(start, "Create bug report (Y)");
        // The report page is built from the intent the start page handed on, as the Y-labelled
        // button would open it.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
                Device.next(ReportActivity.class)).setup().get();
        Device.waitFor(() -> Device.screen(report).contains("Bug report saved"));
        // The third screen line (index 2) holds the path of the saved zip.
        String path = Device.screen(report).split("\n")[2];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            // The first zip entry must be the note, and its text must carry the start page's
            // warning.
            ZipEntry note = zip.getNextEntry();
            assertEquals("note.txt", note.getName());
            assertTrue(new String(GpuDriver.readAll(zip), StandardCharsets.UTF_8)
                    .contains("The start page said: This device's graphics driver has Vulkan 0.0.0."));
        }
        Device.tap(report, "Save a copy to Downloads");
        assertTrue(Device.screen(report).contains("Copied to Download/" + new File(path).getName()));
        Device.tap(report, "Share...");
        Intent chooser = Device.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent in EXTRA_INTENT, read back here with the typed
        // getParcelableExtra.
        assertEquals(Intent.ACTION_SEND,
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
    }

    @Test
    public void aCancelledUpscaleIsOfferedAgainUntilStartAndAReportCanFail() throws Exception {
        Device.installed(0);
        SetupActivity setup = setup();
        Device.tap(setup, OFFER);
        Device.tap(setup, "Cancel");
        Device.waitFor(() -> Device.screen(setup).contains("The menu pictures were stopped"));
        SetupActivity again = setup();
        // Starting the game ends the offer even after a cancel, as the fresh page below shows.
        Device.tap(again, "Start the game");
        Device.next(StartActivity.class);
        assertFalse(Device.screen(setup()).contains(OFFER));

        // The app's folder can't be written.
        assertTrue(files.renameTo(new File(files.getPath() + ".old")));
        // The folder is moved aside and replaced by a link to /proc, so the report's writes under
        // it fail and the page shows its error text.
        Files.createSymbolicLink(files.toPath(), Paths.get("/proc"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        Device.waitFor(() -> Device.screen(report).contains("The bug report could not be made."));
    }
}

/*
 * Tests the driver choice under Robolectric. Each test sets the device's traits through Device
 * (Adreno or not, its Vulkan version, and whether the native library folder holds the built-in
 * driver). It then drives GpuDriver directly, or through the driver page and the game's calls.
 * Finally it checks the stored choice, the library that was taken, the trial flag and the notes.
 * Driver packages are small zips built by zip.
 */
package io.github.veldatra.takedawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    private final Context app = Device.app();

    /** A driver package: the library (none when null) and a meta.json (none when null). */
    static File zip(File file, String library, String meta) throws IOException {
        // Makes the parent first, since the driver folder from userDir may not exist yet.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (library != null) {
                // The entry name keeps its path; unpack takes only the last part, so
                // "lib/libvulkan_freedreno.so" counts as a library too.
                out.putNextEntry(new ZipEntry(library));
                // The four bytes that begin an ELF header; unpack copies them without checking
                // them.
                out.write(new byte[] {0x7f, 'E', 'L', 'F'});
            }
            // Comes after the library, but unpack accepts meta.json in any position.
            if (meta != null) {
                out.putNextEntry(new ZipEntry("meta.json"));
                out.write(meta.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private File cached(String name) {
        return new File(app.getCacheDir(), name);
    }

    /**
     * Imports as a player's pick would. Because meta.json's name wins over the "driver.zip"
     * fallback, the result is driverName.
     */
    private String load(String driverName) throws Exception {
        try (InputStream in = new FileInputStream(zip(cached("driver.zip"),
                "libvulkan_freedreno.so", "{\"name\":\"" + driverName + "\"}"))) {
            return GpuDriver.importPackage(app, in, "driver.zip");
        }
    }

    @Test
    public void theDriverPageChoosesLoadsAndRemovesDrivers() throws Exception {
        Device.adreno();
        Device.bundled(true);
        DriverActivity page = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // The shadow device reports no Vulkan feature, so systemVulkanVersion is 0, which
        // versionString shows as 0.0.0.
        Device.tap(page, "This device's driver");
        assertEquals("system", GpuDriver.choice(app));
        assertTrue(Device.texts(page).contains("●  This device's driver (Vulkan 0.0.0): too old,"
                + " the game runs on the processor"));

        // describe joins name and version as "Driver file: Turnip 25, v1".
        Device.pick(page, "Load a driver file", zip(cached("turnip.zip"),
                "lib/libvulkan_freedreno.so", "{\"name\":\"Turnip 25\",\"version\":\"v1\"}"));
        // waitFor idles the main looper until the message shows, because the page does not show it
        // at once.
        Device.waitFor(() -> Device.screen(page).contains("\"Turnip 25\" loaded and chosen."));
        assertTrue(Device.texts(page).contains("●  Driver file: Turnip 25, v1"));

        Device.write(cached("notes.txt"), "no zip");
        // A text file yields no zip entries, so unpack throws "it is not a .zip archive". The
        // earlier file and the "custom" choice stay.
        Device.pick(page, "Load a driver file", cached("notes.txt"));
        Device.waitFor(() -> Device.screen(page).contains(
                "notes.txt wasn't loaded: it is not a .zip archive. Nothing changed."));
        assertEquals("custom", GpuDriver.choice(app));

        // removeCustom deletes the library and its meta; since the choice was "custom", it goes
        // back to "auto".
        Device.tap(page, "Remove the driver file");
        assertFalse(Device.screen(page).contains("Turnip 25"));
        assertEquals("auto", GpuDriver.choice(app));
    }

    @Test
    public void theGamesDriverCallsCycleResetAndDrop() throws Exception {
        Device.adreno();
        Device.bundled(true);
        GpuDriver.setChoice(app, "system");
        // This process's id, which the restart intent must carry, as the RestartActivity check
        // below shows.
        ShadowProcess.setPid(4321);
        // Started by a restart whose process is still there, it waits for it first.
        GameActivity game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra(RestartActivity.EXTRA_PID, 1)).setup().get();
        assertTrue(ShadowLog.getLogsForTag("takedawn").stream().anyMatch(
                log -> log.msg.contains("a game process from before is still there (1)")));
        assertEquals("", game.driverMenu(2, 0));
        // After "system" the rows are auto, bundled, system, so (2 + 1) % 3 = 0 gives "auto",
        // labelled with what Automatic takes: the built-in.
        assertEquals("Driver at the next start: the built-in Turnip", game.driverMenu(0, 1));
        assertEquals("auto", GpuDriver.choice(app));
        assertNotEquals("", game.driverMenu(2, 0));

        GpuDriver.setChoice(app, "system");
        // The choice and note afterwards match what dropFailed writes for a driver lost in play.
        assertEquals(1, game.graphicsDriverLost());
        assertEquals("auto", GpuDriver.choice(app));
        assertTrue(GpuDriver.prefs(app).getString("note", "").contains("stopped working during play"));

        // Returns 3 for both arguments, stores fallback's "bundled" and starts a RestartActivity.
        assertEquals(2 | 1, game.resetGraphicsDriver(0));
        assertEquals(2 | 1, game.resetGraphicsDriver(1));
        assertEquals("bundled", GpuDriver.choice(app));
        assertEquals(4321, Device.next(RestartActivity.class).getIntExtra(RestartActivity.EXTRA_PID, 0));

        game.pickDriverPackage();
        // Set up with the intent that pickDriverPackage started, the page opens the document
        // picker.
        Robolectric.buildActivity(DriverActivity.class, Device.next(DriverActivity.class)).setup();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, Device.started().getAction());
    }

    @Test
    public void chooseTakesEachChoiceAndTheOverride() throws Exception {
        Device.adreno();
        Device.bundled(true);
        // With an empty driver folder, Automatic takes the built-in, which is never on trial.
        GpuDriver auto = GpuDriver.choose(app, null);
        assertEquals(GpuDriver.BUNDLED, auto.name);
        assertFalse(auto.trial);
        GpuDriver.setChoice(app, "system");
        // "system" gives a null name, the device's own loader; a picked choice is on trial.
        assertNull(GpuDriver.choose(app, null).name);
        assertTrue(GpuDriver.choose(app, null).trial);
        GpuDriver.setChoice(app, "custom");
        // "custom" without a loaded file falls back to Automatic (here the built-in) with a note.
        GpuDriver gone = GpuDriver.choose(app, null);
        assertEquals(GpuDriver.BUNDLED, gone.name);
        assertNotNull(gone.note);
        load("Turnip");
        GpuDriver custom = GpuDriver.choose(app, null);
        assertEquals("libvulkan_custom.so", custom.name);
        assertTrue(custom.trial);
        // An override is used as it is, is not on trial, and leaves the stored choice alone.
        GpuDriver scripted = GpuDriver.choose(app, "bundled");
        assertEquals(GpuDriver.BUNDLED, scripted.name);
        assertFalse(scripted.trial);
        assertEquals("custom", GpuDriver.choice(app));

        GpuDriver.setChoice(app, "auto");
        // A folder zip comes first under Automatic: it is unpacked to libvulkan_folder.so in the
        // private files and put on trial.
        zip(new File(GpuDriver.userDir(app), "mine.zip"), "libvulkan_freedreno.so", null);
        GpuDriver folder = GpuDriver.choose(app, null);
        assertEquals("libvulkan_folder.so", folder.name);
        assertTrue(new File(folder.dir, folder.name).isFile());
        assertTrue(folder.trial);
        assertEquals("the driver folder's mine.zip", GpuDriver.describe(app, "auto"));

        ShadowBuild.setSystemOnChipManufacturer("Other");
        ShadowBuild.setHardware("other");
        // Without an Adreno, automatic skips both the folder and the built-in.
        assertNull(GpuDriver.choose(app, null).name);
    }

    @Test
    public void aTrialLeftBehindDropsThatDriver() throws Exception {
        Device.adreno();
        Device.bundled(true);
        GpuDriver.setChoice(app, "system");
        // A trial file holding the "system" label means that start never drew. choose resets the
        // choice to "auto" and takes the built-in.
        Device.write(GpuDriver.trialFile(app), GpuDriver.describe(app, "system"));
        GpuDriver after = GpuDriver.choose(app, null);
        assertEquals(GpuDriver.BUNDLED, after.name);
        assertTrue(after.note.contains("didn't reach the game's first frames"));
        assertEquals("auto", GpuDriver.choice(app));
        assertFalse(GpuDriver.trialFile(app).exists());

        zip(new File(GpuDriver.userDir(app), "mine.zip"), "libvulkan_freedreno.so", null);
        // The label matches Automatic's pick of mine.zip, so dropFailed adds its stamp to
        // passedOver; userFile then skips it and Automatic falls to the built-in.
        Device.write(GpuDriver.trialFile(app), GpuDriver.describe(app, "auto"));
        assertEquals(GpuDriver.BUNDLED, GpuDriver.choose(app, null).name);
        assertNull(GpuDriver.userFile(app));
        assertEquals("the built-in Turnip", GpuDriver.describe(app, "auto"));
    }

    @Test
    public void usableNeedsVulkan13OrAnAdrenoWithADriver() throws Exception {
        Device.bundled(true);
        // Vulkan 1.2.0 packed: 1 << 22 = 4194304 plus 2 << 12 = 8192 gives 4202496, one minor
        // version below VULKAN_1_3.
        Device.vulkan(4202496);
        assertFalse(GpuDriver.usable(app));
        Device.adreno();
        assertTrue(GpuDriver.usable(app));
        Device.bundled(false);
        // With no built-in, no loaded file and no folder zip, an Adreno has nothing usable.
        assertFalse(GpuDriver.usable(app));
        zip(new File(GpuDriver.userDir(app), "mine.zip"), "libvulkan_freedreno.so", null);
        // The zip counts without being unpacked, since userFile only checks that the name ends in
        // .zip.
        assertTrue(GpuDriver.usable(app));
        ShadowBuild.setHardware("other");
        ShadowBuild.setSystemOnChipManufacturer("Other");
        Device.vulkan(GpuDriver.VULKAN_1_3);
        // Without an Adreno only the version counts, and exactly 1.3.0 passes the >= check.
        assertTrue(GpuDriver.usable(app));
    }

    @Test
    public void nextChoiceFollowsTheRowsThisDeviceShows() throws Exception {
        Device.bundled(true);
        load("Turnip");
        // Not an Adreno yet, so the rows are only auto and system, and "system" wraps back to
        // "auto".
        assertEquals("system", GpuDriver.nextChoice(app));
        GpuDriver.setChoice(app, "system");
        assertEquals("auto", GpuDriver.nextChoice(app));
        Device.adreno();
        // On an Adreno with the built-in and a loaded file all four rows show, and the last wraps
        // to the first.
        String[] rows = {"auto", "bundled", "system", "custom"};
        for (int i = 0; i < rows.length; i++) {
            GpuDriver.setChoice(app, rows[i]);
            assertEquals(rows[(i + 1) % rows.length], GpuDriver.nextChoice(app));
        }
    }

    @Test
    public void aPackageWithoutALibraryLeavesTheLoadedDriver() throws Exception {
        load("Turnip");
        // There is no .so entry, so unpack throws before any library or custom.txt is written, and
        // the loaded driver stays.
        try (InputStream in = new FileInputStream(zip(cached("meta.zip"), null, "{\"name\":\"x\"}"))) {
            GpuDriver.importPackage(app, in, "meta.zip");
            fail("loaded");
        } catch (Exception e) {
            assertEquals("it holds no Vulkan driver library (.so)", e.getMessage());
        }
        assertEquals("Turnip", GpuDriver.customMeta(app).get("name"));
    }
}

/*
 * Tests where StartActivity and RestartActivity send the app, reading each handed-on intent with
 * Device.next. A fresh folder leads to setup. An installed game on a Vulkan 0.0.0 driver shows a
 * warning whose Y key opens a report and whose button starts anyway. A Vulkan 1.3 driver starts
 * the game and passes the old process id on. A restart waits for that process and then goes to the
 * start page or to setup.
 */
package io.github.veldatra.takedawn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aFreshAppFolderGoesToTheSetup() {
        assertEquals("Takedawn", Device.app().getString(R.string.app_name));
        Robolectric.buildActivity(StartActivity.class).setup();
        Device.next(SetupActivity.class);
    }

    @Test
    public void withoutAUsableDriverThePageOpensAReportOrStartsAnyway() throws Exception {
        Device.installed(0);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Pressing the controller's Y button on the page opens the bug report.
        start.onKeyUp(KeyEvent.KEYCODE_BUTTON_Y,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_Y));
        // The report note begins with the driver's Vulkan version and the 1.3 that the game needs.
        assertTrue(Device.next(ReportActivity.class).getStringExtra(ReportActivity.EXTRA_NOTE)
                .startsWith("This device's graphics driver has Vulkan 0.0.0. The game needs Vulkan 1.3."));
        Device.tap(start, "Tap or press A to start anyway");
        Device.next(GameActivity.class);
    }

    @Test
    public void withAUsableDriverTheGameStartsWithTheOldProcess() throws Exception {
        Device.installed(1);
        Device.vulkan(GpuDriver.VULKAN_1_3);
        Robolectric.buildActivity(StartActivity.class,
                new Intent().putExtra(RestartActivity.EXTRA_PID, 4321)).setup();
        // The pid given to the start page reaches the game unchanged in EXTRA_PID.
        assertEquals(4321, Device.next(GameActivity.class).getIntExtra(RestartActivity.EXTRA_PID, 0));
    }

    @Test
    public void aRestartStartsTheGameOrTheSetupOnceTheProcessIsGone() {
        // The test expects no running process with pid 999999999, so the restart proceeds at once.
        Intent gone = new Intent().putExtra(RestartActivity.EXTRA_PID, 999999999);
        Robolectric.buildActivity(RestartActivity.class, gone).setup();
        Device.next(StartActivity.class);
        // The same intent plus EXTRA_THEN "setup" redirects the restart to the setup page.
        Robolectric.buildActivity(RestartActivity.class,
                gone.putExtra(RestartActivity.EXTRA_THEN, "setup")).setup();
        Device.next(SetupActivity.class);
    }

    @Test
    public void theDriverPagesLicencesShowTheVersion() {
        DriverActivity page = Robolectric.buildActivity(DriverActivity.class).setup().get();
        Device.tap(page, "Licences");
        Intent licences = Device.next(LicensesActivity.class);
        // The licences page names the app with BuildInfo.VERSION.
        assertTrue(Device.screen(Robolectric.buildActivity(LicensesActivity.class, licences)
                .setup().get()).contains("Takedawn " + BuildInfo.VERSION));
    }
}

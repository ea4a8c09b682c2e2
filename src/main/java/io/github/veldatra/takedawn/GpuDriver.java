package io.github.veldatra.takedawn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Vulkan driver the game runs on: the player's choice, the drivers that
 * are there, and the rules that pick one for a start. An instance is one
 * start's driver.
 */
final class GpuDriver {
    /** The built-in Turnip, in the app's native library folder. */
    static final String BUNDLED = "libvulkan_freedreno.so";
    /** Vulkan 1.3.0, packed as Vulkan packs versions. */
    static final int VULKAN_1_3 = 4206592;

    /** The driver library's file name; null for the device's own Vulkan loader. */
    final String name;
    /** The folder that holds it. */
    final String dir;
    /** What was taken and why, for the log. */
    final String what;
    /** A message shown once to the player, or null. */
    final String note;
    /** The driver is on trial this start. */
    final boolean trial;

    private GpuDriver(File library, String what, boolean trial, String note) {
        this.name = library != null ? library.getName() : null;
        this.dir = library != null ? library.getParent() : null;
        this.what = what;
        this.trial = trial;
        this.note = note;
    }

    /** The driver settings: the choice, "note" and "bundledMesa". */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("driver", Context.MODE_PRIVATE);
    }

    /** The stored choice: "auto", "bundled", "system" or "custom". */
    static String choice(Context context) {
        return prefs(context).getString("choice", "auto");
    }

    /** Stores a choice; the note of a dropped driver goes with the old one. */
    static void setChoice(Context context, String choice) {
        // Written at once, since a restart may follow.
        prefs(context).edit().putString("choice", choice).remove("note").commit();
    }

    /** The choice as it acts here: without an Adreno only "system" differs from Automatic. */
    private static String acting(String choice) {
        return isAdreno() || "system".equals(choice) ? choice : "auto";
    }

    /** The label of a choice; for "auto", what Automatic takes now. */
    static String describe(Context context, String choice) {
        switch (acting(choice)) {
            case "bundled":
                return "Built-in Turnip, always";
            case "system":
                return "This device's driver (Vulkan "
                        + versionString(systemVulkanVersion(context)) + ")";
            case "custom":
                Map<String, String> custom = customMeta(context);
                return custom.isEmpty() ? "Driver file (removed)"
                        : "Driver file: " + custom.get("name")
                            + (custom.get("version").isEmpty() ? "" : ", " + custom.get("version"));
            default:
                File user = isAdreno() ? userFile(context) : null;
                return user != null ? "the driver folder's " + user.getName()
                        : isAdreno() && hasBundled(context) ? "the built-in Turnip"
                        : "this device's driver";
        }
    }

    /** The device's own Vulkan version, packed; 0 when it reports none. */
    static int systemVulkanVersion(Context context) {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        if (features != null) {
            for (FeatureInfo feature : features) {
                if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) {
                    return feature.version;
                }
            }
        }
        return 0;
    }

    /** A packed Vulkan version as major.minor.patch. */
    static String versionString(int version) {
        return (version >>> 22) + "." + ((version >> 12) & 0x3ff) + "." + (version & 0xfff);
    }

    /** Whether the GPU is a Qualcomm Adreno. */
    static boolean isAdreno() {
        String soc = (Build.SOC_MANUFACTURER + " " + Build.HARDWARE).toLowerCase(Locale.ROOT);
        return soc.contains("qualcomm") || soc.contains("qti") || soc.contains("qcom");
    }

    /** The built-in Turnip is in the app's native library folder. */
    static boolean hasBundled(Context context) {
        return context.getApplicationInfo().nativeLibraryDir != null
                && bundledLibrary(context).isFile();
    }

    private static File bundledLibrary(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, BUNDLED);
    }

    /** A driver that runs the game on the GPU is there. */
    static boolean usable(Context context) {
        return systemVulkanVersion(context) >= VULKAN_1_3
                || isAdreno() && (hasBundled(context) || !customMeta(context).isEmpty()
                    || userFile(context) != null);
    }

    /** The app's driver folder, where a player may copy a driver file (.zip). */
    static File userDir(Context context) {
        return new File(GameActivity.filesDir(context), "driver");
    }

    /** The driver folder's file that Automatic takes first, or null. */
    static File userFile(Context context) {
        File[] files = userDir(context).listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        Set<String> passedOver = prefs(context).getStringSet("passedOver", Collections.emptySet());
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")
                    && !passedOver.contains(stamp(file))) {
                return file;
            }
        }
        return null;
    }

    /** A driver folder's file as Automatic remembers it: a new copy under the same name counts anew. */
    private static String stamp(File file) {
        return file.getName() + " " + file.length() + " " + file.lastModified();
    }

    /** The app's private driver files. */
    private static File own(Context context) {
        return new File(context.getFilesDir(), "driver-files");
    }

    private static File customLibrary(Context context) {
        return new File(own(context), "libvulkan_custom.so");
    }

    private static File customMetaFile(Context context) {
        return new File(own(context), "custom.txt");
    }

    /**
     * Reads a driver package (a .zip with a Vulkan driver library and optionally a meta.json)
     * and keeps it in place of an earlier driver file. Returns the driver's name.
     */
    static String importPackage(Context context, InputStream in, String name) throws Exception {
        JSONObject meta = unpack(in, customLibrary(context));
        String driver = meta.optString("name", name);
        try (OutputStream out = new FileOutputStream(customMetaFile(context))) {
            out.write(("name=" + driver + "\nversion=" + meta.optString("version") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return driver;
    }

    /**
     * Writes a package's driver library to library, which is replaced only once the whole
     * library is read; returns the package's meta.json, empty when it has none.
     */
    private static JSONObject unpack(InputStream in, File library) throws Exception {
        ZipInputStream zip = new ZipInputStream(in);
        JSONObject meta = new JSONObject();
        boolean entries = false;
        boolean found = false;
        File part = new File(library.getPath() + ".part");
        library.getParentFile().mkdirs();
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            entries = true;
            String file = new File(entry.getName()).getName();
            if (file.equals("meta.json")) {
                meta = new JSONObject(new String(readAll(zip), StandardCharsets.UTF_8));
            } else if (!found && file.endsWith(".so")) {
                try (OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                found = true;
            }
        }
        if (!entries) throw new Exception("it is not a .zip archive");
        if (!found) throw new Exception("it holds no Vulkan driver library (.so)");
        if (!part.renameTo(library)) throw new IOException("cannot write " + library);
        return meta;
    }

    /** The loaded driver file's "name" and "version"; empty when there is none. */
    static Map<String, String> customMeta(Context context) {
        if (!customLibrary(context).isFile()) return new HashMap<>();
        return readKeys(customMetaFile(context));
    }

    /** Deletes the loaded driver file; a "custom" choice goes back to Automatic. */
    static void removeCustom(Context context) {
        customLibrary(context).delete();
        customMetaFile(context).delete();
        if ("custom".equals(choice(context))) setChoice(context, "auto");
    }

    /** KEY=VALUE lines; a missing file gives an empty map. */
    static Map<String, String> readKeys(File file) {
        Map<String, String> keys = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0) keys.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (IOException missing) {
            // No file, no keys.
        }
        return keys;
    }

    /** Where the game writes the last start's device, vulkan, mesa and driver keys. */
    static File infoFile(Context context) {
        return new File(GameActivity.filesDir(context), "driver-info.txt");
    }

    /** Written for a driver on trial with the label it started with; the game deletes it
     *  once its first frames are drawn. */
    static File trialFile(Context context) {
        return new File(GameActivity.filesDir(context), "driver-trial.txt");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) all.write(buffer, 0, n);
        return all.toByteArray();
    }

    /**
     * The driver for this start. override is a script's choice from the env files: used as
     * it is, stored nowhere and never on trial.
     */
    static GpuDriver choose(Context context, String override) {
        String note = null;
        File trial = trialFile(context);
        if (trial.isFile()) {
            // The last start never reached its first frames.
            String startedWith = "";
            try (InputStream in = new FileInputStream(trial)) {
                startedWith = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException unreadable) {
                // Dropped as an unknown driver, which matches none.
            }
            trial.delete();
            note = dropFailed(context, startedWith, false);
        }
        boolean scripted = override != null;
        String choice = scripted ? override : acting(choice(context));
        String why = scripted ? ", RECOMP_ANDROID_DRIVER in the env files" : ", chosen";
        switch (choice) {
            case "system":
                return new GpuDriver(null, "this device's driver" + why, !scripted, note);
            case "bundled":
                if (hasBundled(context)) {
                    return new GpuDriver(bundledLibrary(context), "the built-in Turnip" + why,
                            !scripted, note);
                }
                return automatic(context, scripted, join(note,
                        "The built-in driver isn't there; Automatic takes one."));
            case "custom":
                if (customLibrary(context).isFile()) {
                    return new GpuDriver(customLibrary(context), "the driver file "
                            + customMeta(context).get("name") + why, !scripted, note);
                }
                return automatic(context, scripted, join(note,
                        "The driver file isn't there any more; Automatic takes one."));
            default:
                return automatic(context, scripted, note);
        }
    }

    /** Automatic: the driver folder's file first, else the built-in on an Adreno, else the
     *  device's driver. */
    private static GpuDriver automatic(Context context, boolean scripted, String note) {
        if (isAdreno()) {
            File user = userFile(context);
            if (user != null) {
                // Unpacked into the app's private files, where a library may be loaded from.
                File library = new File(own(context), "libvulkan_folder.so");
                try (InputStream in = new FileInputStream(user)) {
                    unpack(in, library);
                    return new GpuDriver(library, "Automatic: the driver folder's "
                            + user.getName(), !scripted, note);
                } catch (Exception e) {
                    note = join(note, user.getName() + " in the driver folder wasn't loaded: "
                            + e.getMessage() + ".");
                }
            }
            if (hasBundled(context)) {
                return new GpuDriver(bundledLibrary(context),
                        "Automatic: the built-in Turnip on an Adreno GPU", false, note);
            }
        }
        return new GpuDriver(null, "Automatic: this device's driver", false, note);
    }

    private static String join(String note, String more) {
        return note == null ? more : note + " " + more;
    }

    /**
     * The driver that a start described as startedWith failed, before its first frames or
     * (lost) later in play: a picked choice goes back to Automatic, a driver folder's file is
     * passed over by Automatic from then on. Returns the note that tells the player, or null
     * when that driver is no longer what is chosen.
     */
    static String dropFailed(Context context, String startedWith, boolean lost) {
        String choice = acting(choice(context));
        SharedPreferences.Editor edit = prefs(context).edit();
        String then;
        if (!"auto".equals(choice) && describe(context, choice).equals(startedWith)) {
            edit.putString("choice", "auto");
            then = " The driver is Automatic again.";
        } else {
            File user = isAdreno() ? userFile(context) : null;
            if (user == null || !describe(context, "auto").equals(startedWith)) return null;
            Set<String> passedOver = new HashSet<>(
                    prefs(context).getStringSet("passedOver", Collections.emptySet()));
            passedOver.add(stamp(user));
            edit.putStringSet("passedOver", passedOver);
            then = " Automatic passes that file over from now on.";
        }
        String note = "\"" + startedWith + "\" " + (lost ? "stopped working during play."
                : "didn't reach the game's first frames.") + then;
        edit.putString("note", note).commit();
        return note;
    }

    /** The choice that the game's reset stores: the driver in the app. */
    static String fallback(Context context) {
        return "bundled";
    }

    /** The choice after the stored one, in the order of the driver page's rows. */
    static String nextChoice(Context context) {
        boolean adreno = isAdreno();
        List<String> rows = new ArrayList<>();
        rows.add("auto");
        if (adreno && hasBundled(context)) rows.add("bundled");
        rows.add("system");
        if (adreno && !customMeta(context).isEmpty()) rows.add("custom");
        return rows.get((rows.indexOf(acting(choice(context))) + 1) % rows.size());
    }
}

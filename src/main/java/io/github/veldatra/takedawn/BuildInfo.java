/*
 * Holds the app's version string and three string tables of three entries each: build names,
 * manifest IDs and library names.
 */
package io.github.veldatra.takedawn;

final class BuildInfo {
    static final String VERSION = "0.3.1";
    static final String[] BUILDS = {"ntsc-u-retail", "pal-retail", "pal-ensv-retail"};
    static final String[] MANIFEST_IDS = {"81dc20fd647fb0b1", "35c648d662c21785", "17984bbcb02967c9"};
    static final String[] LIBRARIES = {"main", "main_pal", "main_ensv"};
}

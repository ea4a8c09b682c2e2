package io.github.veldatra.takedawn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A small Xbox disc image (XDVDFS) that holds one default.xbe, for the tests and the
 * README's example; a file whose name ends in .xbe gets the default.xbe alone:
 *   java -cp target/test-classes io.github.veldatra.takedawn.DiscImage file [build]
 */
public final class DiscImage {
    private DiscImage() {}

    /** An XBE whose certificate gives the title, the game region and the version. */
    static byte[] xbe(String title, int region, int version) {
        ByteBuffer xbe = ByteBuffer.allocate(0x1000).order(ByteOrder.LITTLE_ENDIAN);
        xbe.put("XBEH".getBytes(StandardCharsets.US_ASCII));
        xbe.putInt(0x104, 0x10000);
        xbe.putInt(0x118, 0x10000 + 0x200);
        byte[] name = title.getBytes(StandardCharsets.UTF_16LE);
        xbe.position(0x20C);
        xbe.put(name);
        xbe.putInt(0x2A0, region);
        xbe.putInt(0x2AC, version);
        return xbe.array();
    }

    /** The XBE of a disc of the given build of BuildInfo.BUILDS. */
    static byte[] xbe(String build) {
        int disc = Arrays.asList(BuildInfo.BUILDS).indexOf(build);
        return xbe("Burnout 3", disc == 0 ? 1 : 4, disc == 2 ? 1 : 0);
    }

    /** The image: the volume descriptor in sector 32, the root folder in 33, the file from 34. */
    static byte[] image(byte[] xbe) {
        ByteBuffer image = ByteBuffer.allocate(34 * 2048 + xbe.length).order(ByteOrder.LITTLE_ENDIAN);
        image.position(32 * 2048);
        image.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
        image.putInt(33).putInt(2048);
        image.position(33 * 2048);
        image.putShort((short) 0).putShort((short) 0).putInt(34).putInt(xbe.length);
        image.put((byte) 0x20).put((byte) 11).put("default.xbe".getBytes(StandardCharsets.US_ASCII));
        while (image.position() < 34 * 2048) image.put((byte) 0xFF);
        image.put(xbe);
        return image.array();
    }

    static File write(File file, byte[] data) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public static void main(String[] args) throws IOException {
        byte[] xbe = xbe(args.length > 1 ? args[1] : BuildInfo.BUILDS[0]);
        write(new File(args[0]), args[0].endsWith(".xbe") ? xbe : image(xbe));
    }
}

// Stand-in for the beneficiaries web API, for local runs and tests: draws the small
// PNG images the stand-in serves for urlImagen / urlLogo / urllogo (a disc on a background, both
// coloured from the image's kind and id). Written by hand so no AWT is needed.
package ixdebex.stub.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private static final int SIZE = 96;

    private Png() {
    }

    static byte[] image(String kind, String id) {
        int hash = (kind + "/" + id).hashCode() * 0x9E3779B1;
        int r = 60 + ((hash >>> 16) & 0x9F), g = 60 + ((hash >>> 8) & 0x9F), b = 60 + (hash & 0x9F);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        double centre = (SIZE - 1) / 2.0;
        for (int y = 0; y < SIZE; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < SIZE; x++) {
                boolean disc = (x - centre) * (x - centre) + (y - centre) * (y - centre) < (SIZE * 0.3) * (SIZE * 0.3);
                raw.write(disc ? 255 - r / 2 : r);
                raw.write(disc ? 255 - g / 2 : g);
                raw.write(disc ? 255 - b / 2 : b);
            }
        }
        try {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
                deflater.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, SIZE);
            writeInt(ihdr, SIZE);
            ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", compressed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}

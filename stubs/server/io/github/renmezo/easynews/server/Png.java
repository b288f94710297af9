/*
 * The images the stand-in makes instead of storing art: a PNG writer, identicons (a mirrored 5x5
 * pattern in one colour, both taken from the MD5 of the code), plain colour placeholders for the
 * storage images, a check that an upload is an image, and a short tone for media addresses.
 */
package io.github.renmezo.easynews.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {
    private Png() {
    }

    /** PNG, JPEG, GIF or WebP, by their first bytes */
    static boolean isImage(byte[] d) {
        if (d.length < 12) return false;
        return (d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
                || (d[0] == (byte) 0xFF && d[1] == (byte) 0xD8)
                || (d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
                || (d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W' && d[9] == 'E');
    }

    static byte[] identicon(String code, int size) {
        byte[] h = md5(code);
        int colour = colour(h);
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, 0xF0F0F0);
        int cell = size / 6, margin = (size - cell * 5) / 2;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                if (((h[3 + row] >> col) & 1) == 0) continue;
                fill(pixels, size, margin + col * cell, margin + row * cell, cell, colour);
                fill(pixels, size, margin + (4 - col) * cell, margin + row * cell, cell, colour);
            }
        }
        return encode(size, size, pixels);
    }

    /** a plain image in one colour taken from the name */
    static byte[] plain(String name, int width, int height) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, colour(md5(name)));
        return encode(width, height, pixels);
    }

    private static int colour(byte[] h) {
        // kept mid-bright so that white text and a light background both stand out from it
        return ((64 + (h[0] & 0x7F)) << 16) | ((64 + (h[1] & 0x7F)) << 8) | (64 + (h[2] & 0x7F));
    }

    private static void fill(int[] pixels, int size, int x0, int y0, int cell, int colour) {
        for (int y = y0; y < y0 + cell; y++) {
            for (int x = x0; x < x0 + cell; x++) pixels[y * size + x] = colour;
        }
    }

    static byte[] encode(int width, int height, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        int p = rgb[y * width + x];
                        z.write(p >> 16);
                        z.write(p >> 8);
                        z.write(p);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** one second of a soft tone as 8 kHz mono WAV, its pitch taken from the name */
    static byte[] tone(String name) {
        int rate = 8000, n = rate;
        double hz = 220 + (md5(name)[0] & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(out);
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + n * 2));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(rate));
            d.writeInt(Integer.reverseBytes(rate * 2));
            d.writeShort(Short.reverseBytes((short) 2));
            d.writeShort(Short.reverseBytes((short) 16));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(n * 2));
            for (int i = 0; i < n; i++) {
                d.writeShort(Short.reverseBytes((short) (3000 * Math.sin(2 * Math.PI * hz * i / rate))));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

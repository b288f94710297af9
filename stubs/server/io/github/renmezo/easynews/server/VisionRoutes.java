/*
 * Image to text (image2text.Image2TextFragment): the app's server passes the image to Google's
 * document text detection. Here it is a PLAIN STAND-IN that reads no writing: the text is the
 * image's own text metadata (a PNG tEXt/iTXt chunk or a JPEG comment) when it has one, otherwise a
 * Japanese sentence giving the image's size. Codes of ErrorMessages.visionMessage: 40001 the upload
 * is not a readable image.
 */
package io.github.renmezo.easynews.server;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class VisionRoutes {
    private VisionRoutes() {
    }

    static void add(Router r) {
        r.api("POST", "/vision/doc", c -> {
            if (!c.app()) return;
            Call.Part img = c.part("img");
            BufferedImage image = null;
            if (img != null && Png.isImage(img.data)) {
                try {
                    image = ImageIO.read(new ByteArrayInputStream(img.data));
                } catch (Exception e) {
                    image = null;
                }
            }
            if (image == null) {
                c.error(40001);
                return;
            }
            String text = metadataText(img.data);
            JsonObject o = new JsonObject();
            o.addProperty("text", text != null ? text
                    : "この画像の大きさは、幅 " + image.getWidth() + " ピクセル、高さ " + image.getHeight() + " ピクセルです。");
            c.reply(o);
        });
    }

    /** The text of the first PNG tEXt/iTXt chunk or JPEG COM segment, or null. */
    static String metadataText(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d);
        if (d[0] == (byte) 0x89) {
            int pos = 8;
            while (pos + 8 <= d.length) {
                int length = b.getInt(pos);
                String type = new String(d, pos + 4, 4, StandardCharsets.US_ASCII);
                if (length < 0 || pos + 12 + length > d.length) return null;
                if (type.equals("tEXt") || type.equals("iTXt")) {
                    String chunk = new String(d, pos + 8, length,
                            type.equals("tEXt") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
                    String[] parts = chunk.split("\0");
                    return parts[parts.length - 1];
                }
                pos += 12 + length;
            }
        } else if (d[0] == (byte) 0xFF) {
            int pos = 2;
            while (pos + 4 <= d.length && d[pos] == (byte) 0xFF) {
                int marker = d[pos + 1] & 0xFF;
                int length = b.getShort(pos + 2) & 0xFFFF;
                if (marker == 0xFE) return new String(d, pos + 4, Math.min(length - 2, d.length - pos - 4), StandardCharsets.UTF_8);
                if (marker == 0xDA) return null;
                pos += 2 + length;
            }
        }
        return null;
    }
}

package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Image helpers of the server replacement (stand-in for the CDN's image store): plain-colour PNG
 * files for the seed, the width and height of an uploaded picture, and the sizes the CDN's
 * suffixes ask for.
 */
class Images {

    /** A w x h PNG filled with one "#RRGGBB" colour. */
    static byte[] png(int w, int h, String color) {
        try {
            int rgb = Integer.parseInt(color.substring(1), 16);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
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
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** {width, height} of a PNG, JPEG, GIF or BMP picture; {0, 0} for other data. */
    static int[] size(byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            }
        } catch (IOException e) {
            // not a picture
        }
        return new int[]{0, 0};
    }

    /**
     * The picture as the CDN suffix "imageView2/MODE/w/W/h/H[/format/jpg][/q/Q]" asks for: mode 1
     * crops the centre to W x H, modes 0 and 2 scale down to fit W and H, keeping the ratio; as
     * JPEG when jpg, else PNG. Other data and other suffixes come back as given.
     */
    static byte[] view(byte[] bytes, String suffix, boolean jpg) throws IOException {
        String[] p = suffix.split("/");
        if (p.length < 2 || !p[0].equals("imageView2")) {
            return bytes;
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null) {
            return bytes;
        }
        int w = 0, h = 0;
        for (int i = 2; i + 1 < p.length; i += 2) {
            if (p[i].equals("w")) {
                w = Integer.parseInt(p[i + 1]);
            } else if (p[i].equals("h")) {
                h = Integer.parseInt(p[i + 1]);
            }
        }
        int sw = src.getWidth(), sh = src.getHeight(), x = 0, y = 0, cw = sw, ch = sh, tw, th;
        if (p[1].equals("1")) {
            tw = w > 0 ? w : h;
            th = h > 0 ? h : w;
            double scale = Math.max((double) tw / sw, (double) th / sh);
            cw = (int) Math.round(tw / scale);
            ch = (int) Math.round(th / scale);
            x = (sw - cw) / 2;
            y = (sh - ch) / 2;
        } else {
            double scale = Math.min(1, Math.min(w > 0 ? (double) w / sw : 1, h > 0 ? (double) h / sh : 1));
            tw = Math.max(1, (int) Math.round(sw * scale));
            th = Math.max(1, (int) Math.round(sh * scale));
        }
        BufferedImage out = new BufferedImage(tw, th, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, tw, th, x, y, x + cw, y + ch, null);
        g.dispose();
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        ImageIO.write(out, jpg ? "jpg" : "png", bytesOut);
        return bytesOut.toByteArray();
    }
}

/*
 * Build-time tool: writes the constant table that Registry.init loads (Registry.loadConstants,
 * readValue, readCount) from the readable spec src/main/table/constants.spec.
 *
 * The resource name and the null marker are computed by the program's own BufferPool.buildLongName
 * from the numbers Registry.init passes, so neither is written out here. Text values are neutral
 * placeholders; see the spec for the few real texts (settings that point at this machine).
 *
 * Usage (run by the pom at process-classes, with target/classes on the class path):
 *   java -cp target/classes src/build/TableBuilder.java src/main/table/constants.spec target/classes
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

public class TableBuilder {
    static final int VALUES = 1420;
    static final int INTS = 4179;
    static final int INT_BASE = 1420;
    // the class-path folder the placeholder icons are written to (Images.icon reads /i/ID.png)
    static File icons;

    public static void main(String[] args) throws Exception {
        unnamed.BufferPool.initPools();
        String nullMarker = unnamed.BufferPool.buildLongName(1819047278L);
        String resource = unnamed.BufferPool.buildLongName(1734763311L);

        Object[] values = new Object[VALUES];
        int[] ints = new int[INTS];
        // Slot 300 and slots 1232 to 1419 get no default. Without a spec line they stay null and
        // are written as the null marker.
        for (int i = 0; i < 300; i++) {
            values[i] = Integer.valueOf(0);
        }
        for (int i = 301; i < 1038; i++) {
            // Each placeholder is the number plus four dots, so slot 301 gives "#301....".
            values[i] = placeholder(i, 4 + Integer.toString(i).length()).getBytes(StandardCharsets.US_ASCII);
        }
        for (int i = 1038; i < 1232; i++) {
            values[i] = placeholder(i, 8);
        }

        // This is set before the spec is applied, since icon lines write into this folder.
        icons = new File(args[1], "i");
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // With limit 3, everything after the kind stays one argument, so quoted texts and ints
            // lists keep their spaces.
            String[] w = line.split("\\s+", 3);
            try {
                apply(w, values, ints);
            } catch (RuntimeException e) {
                // Any failure of a line is reported with the spec path, the 1-based line number
                // and the line as written. Failures include a bad number, a missing argument, a
                // slot out of range or a wrong slot type.
                throw new IllegalArgumentException(args[0] + ":" + (n + 1) + ": " + lines.get(n), e);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < VALUES; i++) {
            Object v = values[i];
            if (v == null) {
                writeBlob(out, nullMarker.getBytes(StandardCharsets.UTF_8));
            } else if (v instanceof Integer) {
                writeInt(out, (Integer) v);
            } else if (v instanceof String) {
                writeBlob(out, ((String) v).getBytes(StandardCharsets.UTF_8));
            } else {
                writeBlob(out, (byte[]) v);
            }
        }
        for (int i = 0; i < INTS; i++) {
            writeInt(out, ints[i]);
        }

        // A leading '/' names a resource from the class-path root. Any other name is written under
        // java/lang/, the folder a relative name resolves to for a class of that package.
        String path = resource.startsWith("/") ? resource.substring(1) : "java/lang/" + resource;
        File file = new File(args[1], path);
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }

        // The start tables of the login tunnel's cipher (MenuController.expandKey reads 1042
        // big-endian words from the resource named by 24879): Blowfish's four 256-word boxes,
        // then its 18 round keys, i.e. the hexadecimal digits of pi after the point (a public
        // standard), computed here.
        int[] pi = piWords(1042);
        ByteArrayOutputStream boxes = new ByteArrayOutputStream();
        for (int i = 0; i < 1042; i++) {
            // The rotation writes pi words 18 to 1041 first and words 0 to 17 last, so the four
            // boxes come before the 18 round keys: i = 0 writes word 18, and i = 1024 writes word
            // 0.
            int v = pi[(i + 18) % 1042];
            boxes.write(v >>> 24);
            boxes.write(v >>> 16);
            boxes.write(v >>> 8);
            boxes.write(v);
        }
        // The name is used from its second character, so it is taken to begin with '/'.
        try (FileOutputStream f = new FileOutputStream(new File(args[1], unnamed.BufferPool.buildLongName(24879L).substring(1)))) {
            boxes.writeTo(f);
        }
    }

    /** The first n 32-bit words of pi's fraction: 16 atan(1/5) - 4 atan(1/239) in fixed point. */
    static int[] piWords(int n) {
        // The 64 bits below the last kept word take the truncation error of the integer divisions
        // in atan, so that error stays out of the words returned.
        int bits = 32 * n + 64;
        java.math.BigInteger one = java.math.BigInteger.ONE.shiftLeft(bits);
        java.math.BigInteger pi = atan(one, 5).shiftLeft(4).subtract(atan(one, 239).shiftLeft(2));
        int[] words = new int[n];
        for (int i = 0; i < n; i++) {
            // After the shift, the integer part 3 sits above the low 32 bits and intValue drops
            // it. For i = 0 the shifted value is 3 * 2^32 plus word 0.
            words[i] = pi.shiftRight(bits - 32 * (i + 1)).intValue();
        }
        return words;
    }

    static java.math.BigInteger atan(java.math.BigInteger one, int x) {
        java.math.BigInteger sum = java.math.BigInteger.ZERO;
        java.math.BigInteger power = one.divide(java.math.BigInteger.valueOf(x));
        java.math.BigInteger xx = java.math.BigInteger.valueOf((long) x * x);
        // Each step adds (-1)^k / ((2k+1) x^(2k+1)) in fixed point. Power holds one / x^(2k+1),
        // and the loop ends once that truncates to zero.
        for (int k = 0; power.signum() != 0; k++) {
            java.math.BigInteger term = power.divide(java.math.BigInteger.valueOf(2 * k + 1));
            sum = (k & 1) == 0 ? sum.add(term) : sum.subtract(term);
            power = power.divide(xx);
        }
        return sum;
    }

    /** Applies one spec line: "SLOT[-SLOT] KIND [ARGS]". */
    static void apply(String[] w, Object[] values, int[] ints) {
        int from, to;
        int dash = w[0].indexOf('-');
        from = Integer.parseInt(dash < 0 ? w[0] : w[0].substring(0, dash));
        to = dash < 0 ? from : Integer.parseInt(w[0].substring(dash + 1));
        String kind = w[1];
        String arg = w.length > 2 ? w[2] : "";
        for (int slot = from; slot <= to; slot++) {
            switch (kind) {
                case "int":
                    set(values, ints, slot, parse(arg));
                    break;
                case "ints": {
                    // consecutive int values starting at the slot
                    String[] parts = arg.split("\\s+");
                    // Values can cross INT_BASE into the int table. In a range, each slot starts
                    // its own run, so later runs overwrite earlier ones.
                    for (int k = 0; k < parts.length; k++) {
                        set(values, ints, slot + k, parse(parts[k]));
                    }
                    break;
                }
                case "text":
                    // a neutral placeholder of the given length
                    values[slot] = placeholder(slot, Integer.parseInt(arg)).getBytes(StandardCharsets.US_ASCII);
                    // Slots 300 to 1037 hold byte arrays and all other slots hold Strings, as the
                    // default loops fill them. Both are written alike, but only a byte array can
                    // take a later place line.
                    if (slot < 300 || slot >= 1038) {
                        values[slot] = placeholder(slot, Integer.parseInt(arg));
                    }
                    break;
                case "str":
                    // a real text, given between double quotes
                    values[slot] = unquote(arg);
                    // This is the same split as for text, so a place line can follow a str line in
                    // slots 300 to 1037.
                    if (slot >= 300 && slot < 1038) {
                        values[slot] = unquote(arg).getBytes(StandardCharsets.UTF_8);
                    }
                    break;
                case "zeros":
                    values[slot] = new byte[Integer.parseInt(arg)];
                    break;
                case "bytes":
                    values[slot] = hex(arg);
                    break;
                case "null":
                    values[slot] = null;
                    break;
                case "block":
                    values[slot] = block(Integer.parseInt(arg));
                    break;
                case "place": {
                    // "place PACKED "text"": a real text at the offset and length a packed id names
                    int space = arg.indexOf(' ');
                    int id = parse(arg.substring(0, space));
                    byte[] text = unquote(arg.substring(space + 1).trim()).getBytes(StandardCharsets.UTF_8);
                    if (text.length != id >> 16) {
                        throw new IllegalArgumentException("length " + text.length + " != " + (id >> 16));
                    }
                    // The slot must already hold a byte array long enough for offset plus length,
                    // from a default loop or an earlier text, zeros, bytes or block line; a String
                    // or Integer slot throws. The id keeps the length in its high 16 bits and the
                    // offset in its low 16, so 0x00050010 writes 5 bytes from offset 16.
                    System.arraycopy(text, 0, (byte[]) values[slot], id & 0xFFFF, text.length);
                    break;
                }
                case "icon":
                    // a blank placeholder icon of N x N pixels (a grey frame), id = the slot number
                    icon(slot, Integer.parseInt(arg));
                    break;
                default:
                    throw new IllegalArgumentException("unknown kind " + kind);
            }
        }
    }

    /** Writes the placeholder icon with this id: transparent, with a one-pixel grey frame. */
    static void icon(int id, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < size; i++) {
            image.setRGB(i, 0, 0xFF808080);
            image.setRGB(i, size - 1, 0xFF808080);
            image.setRGB(0, i, 0xFF808080);
            image.setRGB(size - 1, i, 0xFF808080);
        }
        try {
            icons.mkdirs();
            ImageIO.write(image, "png", new File(icons, id + ".png"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text between double quotes, with \\n standing for a line end. */
    static String unquote(String s) {
        return s.substring(1, s.length() - 1).replace("\\n", "\n");
    }

    static void set(Object[] values, int[] ints, int slot, int value) {
        // Slots from INT_BASE on go to the int table: slot 1425 sets ints[5], and 5598 is the
        // highest valid slot.
        if (slot >= INT_BASE) {
            ints[slot - INT_BASE] = value;
        } else {
            values[slot] = Integer.valueOf(value);
        }
    }

    static int parse(String s) {
        // Hex passes through long, so 0xFFFFFFFF is accepted and becomes -1. A decimal value must
        // fit in an int.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static byte[] hex(String s) {
        s = s.replaceAll("\\s+", "");
        // An odd count of hex digits drops the last digit.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** A neutral placeholder: the slot number after a '#', padded with '.' or cut to the length. */
    static String placeholder(int slot, int length) {
        StringBuilder sb = new StringBuilder("#").append(slot);
        while (sb.length() < length) {
            sb.append('.');
        }
        // A longer number is cut: placeholder(1234, 3) gives "#12".
        sb.setLength(length);
        return sb.toString();
    }

    /** The text block of slot 300: lower-case letters from a fixed sequence, so that pieces differ. */
    static byte[] block(int length) {
        byte[] b = new byte[length];
        long seed = 300;
        for (int i = 0; i < length; i++) {
            // This is a 64-bit linear congruential step with a fixed seed, so every build writes
            // the same block. The letter comes from the high bits, because the low bits of such a
            // sequence repeat with short periods.
            seed = (seed * 6364136223846793005L + 1442695040888963407L);
            b[i] = (byte) ('a' + (int) ((seed >>> 33) % 26));
        }
        return b;
    }

    static void writeBlob(ByteArrayOutputStream out, byte[] data) {
        int n = data.length;
        // Blob header: under 64 bytes it is one byte, 0xC0 | n. Otherwise it is two bytes, 0x80 |
        // the high bits, then the low byte, which caps the length at 13 bits. 300 bytes give 0x81
        // 0x2C.
        if (n > 8191) {
            throw new IllegalArgumentException("blob longer than 8191 bytes");
        }
        if (n < 64) {
            out.write(0xC0 | n);
        } else {
            out.write(0x80 | (n >> 8));
            out.write(n & 0xFF);
        }
        out.write(data, 0, n);
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        // Int forms: 0 to 63 is one byte, 0x40 | v. Up to 8191 it is 0x20 | the high bits, then
        // the low byte. Anything else, negatives too, is a count of 1 to 4 followed by that many
        // big-endian bytes: 70000 gives 03 01 11 70, and -1 gives 04 FF FF FF FF. These first
        // bytes never overlap with each other or with a blob's 0x80 and up.
        if (v >= 0 && v < 64) {
            out.write(0x40 | v);
        } else if (v >= 0 && v < 8192) {
            out.write(0x20 | (v >> 8));
            out.write(v & 0xFF);
        } else {
            int bytes = 4;
            while (bytes > 1 && (v >>> (8 * (bytes - 1))) == 0) {
                bytes--;
            }
            out.write(bytes);
            for (int k = bytes - 1; k >= 0; k--) {
                out.write((v >>> (8 * k)) & 0xFF);
            }
        }
    }
}

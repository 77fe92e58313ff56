/*
 * Stand-in for the engine's cooked resources: writes a hotupdate.zip holding
 * obb/main.11910.com.zalrelio.revolutiou.obb and obb/patch.11910.com.zalrelio.revolutiou.obb in the
 * form ResourceState reads. Each OBB is a zip with a stored PAK (data, index, 45-byte footer); the
 * main OBB also holds UE4CommandLine.txt, and the patch PAK's index lists the project file.
 * Usage: java com.solrarex.update.ResourcePack <hotupdate.zip> [payload bytes per PAK]
 */
package com.solrarex.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ResourcePack {
    public static final String PROJECT = "../../../TSProject/TSProject.uproject";

    public static void main(String[] args) throws IOException {
        write(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8 << 20);
    }

    /** Writes the pack; each PAK carries payload bytes of seeded noise, so the zip stays as large. */
    public static void write(File file, int payload) throws IOException {
        byte[] data = new byte[payload];
        new Random(payload).nextBytes(data);
        byte[] main = zip(new String[] {"TSProject/Content/Paks/main.pak", "UE4CommandLine.txt"},
                pak("../../../TSProject/Content/", "Main.bin", data), (PROJECT + " -fullscreen").getBytes(StandardCharsets.UTF_8));
        byte[] patch = zip(new String[] {"TSProject/Content/Paks/patch.pak"}, pak("../../../", "TSProject/TSProject.uproject", data));
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(zip(new String[] {"obb/" + ResourceState.MAIN, "obb/" + ResourceState.PATCH}, main, patch));
        }
    }

    /** A zip of stored entries, as OBBs must hold their PAKs. */
    public static byte[] zip(String[] names, byte[]... contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                ZipEntry entry = new ZipEntry(names[i]);
                CRC32 crc = new CRC32();
                crc.update(contents[i]);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(contents[i].length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A PAK holding one file named mount + name: its data, then the index, then the footer. */
    public static byte[] pak(String mount, String name, byte[] data) throws IOException {
        ByteBuffer index = ByteBuffer.allocate(67 + mount.length() + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        fString(index, mount);
        index.putInt(1);
        fString(index, name);
        index.putLong(0).putLong(data.length).putLong(data.length).putInt(0).put(sha1(data, data.length));
        index.put((byte) 0).putInt(0);
        ByteBuffer footer = ByteBuffer.allocate(45).order(ByteOrder.LITTLE_ENDIAN);
        footer.put((byte) 0).putInt(0x5A6F12E1).putInt(5).putLong(data.length).putLong(index.position())
                .put(sha1(index.array(), index.position()));
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        pak.write(data);
        pak.write(index.array(), 0, index.position());
        pak.write(footer.array());
        return pak.toByteArray();
    }

    private static void fString(ByteBuffer buffer, String value) {
        buffer.putInt(value.length() + 1).put(value.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
    }

    private static byte[] sha1(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data, 0, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

/*
 * Decides whether the two expansion files in the app's OBB directory are usable, and installs them
 * from a downloaded ZIP archive. A file counts as ready when SharedPreferences hold two records
 * for it: a path:length:mtime stamp that still matches the file on disk, and a size:crc identity.
 * checkExisting and extract write those records through markVerified, but only after checking size
 * and CRC32 against SourceCatalog.Info and running validateObb. validateObb re-reads the OBB's ZIP
 * entries, inspects any .pak footer and index, and looks for a UE4CommandLine.txt naming
 * PROJECT_PATH. The byte-reading loops call checkPause, so the listener can report progress and
 * stop the work with Transfer.PausedException.
 */
package com.solrarex.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class ResourceState {
    /**
     * expectedSize and expectedCrc accept only this name and PATCH, and throw for any other name.
     */
    public static final String MAIN = "main.11910.com.zalrelio.revolutiou.obb";
    public static final String PATCH = "patch.11910.com.zalrelio.revolutiou.obb";
    /**
     * Per resource name, this preferences file stores the stamp under the bare name and the
     * identity under name + ":identity".
     */
    private static final String PREFS = "solrarex_verified_resources_v2";
    /**
     * Must be the first argument in UE4CommandLine.txt and, for validatePakIndex, the mount point
     * plus file name of a non-empty PAK record.
     */
    private static final String PROJECT_PATH = "../../../TSProject/TSProject.uproject";
    private ResourceState() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the named file inside the OBB directory, creating the directory if it is absent. It
     * fails when the context has no OBB directory or the directory cannot be created; the returned
     * file itself need not exist.
     */
    static File obb(Context context, String name) throws IOException {
        File directory = context.getObbDir();
        if (directory == null) throw new IOException("无法访问资源目录");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("资源目录不可写，请检查存储权限");
        }
        return new File(directory, name);
    }

    /**
     * Cheap fingerprint built from absolute path, byte length and modification time. A rewrite
     * that changes the length or mtime stops matching a stored stamp, so cached() rejects the file
     * without reading it.
     */
    private static String stamp(File file) {
        return file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
    }

    private static String identityKey(String name) {
        return name + ":identity";
    }

    /**
     * For example, size 1024 and CRC 0xABC give "1024:abc", since toHexString writes lowercase
     * with no leading zeros.
     */
    private static String resourceIdentity(long size, long crc) {
        return size + ":" + Long.toHexString(crc);
    }

    /**
     * Rejects sizes that are not positive, CRCs outside the unsigned 32-bit range CRC32 can
     * produce, and size pairs whose sum would overflow a long in requireSpace.
     */
    private static void requireMetadata(SourceCatalog.Info info) throws IOException {
        if (info == null || info.mainSize <= 0 || info.patchSize <= 0
                || info.mainCrc < 0 || info.mainCrc > 0xFFFF_FFFFL
                || info.patchCrc < 0 || info.patchCrc > 0xFFFF_FFFFL
                || info.mainSize > Long.MAX_VALUE - info.patchSize) {
            throw new IOException("资源版本元数据无效");
        }
    }

    private static long expectedSize(String name, SourceCatalog.Info info) throws IOException {
        if (MAIN.equals(name)) return info.mainSize;
        if (PATCH.equals(name)) return info.patchSize;
        throw new IOException("资源文件名无效");
    }

    private static long expectedCrc(String name, SourceCatalog.Info info) throws IOException {
        if (MAIN.equals(name)) return info.mainCrc;
        if (PATCH.equals(name)) return info.patchCrc;
        throw new IOException("资源文件名无效");
    }

    /**
     * Readiness check that never reads file contents. It trusts the stored identity only if it
     * parses to a positive size and a 32-bit CRC and re-serializes to the same string. It then
     * requires the file to exist with that size and to match the stamp recorded at verification;
     * any missing, malformed or stale record yields false.
     */
    static boolean cached(Context context, String name) {
        File directory = context.getObbDir();
        if (directory == null) return false;
        File file = new File(directory, name);
        SharedPreferences prefs = prefs(context);
        String identity = prefs.getString(identityKey(name), "");
        int separator = identity.indexOf(':');
        // A value of -1 covers the empty default and records without a colon; 0 means an empty
        // size part.
        if (separator <= 0) return false;
        try {
            long size = Long.parseLong(identity.substring(0, separator));
            long crc = Long.parseLong(identity.substring(separator + 1), 16);
            // The round-trip check rejects forms that parse but that resourceIdentity never
            // writes, such as "+5", leading zeros or uppercase hex.
            if (size <= 0 || crc < 0 || crc > 0xFFFF_FFFFL
                    || !identity.equals(resourceIdentity(size, crc))) return false;
            return file.isFile() && file.length() == size
                    && stamp(file).equals(prefs.getString(name, ""));
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Adds a check that the stored identity equals the size and CRC that the given metadata
     * expects, so a file verified against different metadata is not accepted.
     */
    private static boolean cached(Context context, String name, SourceCatalog.Info info) throws IOException {
        return cached(context, name)
                && resourceIdentity(expectedSize(name, info), expectedCrc(name, info))
                .equals(prefs(context).getString(identityKey(name), ""));
    }

    /**
     * Both keys go in one edit. commit() is synchronous and its result is checked, so a resource
     * is reported verified only once both records are written.
     */
    private static void markVerified(Context context, String name, File file,
                                     long size, long crc) throws IOException {
        if (!prefs(context).edit()
                .putString(name, stamp(file))
                .putString(identityKey(name), resourceIdentity(size, crc))
                .commit()) {
            throw new IOException("无法保存资源校验记录");
        }
    }

    /**
     * Uses only the stored records and the file stamps; it does not compare against any server
     * metadata.
     */
    public static boolean ready(Context context) {
        return cached(context, MAIN) && cached(context, PATCH);
    }

    /**
     * Removes both records, so cached() returns false until the file is verified again.
     */
    static void invalidate(Context context, String name) {
        prefs(context).edit().remove(name).remove(identityKey(name)).commit();
    }

    /**
     * Returns true when the file on disk already matches info, fully re-verifying and recording it
     * if no matching record exists. False means the file must be installed. Check failures are
     * logged and turn into false, while pauses, invalid metadata and directory errors propagate.
     */
    static boolean checkExisting(Context context, String name, SourceCatalog.Info info,
                                 Transfer.Listener listener) throws IOException {
        requireMetadata(info);
        long size = expectedSize(name, info);
        long crc = expectedCrc(name, info);
        checkPause(listener);
        if (cached(context, name, info)) return true;
        // Clears any stale record before the slow re-read, so an interrupted check cannot leave
        // the old record pointing at a file that no longer matches.
        invalidate(context, name);
        File file = obb(context, name);
        if (!file.isFile()) return false;
        // Taken before the checks; comparing it afterwards catches a file modified or replaced
        // while it was being read, which would otherwise be recorded as verified.
        String before = stamp(file);
        try {
            if (!versionMatches(file, size, crc, listener)) return false;
            validateObb(file, name.equals(MAIN), listener);
            if (!before.equals(stamp(file))) {
                throw new IOException("校验期间资源文件发生变化");
            }
            markVerified(context, name, file, size, crc);
            return true;
        } catch (Transfer.PausedException paused) {
            throw paused;
        } catch (IOException failure) {
            Log.w("SolrarexUpdater", "Existing " + name + " needs repair: " + failure.getMessage());
            invalidate(context, name);
            return false;
        }
    }

    /**
     * A null listener is an error rather than a no-op, so every caller must supply one.
     */
    private static void checkPause(Transfer.Listener listener) throws IOException {
        if (listener == null) throw new IOException("资源校验状态无效");
        if (listener.paused()) throw new Transfer.PausedException();
    }

    /**
     * Streams the whole file through CRC32. It returns true only when exactly size bytes were
     * read, the CRC equals crc, and the file's stamp did not change during the read. A file of the
     * wrong length returns false without being read.
     */
    public static boolean versionMatches(File file, long size, long crc,
                                         Transfer.Listener listener) throws IOException {
        if (size <= 0 || crc < 0 || crc > 0xFFFF_FFFFL) {
            throw new IOException("资源版本元数据无效");
        }
        checkPause(listener);
        if (!file.isFile() || file.length() != size) return false;
        String before = stamp(file);
        CRC32 checksum = new CRC32();
        long copied = 0;
        byte[] buffer = new byte[65536];
        try (InputStream input = new BufferedInputStream(new FileInputStream(file), buffer.length)) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                checkPause(listener);
                // Stops at the first chunk that would pass size. For example, with size 100, 80
                // bytes already read and a 30-byte chunk, a grown file is rejected instead of
                // hashed past its expected length.
                if (read > size - copied) return false;
                copied += read;
                checksum.update(buffer, 0, read);
                listener.progress(copied, size, "比较本地资源版本");
            }
        }
        checkPause(listener);
        return copied == size && checksum.getValue() == crc && before.equals(stamp(file));
    }

    /**
     * Reads every non-directory entry and checks its byte count and CRC32 against the ZIP
     * directory, reporting progress against the OBB's length. For .pak entries it keeps the final
     * 45 bytes for validatePakIndex; UE4CommandLine.txt is buffered for hasProjectArgument.
     * requireIndexedPak starts as the caller's flag and becomes true once any PAK index names the
     * project. The end check therefore also needs at least one stored PAK larger than the footer
     * and projectFound.
     */
    static void validateObb(File file, boolean requireIndexedPak, Transfer.Listener listener)
            throws IOException {
        String phase = requireIndexedPak ? "校验主资源" : "校验补丁资源";
        long verified = 0;
        int pakFiles = 0;
        // With the flag false no command line is needed, so projectFound starts true; otherwise
        // only a valid UE4CommandLine.txt sets it.
        boolean projectFound = !requireIndexedPak;
        byte[] buffer = new byte[65536];
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            if (zip.size() == 0) throw new IOException("资源包为空");
            while (entries.hasMoreElements()) {
                checkPause(listener);
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                // Normalizes backslashes so that entry names compare the same whichever separator
                // the archive used.
                String entryName = entry.getName().replace('\\', '/');
                boolean isPak = entryName.endsWith(".pak");
                // Holds the last 45 bytes of the PAK, i.e. its footer.
                byte[] pakTrailer = isPak ? new byte[45] : null;
                // Only PAKs longer than the footer are counted, and each must be STORED, not
                // deflated, inside the ZIP.
                if (isPak && entry.getSize() > pakTrailer.length) {
                    if (entry.getMethod() != ZipEntry.STORED) {
                        throw new IOException("资源包中的 PAK 不能直接挂载");
                    }
                    ++pakFiles;
                }
                boolean isCommandLine = entryName.equals("UE4CommandLine.txt");
                ByteArrayOutputStream commandLine =
                        isCommandLine ? new ByteArrayOutputStream() : null;
                long consumed = 0;
                CRC32 checksum = new CRC32();
                try (InputStream input = zip.getInputStream(entry)) {
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        checkPause(listener);
                        consumed += read;
                        verified += read;
                        checksum.update(buffer, 0, read);
                        if (isPak) {
                            // Keeps the last 45 bytes seen. A chunk of at least 45 bytes supplies
                            // them all; a 10-byte chunk shifts the kept bytes left by 10 and
                            // appends the chunk at the end.
                            if (read >= pakTrailer.length) {
                                System.arraycopy(buffer, read - pakTrailer.length,
                                        pakTrailer, 0, pakTrailer.length);
                            } else {
                                System.arraycopy(pakTrailer, read, pakTrailer, 0,
                                        pakTrailer.length - read);
                                System.arraycopy(buffer, 0, pakTrailer,
                                        pakTrailer.length - read, read);
                            }
                        }
                        // The command line is capped at 4096 bytes: the chunk that crosses the cap
                        // is not buffered, and the next line throws.
                        if (isCommandLine && consumed <= 4096) commandLine.write(buffer, 0, read);
                        if (isCommandLine && consumed > 4096) throw new IOException("启动参数异常");
                        listener.progress(verified, file.length(), phase);
                    }
                }
                // Compares against the size and CRC in the ZIP directory, so a truncated or
                // corrupted entry fails here.
                if (consumed != entry.getSize() || checksum.getValue() != entry.getCrc()) {
                    throw new IOException("资源校验失败: " + entryName);
                }
                if (isPak && validatePakIndex(zip, entry, pakTrailer, listener)) {
                    requireIndexedPak = true;
                }
                if (isCommandLine) {
                    String argument = new String(commandLine.toByteArray(), "UTF-8");
                    if (!hasProjectArgument(argument)) throw new IOException("项目启动路径错误");
                    projectFound = true;
                }
            }
        }
        if (pakFiles == 0 || !projectFound || !requireIndexedPak) {
            throw new IOException("资源包缺少项目启动文件");
        }
        listener.progress(file.length(), file.length(), phase);
    }

    /**
     * Checks that the first argument of the command line is exactly PROJECT_PATH, after an
     * optional byte order mark and leading whitespace. A quoted argument needs a closing quote
     * followed by whitespace or the end of the text: "\"X\" -log" yields X. An unquoted argument
     * runs to the next whitespace, and later arguments are ignored.
     */
    private static boolean hasProjectArgument(String argument) {
        int index = argument.startsWith("\uFEFF") ? 1 : 0;
        while (index < argument.length() && Character.isWhitespace(argument.charAt(index))) ++index;
        if (index == argument.length()) return false;
        if (argument.charAt(index) == '"') {
            int end = argument.indexOf('"', index + 1);
            return end >= 0
                    && (end + 1 >= argument.length()
                    || Character.isWhitespace(argument.charAt(end + 1)))
                    && PROJECT_PATH.equals(argument.substring(index + 1, end));
        }
        int end = index;
        while (end < argument.length() && !Character.isWhitespace(argument.charAt(end))) ++end;
        return PROJECT_PATH.equals(argument.substring(index, end));
    }

    /**
     * Decodes the 45-byte footer: one flag byte, then little-endian magic, version, index offset
     * and index size, then a 20-byte SHA-1 of the index (1+4+4+8+8+20). After bounds checks, it
     * reopens the entry, skips to the index, and parses it through a SHA-1 digest limited to
     * indexSize bytes. Returns true when a record names PROJECT_PATH with non-zero sizes; throws
     * on any structural or hash mismatch.
     */
    private static boolean validatePakIndex(ZipFile zip, ZipEntry entry, byte[] trailer,
                                            Transfer.Listener listener) throws IOException {
        ByteBuffer fields = ByteBuffer.wrap(trailer, 1, 44).order(ByteOrder.LITTLE_ENDIAN);
        int magic = fields.getInt();
        int version = fields.getInt();
        long indexOffset = fields.getLong();
        long indexSize = fields.getLong();
        byte[] indexHash = new byte[20];
        fields.get(indexHash);
        // The offset bound is written to avoid overflow and keeps the index before the footer: for
        // a 1000-byte entry and indexSize 200, indexOffset may be at most 1000 - 45 - 200 = 755.
        if ((trailer[0] != 0 && trailer[0] != 1) || magic != 0x5A6F_12E1
                || version != 5 || indexOffset < 0 || indexSize <= 0
                || indexSize > entry.getSize() - trailer.length
                || indexOffset > entry.getSize() - trailer.length - indexSize) {
            throw new IOException("PAK 索引无法挂载: " + entry.getName());
        }
        // With flag byte 1 the index is not read, so this PAK cannot satisfy the project
        // requirement.
        if (trailer[0] == 1) return false;

        MessageDigest hash;
        try {
            hash = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
        long skipped = 0;
        byte[] discard = new byte[65536];
        try (InputStream input = zip.getInputStream(entry)) {
            // skip() may advance fewer bytes or none. When it returns 0 or less, a single read()
            // either advances one byte or detects that the entry ended before the offset.
            while (skipped < indexOffset) {
                checkPause(listener);
                long step = input.skip(indexOffset - skipped);
                if (step <= 0) {
                    if (input.read() < 0) throw new IOException("PAK 索引不完整");
                    step = 1;
                }
                skipped += step;
            }
            // The layers are limiter, then digest, then buffer. Anything the buffer prefetches is
            // still index data and gets hashed, and the later end-of-stream check forces every
            // index byte through the digest.
            DataInputStream table = new DataInputStream(new BufferedInputStream(
                    new DigestInputStream(new LimitedInputStream(input, indexSize), hash),
                    65536));
            boolean hasRequiredProject = false;
            String mountPoint = readFString(table);
            int entryCount = readLittleInt(table);
            // Each record needs at least 57 bytes (4-byte empty-name length, 48-byte record, 1
            // byte, 4-byte int), so a count above indexSize / 57 cannot fit.
            if (entryCount < 0 || entryCount > indexSize / 57) {
                throw new IOException("PAK 索引条目数量错误");
            }
            // Of these 48 bytes, only the offset, two sizes and compression (28 bytes) are
            // decoded; the remaining 20 are read and ignored.
            byte[] encodedEntry = new byte[48];
            for (int index = 0; index < entryCount; ++index) {
                checkPause(listener);
                String fileName = readFString(table);
                table.readFully(encodedEntry);
                ByteBuffer record = ByteBuffer.wrap(encodedEntry).order(ByteOrder.LITTLE_ENDIAN);
                long payloadOffset = record.getLong();
                long plainSize = record.getLong();
                long packedSize = record.getLong();
                int compression = record.getInt();
                if (payloadOffset < 0 || plainSize < 0 || packedSize < 0
                        || payloadOffset > indexOffset) {
                    throw new IOException("PAK 资源条目错误");
                }
                // Compressed records carry a block count followed by 16 bytes per block. These are
                // read and discarded so parsing stays aligned, and the product is computed as a
                // long.
                if (compression != 0) {
                    int blocks = readLittleInt(table);
                    if (blocks < 0 || blocks > indexSize / 16) {
                        throw new IOException("PAK 压缩块数量错误");
                    }
                    long remaining = blocks * 16L;
                    while (remaining > 0) {
                        checkPause(listener);
                        int chunk = (int) Math.min(discard.length, remaining);
                        table.readFully(discard, 0, chunk);
                        remaining -= chunk;
                    }
                }
                // Consumes each record's trailing one-byte and four-byte fields without checking
                // them.
                table.readUnsignedByte();
                readLittleInt(table);
                String fullPath = (mountPoint + fileName).replace('\\', '/');
                if (fullPath.equals(PROJECT_PATH) && packedSize > 0 && plainSize > 0) {
                    hasRequiredProject = true;
                }
            }
            // Any byte left after the last record makes the index malformed.
            if (table.read() != -1) throw new IOException("PAK 索引结构错误");
            if (!Arrays.equals(indexHash, hash.digest())) {
                throw new IOException("PAK 索引校验失败: " + entry.getName());
            }
            return hasRequiredProject;
        }
    }

    /**
     * Assembles four bytes little-endian. For example, 01 00 00 80 gives 0x80000001, which is
     * negative because the top byte lands in the sign bit.
     */
    private static int readLittleInt(DataInputStream input) throws IOException {
        return input.readUnsignedByte() | input.readUnsignedByte() << 8
                | input.readUnsignedByte() << 16 | input.readUnsignedByte() << 24;
    }

    /**
     * Reads a length-prefixed string that must end in a terminator. A positive length counts UTF-8
     * bytes including the terminator; a negative one counts UTF-16LE units. Magnitudes above
     * 100000 are rejected before allocation, and length 1 yields an empty string.
     */
    private static String readFString(DataInputStream input) throws IOException {
        int length = readLittleInt(input);
        if (length < -100_000 || length > 100_000) {
            throw new IOException("PAK 文件名长度错误");
        }
        if (length == 0) return "";
        // A negative length marks a UTF-16LE string.
        boolean wide = length < 0;
        byte[] raw = new byte[wide ? (-length) * 2 : length];
        input.readFully(raw);
        if (raw[raw.length - 1] != 0 || (wide && raw[raw.length - 2] != 0)) {
            throw new IOException("PAK 文件名未结束");
        }
        return new String(raw, 0, raw.length - (wide ? 2 : 1),
                wide ? "UTF-16LE" : "UTF-8");
    }

    /**
     * Checks only the ZIP directory: obb/<name> must be file entries whose sizes and CRCs equal
     * info. Invalid metadata or any I/O error, including an unreadable ZIP, yields false.
     */
    static boolean archiveMetadataValid(File file, SourceCatalog.Info info) {
        try {
            requireMetadata(info);
            try (ZipFile zip = new ZipFile(file)) {
                ZipEntry main = zip.getEntry("obb/" + MAIN);
                ZipEntry patch = zip.getEntry("obb/" + PATCH);
                return main != null && patch != null
                        && !main.isDirectory() && !patch.isDirectory()
                        && main.getSize() == info.mainSize
                        && patch.getSize() == info.patchSize
                        && main.getCrc() == info.mainCrc
                        && patch.getCrc() == info.patchCrc;
            }
        } catch (IOException invalid) {
            return false;
        }
    }

    /**
     * First deletes leftover .installing files. It then requires the smaller free space of the OBB
     * and archive directories to cover the unallocated part of the archive, the files to install,
     * and 128 MiB. For example, a 3 GB archive with 1 GB on disk and a 2 GB main file needs about
     * 4.13 GB.
     */
    static void requireSpace(Context context, File archive, boolean needMain,
                             boolean needPatch, long archiveExpected,
                             SourceCatalog.Info info) throws IOException {
        requireMetadata(info);
        long needed = (needMain ? info.mainSize : 0L) + (needPatch ? info.patchSize : 0L);
        File directory = obb(context, MAIN).getParentFile();
        for (String name : new String[]{MAIN, PATCH}) {
            File temporary = new File(directory, name + ".installing");
            if (temporary.isFile() && !temporary.delete()) {
                throw new IOException("无法清理上次中断的安装临时文件");
            }
        }
        long reclaimable = 0;
        if (archive.isFile()) {
            try {
                // Uses the archive's allocated size (st_blocks in 512-byte units) capped at its
                // length, so a sparse or partly written file counts only what is really on disk.
                reclaimable = Math.min(archive.length(),
                        Os.stat(archive.getAbsolutePath()).st_blocks * 512L);
            } catch (ErrnoException ignored) {
                // Fall back to no reclaimable space.
            }
        }
        // Checked before the addition below, so requiredExtra cannot overflow.
        if (archiveExpected <= 0 || needed > Long.MAX_VALUE - 128L * 1024L * 1024L
                || archiveExpected > Long.MAX_VALUE - needed - 128L * 1024L * 1024L) {
            throw new IOException("资源包大小异常");
        }
        long headroom = 128L * 1024L * 1024L;
        long requiredExtra = Math.max(0, archiveExpected - reclaimable) + needed + headroom;
        long available = Math.min(directory.getUsableSpace(), archive.getParentFile().getUsableSpace());
        if (available < requiredExtra) {
            throw new IOException(String.format(Locale.US,
                    "存储空间不足：还需约 %.2f GB，可用 %.2f GB",
                    requiredExtra / 1_000_000_000.0, available / 1_000_000_000.0));
        }
    }

    /**
     * Installs each file that lacks a matching record. It copies obb/<name> to <name>.installing
     * while checking length and CRC, fsyncs it, runs validateObb, atomically renames it over the
     * destination, and then records it. Ends by requiring ready(), so both records must exist.
     */
    static void extract(Context context, File archive, SourceCatalog.Info info,
                        Transfer.Listener listener) throws IOException {
        requireMetadata(info);
        if (!archiveMetadataValid(archive, info)) {
            throw new IOException("下载资源与本次服务器版本不匹配");
        }
        byte[] buffer = new byte[65536];
        try (ZipFile zip = new ZipFile(archive)) {
            for (String name : new String[]{MAIN, PATCH}) {
                checkPause(listener);
                if (cached(context, name, info)) continue;
                // Drops the old record before overwriting, so no record can point at a file that
                // is being replaced.
                invalidate(context, name);
                long expectedSize = expectedSize(name, info);
                long expectedCrc = expectedCrc(name, info);
                ZipEntry entry = zip.getEntry("obb/" + name);
                // Checked again on this ZipFile, because archiveMetadataValid opened the archive
                // separately.
                if (entry == null || entry.getSize() != expectedSize
                        || entry.getCrc() != expectedCrc) {
                    throw new IOException("下载资源版本发生变化");
                }
                File destination = obb(context, name);
                File temporary = new File(destination.getParentFile(), name + ".installing");
                long copied = 0;
                CRC32 checksum = new CRC32();
                String phase = name.equals(MAIN) ? "安装主资源" : "安装补丁资源";
                try {
                    try (InputStream input = zip.getInputStream(entry);
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            checkPause(listener);
                            if (read > expectedSize - copied) throw new IOException("下载资源大小异常");
                            copied += read;
                            checksum.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            listener.progress(copied, entry.getSize(), phase);
                        }
                        // Flushes the data to storage before the rename, so the file that gets
                        // recorded as verified is fully written.
                        output.getFD().sync();
                    }
                    if (copied != expectedSize || copied != entry.getSize()
                            || checksum.getValue() != expectedCrc || checksum.getValue() != entry.getCrc()) {
                        throw new IOException("下载资源 CRC 校验失败，请重试");
                    }
                    validateObb(temporary, name.equals(MAIN), listener);
                    // Both paths are in the OBB directory, so the atomic rename stays within one
                    // file system; readers see either the old file or the complete new one.
                    Files.move(temporary.toPath(), destination.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                    markVerified(context, name, destination, expectedSize, expectedCrc);
                } finally {
                    // Deletes the temporary file after any failure or pause; after a successful
                    // move the temporary path no longer exists.
                    if (temporary.exists()) temporary.delete();
                }
            }
        }
        if (!ready(context)) throw new IOException("资源校验未完成");
    }

    /**
     * Caps reads at a byte budget and reports end of stream once the budget is used up. Running
     * out of underlying data before then is an IOException, so a truncated index is not mistaken
     * for a complete one.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private long remaining;

        LimitedInputStream(InputStream input, long size) {
            super(input);
            remaining = size;
        }

        @Override
        public int read() throws IOException {
            if (remaining == 0) return -1;
            int value = super.read();
            if (value < 0) throw new IOException("PAK 索引不完整");
            --remaining;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining == 0) return -1;
            // The cast cannot overflow because the minimum is at most length, an int.
            int read = in.read(buffer, offset, (int) Math.min(length, remaining));
            if (read < 0) throw new IOException("PAK 索引不完整");
            remaining -= read;
            return read;
        }
    }
}

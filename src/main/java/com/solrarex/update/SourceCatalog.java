/*
 * Checks that a remote ZIP holds two fixed OBB members and reports their uncompressed sizes and
 * CRC-32 values. It downloads only the archive's tail and central directory, not the members
 * themselves. inspect first sends a HEAD request to learn the length, ETag and Last-Modified
 * values. It then fetches up to the last 65,557 bytes to find the end-of-central-directory record,
 * and follows the ZIP64 locator when any 32-bit field there is saturated. It fetches the directory
 * separately only if the directory lies outside that tail, then hands it to parse. Each range
 * response must repeat the HEAD's ETag and Last-Modified, and the listener's pause flag or thread
 * interruption aborts the check between steps.
 */
package com.solrarex.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Proves the two required OBB resources and their ZIP content versions from a small, metadata-pinned remote ZIP.
 * It intentionally does not assume a central-directory order, a stored compression method, or a 16-exabyte archive.
 */
public final class SourceCatalog {
    private static final String MAIN = "obb/main.11910.com.zalrelio.revolutiou.obb";
    private static final String PATCH = "obb/patch.11910.com.zalrelio.revolutiou.obb";
    /**
     * Caps every ranged read and the directory size at 1 MiB, so the int casts on those lengths
     * cannot overflow.
     */
    private static final int MAX_DIRECTORY = 1 << 20;
    /**
     * 22 fixed EOCD bytes plus a comment of at most 65,535 bytes gives 65,557.
     */
    private static final int MAX_TAIL = 65_557; // EOCD record plus the longest possible archive comment.
    private static final int CONNECT_TIMEOUT = 3_000;
    private static final int READ_TIMEOUT = 5_000;

    public static final class Info {
        public final String url, etag, lastModified;
        public final long length, mainSize, mainCrc, patchSize, patchCrc;

        private Info(Metadata meta, Resources res) {
            url = meta.url;
            length = meta.length;
            etag = meta.etag;
            lastModified = meta.modified;
            mainSize = res.mainSize;
            mainCrc = res.mainCrc;
            patchSize = res.patchSize;
            patchCrc = res.patchCrc;
        }

        /**
         * Compares only the four resource fields, so two sources that differ in URL, length or
         * ETag still match if they carry the same OBB content.
         */
        public boolean sameResources(Info other) {
            return other != null && mainSize == other.mainSize && mainCrc == other.mainCrc
                    && patchSize == other.patchSize && patchCrc == other.patchCrc;
        }

        /**
         * For example, a main size of 1000 with CRC 0xabc yields "main:1000:00000abc;patch:...".
         */
        public String identity() {
            return "main:" + mainSize + ":" + crcHex(mainCrc) + ";patch:" + patchSize + ":" + crcHex(patchCrc);
        }

        /**
         * Left-pads to eight hex digits; the CRCs come from u32, so they never exceed eight
         * digits.
         */
        private static String crcHex(long crc) {
            String raw = Long.toHexString(crc);
            StringBuilder fixed = new StringBuilder(8);
            for (int i = raw.length(); i < 8; i++) fixed.append('0');
            return fixed.append(raw).toString();
        }
    }

    private static final class Metadata {
        final String url, etag, modified;
        final long length;
        Metadata(String url, long length, String etag, String modified) {
            this.url = url; this.length = length; this.etag = etag; this.modified = modified;
        }
    }

    private static final class Resources {
        final long mainSize, mainCrc, patchSize, patchCrc;
        Resources(long mainSize, long mainCrc, long patchSize, long patchCrc) {
            this.mainSize = mainSize; this.mainCrc = mainCrc; this.patchSize = patchSize; this.patchCrc = patchCrc;
        }
    }

    private SourceCatalog() {}

    public static Info inspect(
            String url,
            long expectedMainSize,
            long expectedMainCrc,
            long expectedPatchSize,
            long expectedPatchCrc,
            Transfer.Listener listener
    ) throws IOException {
        // CRCs must fit the unsigned 32-bit range that u32 produces, otherwise no archive could
        // ever match.
        if (listener == null || expectedMainSize <= 0 || expectedPatchSize <= 0
                || expectedMainCrc < 0 || expectedMainCrc > 0xffff_ffffL
                || expectedPatchCrc < 0 || expectedPatchCrc > 0xffff_ffffL) {
            throw new IOException("资源校验配置无效");
        }
        Info info = inspect(url, listener);
        if (info.mainSize != expectedMainSize || info.mainCrc != expectedMainCrc
                || info.patchSize != expectedPatchSize || info.patchCrc != expectedPatchCrc) {
            throw new IOException("下载线路的资源版本不一致，请重新检查服务器资源");
        }
        return info;
    }

    public static Info inspect(String url, Transfer.Listener listener) throws IOException {
        if (listener == null) throw new IOException("资源校验配置无效");
        paused(listener);
        listener.progress(0, 0, "核对下载资源版本");
        // HEAD fixes the length and validators that every later range request is checked against.
        HttpURLConnection conn = connect(url, "HEAD");
        Metadata meta;
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("资源地址不可用：HTTP " + status);
            rejectBodyType(conn);
            long length = decimal(header(conn, "Content-Length"));
            // 22 bytes is the smallest possible archive, a bare EOCD record with no comment.
            if (length < 22) throw malformed("无效的下载长度");
            meta = new Metadata(url, length, header(conn, "ETag"), header(conn, "Last-Modified"));
        } finally {
            conn.disconnect();
        }

        paused(listener);
        // For a 100,000-byte file this gives 34,443, and the fetch covers the last 65,557 bytes; a
        // 1,000-byte file starts at 0 and is read whole.
        long tailOffset = Math.max(0, meta.length - MAX_TAIL);
        byte[] tail = range(meta, tailOffset, (int) (meta.length - tailOffset), listener);
        int eocd = -1;
        // Scans backwards and accepts a signature only if its comment length ends exactly at the
        // file end. With no comment, the match sits at tail.length - 22. This rejects the
        // signature bytes when they happen to appear inside a comment.
        for (int i = tail.length - 22; i >= 0; i--) {
            if (u32(tail, i) == 0x06054b50L && i + 22 + u16(tail, i + 20) == tail.length) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) throw malformed("ZIP 末尾目录不存在");
        // Disk numbers at +4 and +6 must be zero because only single-volume archives are read.
        if (u16(tail, eocd + 4) != 0 || u16(tail, eocd + 6) != 0) throw malformed("不支持分卷 ZIP");
        long entries = u16(tail, eocd + 8);
        long entriesTotal = u16(tail, eocd + 10);
        long size32 = u32(tail, eocd + 12);
        long offset32 = u32(tail, eocd + 16);
        long eocdOffset = tailOffset + eocd;
        long size;
        long offset;
        long count;
        // A value of all ones in any 32-bit EOCD field means the real value lives in the ZIP64
        // record.
        boolean zip64Required = entries == 0xffff || entriesTotal == 0xffff
                || size32 == 0xffff_ffffL || offset32 == 0xffff_ffffL;
        if (zip64Required) {
            // The 20-byte ZIP64 locator sits immediately before the EOCD; it must name disk 0 (+4)
            // and a total of one disk (+16).
            int locatorIndex = eocd - 20;
            if (locatorIndex < 0 || u32(tail, locatorIndex) != 0x07064b50L
                    || u32(tail, locatorIndex + 4) != 0 || u32(tail, locatorIndex + 16) != 1) {
                throw malformed("ZIP64 定位记录无效");
            }
            long z64Offset = u64(tail, locatorIndex + 8);
            long locatorOffset = tailOffset + locatorIndex;
            // The ZIP64 EOCD needs at least 56 bytes before the locator.
            if (z64Offset > locatorOffset || locatorOffset - z64Offset < 56) {
                throw malformed("ZIP64 记录越界");
            }
            // Reuses the tail bytes when the 56-byte record lies wholly inside them, and costs a
            // second range request otherwise.
            byte[] z64 = (z64Offset >= tailOffset && z64Offset - tailOffset <= tail.length - 56)
                    ? Arrays.copyOfRange(tail, (int) (z64Offset - tailOffset), (int) (z64Offset - tailOffset + 56))
                    : range(meta, z64Offset, 56, listener);
            // The stored record size excludes the 4-byte signature and the 8-byte size field, so
            // it must equal the gap to the locator minus 12. This ties the record to sit right
            // before the locator.
            if (u32(z64, 0) != 0x06064b50L || u64(z64, 4) < 44
                    || u64(z64, 4) != locatorOffset - z64Offset - 12
                    || u32(z64, 16) != 0 || u32(z64, 20) != 0) {
                throw malformed("ZIP64 末尾目录无效");
            }
            long entries64 = u64(z64, 24);
            count = u64(z64, 32);
            size = u64(z64, 40);
            offset = u64(z64, 48);
            eocdOffset = z64Offset;
            // Any 32-bit field that is not saturated must agree with its 64-bit counterpart.
            if (entries64 != count || (entries != 0xffff && entries != entries64)
                    || (entriesTotal != 0xffff && entriesTotal != count)
                    || (size32 != 0xffff_ffffL && size32 != size)
                    || (offset32 != 0xffff_ffffL && offset32 != offset)) {
                throw malformed("ZIP32 与 ZIP64 目录不一致");
            }
        } else {
            if (entries != entriesTotal) throw malformed("ZIP 目录条目数量不一致");
            size = size32;
            offset = offset32;
            count = entriesTotal;
        }
        // 92 is two 46-byte fixed directory headers, the minimum for the two required members. The
        // directory must also end exactly where the EOCD (or ZIP64 EOCD) begins.
        if (count < 2 || count > 22_795 || size < 92 || size > MAX_DIRECTORY
                || offset > eocdOffset || size != eocdOffset - offset) {
            throw malformed("ZIP 目录大小或偏移异常");
        }
        // Slices the directory from the tail when it fits there; size is at most MAX_DIRECTORY, so
        // the int casts are safe.
        byte[] directory = offset >= tailOffset && offset - tailOffset <= tail.length - size
                ? Arrays.copyOfRange(tail, (int) (offset - tailOffset), (int) (offset - tailOffset + size))
                : range(meta, offset, (int) size, listener);
        Resources res = parse(directory, count, offset, listener);
        paused(listener);
        return new Info(meta, res);
    }

    private static Resources parse(
            byte[] directory,
            long expected,
            long directoryOffset,
            Transfer.Listener listener
    ) throws IOException {
        long seen = 0;
        boolean mainFound = false, patchFound = false;
        long mainSize = 0, patchSize = 0, mainCrc = 0, patchCrc = 0;
        Set<String> names = new HashSet<>();
        // Walks the entries in whatever order they are stored, accepting the two members at any
        // position.
        for (int cursor = 0; cursor < directory.length; ) {
            paused(listener);
            if (directory.length - cursor < 46 || u32(directory, cursor) != 0x02014b50L) {
                throw malformed("ZIP 中央目录损坏");
            }
            int flags = u16(directory, cursor + 8);
            int method = u16(directory, cursor + 10);
            long crc = u32(directory, cursor + 16);
            long compressed = u32(directory, cursor + 20);
            long uncompressed = u32(directory, cursor + 24);
            long disk = u16(directory, cursor + 34);
            long localOffset = u32(directory, cursor + 42);
            int nameLength = u16(directory, cursor + 28);
            int extraLength = u16(directory, cursor + 30);
            int commentLength = u16(directory, cursor + 32);
            // Each entry is 46 fixed bytes plus three variable-length parts, so next is the start
            // of the following entry.
            int next = cursor + 46 + nameLength + extraLength + commentLength;
            // Bit 0 marks an encrypted entry, which is rejected.
            if (nameLength == 0 || next > directory.length || (flags & 1) != 0) {
                throw malformed("ZIP 条目长度或加密标志异常");
            }
            // Flag bit 11 selects UTF-8 names; otherwise names decode as CP437.
            String name = new String(
                    directory,
                    cursor + 46,
                    nameLength,
                    (flags & 0x800) != 0 ? "UTF-8" : "Cp437"
            );
            // Rejecting repeated names ensures that main and patch can each be recorded only once.
            if (!names.add(name)) throw malformed("ZIP 包含重复成员");

            boolean z64Size = uncompressed == 0xffff_ffffL;
            boolean z64Compressed = compressed == 0xffff_ffffL;
            boolean z64Offset = localOffset == 0xffff_ffffL;
            boolean z64Disk = disk == 0xffff;
            int extra = cursor + 46 + nameLength;
            int extraEnd = extra + extraLength;
            boolean z64Seen = false;
            // Walks the extra field as a series of 4-byte id/length headers, each followed by its
            // data. Only id 0x0001 (ZIP64) is interpreted, and each field must stay within
            // extraEnd.
            while (extra < extraEnd) {
                if (extraEnd - extra < 4) throw malformed("ZIP 扩展字段损坏");
                int headerId = u16(directory, extra);
                int fieldLength = u16(directory, extra + 2);
                extra += 4;
                if (fieldLength > extraEnd - extra) throw malformed("ZIP 扩展字段越界");
                if (headerId == 0x0001) {
                    if (z64Seen) throw malformed("ZIP64 扩展字段重复");
                    z64Seen = true;
                    int consumed = 0;
                    // The ZIP64 extra field holds only the values whose 32-bit fields were all
                    // ones, in the order uncompressed, compressed, offset, disk; need checks that
                    // each one fits in the field.
                    if (z64Size) { need(consumed, 8, fieldLength); uncompressed = u64(directory, extra + consumed); consumed += 8; }
                    if (z64Compressed) { need(consumed, 8, fieldLength); compressed = u64(directory, extra + consumed); consumed += 8; }
                    if (z64Offset) { need(consumed, 8, fieldLength); localOffset = u64(directory, extra + consumed); consumed += 8; }
                    if (z64Disk) { need(consumed, 4, fieldLength); disk = u32(directory, extra + consumed); consumed += 4; }
                }
                extra += fieldLength;
            }
            // Saturated fields demand a ZIP64 extra field. Each member's 30-byte minimum local
            // header plus its compressed data must fit before the directory.
            if ((z64Size || z64Compressed || z64Offset || z64Disk) && !z64Seen
                    || disk != 0 || directoryOffset < 30
                    || localOffset > directoryOffset - 30
                    || compressed > directoryOffset - localOffset - 30) {
                throw malformed("ZIP 成员数据偏移异常");
            }

            if (MAIN.equals(name) || PATCH.equals(name)) {
                boolean main = MAIN.equals(name);
                // Only stored (0) or deflate (8) members are accepted, and a stored member must
                // have equal compressed and uncompressed sizes.
                if (uncompressed <= 0 || compressed <= 0
                        || (method != 0 && method != 8)
                        || (method == 0 && uncompressed != compressed)) {
                    throw malformed("OBB 压缩方式或长度异常");
                }
                if (main) { mainFound = true; mainSize = uncompressed; mainCrc = crc; }
                else { patchFound = true; patchSize = uncompressed; patchCrc = crc; }
            }
            seen++;
            // Stops early once the entry count exceeds the count in the EOCD rather than parsing
            // trailing bytes.
            if (seen > expected) throw malformed("ZIP 目录条目数量不一致");
            cursor = next;
        }
        if (seen != expected || !mainFound || !patchFound) {
            throw malformed("ZIP 缺少指定的主资源或补丁资源");
        }
        return new Resources(mainSize, mainCrc, patchSize, patchCrc);
    }

    private static byte[] range(Metadata meta, long offset, int length, Transfer.Listener listener)
            throws IOException {
        paused(listener);
        // offset > meta.length - length is written this way so that no addition can overflow.
        if (offset < 0 || length <= 0 || length > MAX_DIRECTORY || offset > meta.length - length) {
            throw malformed("下载目录请求越界");
        }
        long end = offset + length - 1;
        HttpURLConnection conn = connect(meta.url, "GET");
        conn.setRequestProperty("Range", "bytes=" + offset + "-" + end);
        // If-Range makes a changed file return 200 with the full body, which the 206 check below
        // rejects. A weak ETag cannot be used with If-Range, so Last-Modified is sent in that
        // case.
        if (!meta.etag.isEmpty() && !meta.etag.startsWith("W/")) {
            conn.setRequestProperty("If-Range", meta.etag);
        } else if (!meta.modified.isEmpty()) {
            conn.setRequestProperty("If-Range", meta.modified);
        }
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_PARTIAL) throw new IOException("资源服务器未正确支持分段读取：HTTP " + status);
            rejectBodyType(conn);
            // Missing headers read as empty, so a header absent from the HEAD response must be
            // absent here as well.
            if (!meta.etag.equals(header(conn, "ETag")) || !meta.modified.equals(header(conn, "Last-Modified"))) {
                throw new IOException("资源文件在校验过程中已变化，请重新连接");
            }
            String range = header(conn, "Content-Range");
            // The range must match exactly, including the total length, so a short or shifted
            // range cannot be misread as the requested bytes.
            if (!("bytes " + offset + "-" + end + "/" + meta.length).equals(range)) {
                throw malformed("服务器 Content-Range 错误");
            }
            String declared = header(conn, "Content-Length");
            if (!declared.isEmpty() && decimal(declared) != length) {
                throw malformed("服务器分段长度错误");
            }
            byte[] out = new byte[length];
            try (InputStream input = conn.getInputStream()) {
                int read = 0;
                while (read < length) {
                    paused(listener);
                    // Reads in 64 KiB chunks so a pause can take effect between chunks.
                    int count = input.read(out, read, Math.min(65_536, length - read));
                    if (count < 0) throw malformed("资源目录下载中断，请重试");
                    read += count;
                }
                paused(listener);
                // One extra byte beyond the requested length means the server sent more than the
                // range.
                if (input.read() != -1) throw malformed("服务器分段内容超长");
            }
            return out;
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection connect(String raw, String method) throws IOException {
        URL url = new URL(raw);
        if ((!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
                || url.getUserInfo() != null) {
            throw new IOException("资源下载地址无效");
        }
        // Proxy.NO_PROXY bypasses any system proxy. Identity encoding keeps the response bytes
        // identical to the file offsets being requested.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setUseCaches(false);
        return conn;
    }

    private static void rejectBodyType(HttpURLConnection conn) throws IOException {
        String type = header(conn, "Content-Type").toLowerCase(Locale.US);
        String encoding = header(conn, "Content-Encoding");
        if (type.contains("html") || (!encoding.isEmpty() && !"identity".equalsIgnoreCase(encoding))) {
            throw new IOException("资源地址返回网页或压缩响应，请检查服务器文件映射");
        }
    }

    /**
     * A missing header becomes an empty string and surrounding whitespace is trimmed, so callers
     * compare plain strings.
     */
    private static String header(HttpURLConnection conn, String name) {
        String value = conn.getHeaderField(name);
        return value == null ? "" : value.trim();
    }

    private static long decimal(String value) throws IOException {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw malformed("服务器长度字段无效");
        }
    }

    /**
     * Little-endian, as all ZIP fields are; masking with 0xff turns signed bytes into 0–255.
     */
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long u32(byte[] data, int offset) {
        return ((long) u16(data, offset)) | (((long) u16(data, offset + 2)) << 16);
    }

    /**
     * Values with the top bit set would turn negative as a Java long, so they are rejected
     * instead.
     */
    private static long u64(byte[] data, int offset) throws IOException {
        long low = u32(data, offset);
        long high = u32(data, offset + 4);
        if ((high & 0x8000_0000L) != 0) throw malformed("ZIP64 数值溢出");
        return low | (high << 32);
    }

    /**
     * Written as a subtraction so that fieldLength can never be overshot by consumed + bytes.
     */
    private static void need(int consumed, int bytes, int fieldLength) throws IOException {
        if (consumed > fieldLength - bytes) throw malformed("ZIP64 扩展字段缺失");
    }

    /**
     * Throwing rather than returning unwinds the whole inspect call, including any open connection
     * through its finally block.
     */
    private static void paused(Transfer.Listener listener) throws IOException {
        if (listener.paused() || Thread.currentThread().isInterrupted()) throw new Transfer.PausedException();
    }

    private static IOException malformed(String reason) {
        return new IOException("资源目录异常：" + reason);
    }
}

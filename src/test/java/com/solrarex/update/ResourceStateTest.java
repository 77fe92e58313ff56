/*
 * Checks ResourceState.validateObb, which takes a flag telling a main OBB from a patch OBB, on ZIP
 * files built with ResourcePack in a temporary folder, and checks versionMatches on a plain file
 * against its CRC32.
 */
package com.solrarex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceStateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * 4096 zero bytes, used both as pak entry content and as the file whose size and CRC are
     * checked.
     */
    private final byte[] data = new byte[4096];

    private File obb(String[] names, byte[]... contents) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), ResourcePack.zip(names, contents));
        return file;
    }

    /**
     * Requires validateObb to throw IOException and returns its message, so tests can compare the
     * refusal text.
     */
    private String refusal(File file, boolean main) {
        return assertThrows(IOException.class, () -> ResourceState.validateObb(file, main, FileServer.NEVER_PAUSED)).getMessage();
    }

    /**
     * A main OBB passes only with a UE4CommandLine.txt naming ResourcePack.PROJECT; a patch OBB
     * passes when its pak holds the .uproject file, and a pak without that file gets the same
     * missing-file message as a main OBB.
     */
    @Test public void obbWithoutTheProjectPathIsRefused() throws IOException {
        byte[] pak = ResourcePack.pak("../../../TSProject/Content/", "Main.bin", data);
        byte[] commandLine = (ResourcePack.PROJECT + " -log").getBytes(StandardCharsets.UTF_8);
        ResourceState.validateObb(obb(new String[] {"main.pak", "UE4CommandLine.txt"}, pak, commandLine), true, FileServer.NEVER_PAUSED);
        assertEquals("资源包缺少项目启动文件", refusal(obb(new String[] {"main.pak"}, pak), true));
        assertEquals("项目启动路径错误", refusal(obb(new String[] {"main.pak", "UE4CommandLine.txt"}, pak,
                "../../../Other/Other.uproject".getBytes(StandardCharsets.UTF_8)), true));

        ResourceState.validateObb(obb(new String[] {"patch.pak"}, ResourcePack.pak("../../../", "TSProject/TSProject.uproject", data)),
                false, FileServer.NEVER_PAUSED);
        assertEquals("资源包缺少项目启动文件", refusal(obb(new String[] {"patch.pak"}, pak), false));
        // With the pak's last byte changed, validateObb refuses the file at its pak index check.
        pak[pak.length - 1] ^= 1;
        assertTrue(refusal(obb(new String[] {"patch.pak"}, pak), false).startsWith("PAK 索引校验失败"));
    }

    /**
     * Size and CRC must both match: a CRC with its low bit flipped, or a size one byte larger,
     * each gives false.
     */
    @Test public void versionMatchesOnlyTheExactSizeAndCrc() throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        CRC32 crc = new CRC32();
        crc.update(data);
        assertTrue(ResourceState.versionMatches(file, data.length, crc.getValue(), FileServer.NEVER_PAUSED));
        assertFalse(ResourceState.versionMatches(file, data.length, crc.getValue() ^ 1, FileServer.NEVER_PAUSED));
        assertFalse(ResourceState.versionMatches(file, data.length + 1, crc.getValue(), FileServer.NEVER_PAUSED));
    }
}

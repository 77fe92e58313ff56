/*
 * Runs SourceCatalog.inspect against a FileServer holding a 128 KiB ResourcePack, first unpinned
 * and then pinned to the main and patch sizes and CRCs the unpinned call reported. It checks the
 * refusals for a channel whose version differs, a server that ignores Range, and a ZIP without the
 * expected entries.
 */
package com.solrarex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SourceCatalogTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final FileServer server;
    private String url;

    public SourceCatalogTest() throws IOException {
        server = new FileServer();
    }

    @Before public void publish() throws IOException {
        File pack = folder.newFile();
        ResourcePack.write(pack, 128 * 1024);
        server.files.put("/hotupdate.zip", Files.readAllBytes(pack.toPath()));
        url = server.url("/hotupdate.zip");
    }

    @After public void stop() {
        server.close();
    }

    /**
     * Pinning to the values the first call returned gives the same identity, while a main size one
     * byte larger or a patch CRC with one bit flipped is refused.
     */
    @Test public void pinnedInspectRefusesOtherSizesOrCrcs() throws IOException {
        SourceCatalog.Info info = SourceCatalog.inspect(url, FileServer.NEVER_PAUSED);
        assertEquals(url, info.url);
        assertEquals(info.identity(), SourceCatalog.inspect(url, info.mainSize, info.mainCrc,
                info.patchSize, info.patchCrc, FileServer.NEVER_PAUSED).identity());
        IOException size = assertThrows(IOException.class, () -> SourceCatalog.inspect(url, info.mainSize + 1,
                info.mainCrc, info.patchSize, info.patchCrc, FileServer.NEVER_PAUSED));
        assertTrue(size.getMessage().startsWith("下载线路的资源版本不一致"));
        assertThrows(IOException.class, () -> SourceCatalog.inspect(url, info.mainSize, info.mainCrc,
                info.patchSize, info.patchCrc ^ 1, FileServer.NEVER_PAUSED));
    }

    @Test public void channelWithoutRangeOrWithoutTheResourcesIsRefused() throws IOException {
        // A server that answers every range with the whole file is refused.
        server.ignoreRange = true;
        IOException range = assertThrows(IOException.class, () -> SourceCatalog.inspect(url, FileServer.NEVER_PAUSED));
        assertTrue(range.getMessage().startsWith("资源服务器未正确支持分段读取"));
        server.ignoreRange = false;
        // Entries named obb/a and obb/b, of 128 KiB and 1 byte, are not the main and patch
        // resources inspect looks for, so the channel is refused.
        server.files.put("/hotupdate.zip", ResourcePack.zip(new String[] {"obb/a", "obb/b"}, new byte[1 << 17], new byte[1]));
        IOException missing = assertThrows(IOException.class, () -> SourceCatalog.inspect(url, FileServer.NEVER_PAUSED));
        assertTrue(missing.getMessage().endsWith("ZIP 缺少指定的主资源或补丁资源"));
    }
}

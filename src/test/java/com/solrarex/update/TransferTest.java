/*
 * Downloads 4 MiB plus 64 KiB of random bytes with Transfer.download from a single FileServer
 * channel, steering the server to refuse, stall or ignore ranges. Each test checks that the part
 * file equals the source byte for byte, and some also check which ranges were requested.
 */
package com.solrarex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferTest {
    /**
     * 4 MiB, the offset at which the tests make the server fail; data is this much plus 64 KiB,
     * 4259840 bytes in all.
     */
    private static final int CHUNK = 4 << 20;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final FileServer server;
    private final byte[] data = new byte[CHUNK + 65536];

    public TransferTest() throws IOException {
        server = new FileServer();
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(data);
        server.files.put("/res.zip", data);
    }

    @After public void stop() {
        server.close();
    }

    @Test public void resumesFromItsCheckpointAfterAFailedChannel() throws IOException {
        File part = new File(folder.getRoot(), "res.part"), checkpoint = new File(folder.getRoot(), "res.resume");
        List<String> urls = Collections.singletonList(server.url("/res.zip"));
        // Requests starting at 4194304 get 503, so the download fails after the first 4 MiB.
        server.refuseFrom = CHUNK;
        assertThrows(IOException.class, () -> Transfer.download(urls, part, checkpoint, FileServer.NEVER_PAUSED));
        server.refuseFrom = Long.MAX_VALUE;
        server.ranges.clear();
        Transfer.download(urls, part, checkpoint, FileServer.NEVER_PAUSED);
        // The second run asks only for bytes 4194304 to 4259839, so the first 4 MiB were kept
        // through the checkpoint.
        assertEquals(Collections.singletonList("bytes=" + CHUNK + "-" + (data.length - 1)), server.ranges);
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
    }

    @Test public void aStalledChunkIsRetriedWhenNoOtherChannelIsLeft() throws IOException {
        // The request from 4 MiB hangs for 16 s once; with no other channel the download has to
        // retry it and still finish.
        server.stallFrom = CHUNK;
        File part = new File(folder.getRoot(), "res.part");
        Transfer.download(Collections.singletonList(server.url("/res.zip")), part,
                new File(folder.getRoot(), "res.resume"), FileServer.NEVER_PAUSED);
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
    }

    @Test public void fallsBackToTheFullStreamWhenRangeIsIgnored() throws IOException {
        server.ignoreRange = true;
        File part = new File(folder.getRoot(), "res.part");
        Transfer.download(Collections.singletonList(server.url("/res.zip")), part,
                new File(folder.getRoot(), "res.resume"), FileServer.NEVER_PAUSED, null);
        assertArrayEquals(data, Files.readAllBytes(part.toPath()));
        // An empty entry marks a request sent without Range.
        assertTrue(server.ranges.contains(""));
    }
}

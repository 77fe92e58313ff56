/*
 * Runs DownloaderActivity, and with it DownLoader, under Robolectric against a FileServer holding
 * a 300000-byte random OBB and its MD5 text. Tests seed or read the saved OBB, then check its
 * bytes, the ranges requested, the progress dialogs and the intent that hands control back to the
 * game.
 */
package com.zalrelio.revolutiou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.solrarex.update.FileServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * 300000 / 1024 is 292.97, which the dialog shows as 292k.
     */
    private final byte[] obb = new byte[300_000];
    private FileServer server;
    private File saved;

    @Before public void serve() throws Exception {
        new Random(3).nextBytes(obb);
        server = new FileServer();
        server.files.put("/main.obb", obb);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(obb);
        // Lowercase 32-digit hex, the same form MD5Utils.getFileMD5 returns.
        server.files.put("/main.md5", String.format("%032x", new BigInteger(1, md5)).getBytes(StandardCharsets.US_ASCII));
        // Mounting external storage gives the app an OBB directory; saved is the file the
        // downloader writes there, so tests can seed it beforehand or read it afterwards.
        ShadowEnvironment.addExternalDir(folder.newFolder("storage").getPath());
        saved = new File(RuntimeEnvironment.getApplication().getObbDir(), "main.11910.com.zalrelio.revolutiou.obb");
    }

    @After public void stop() {
        server.close();
    }

    /** Opens the downloader as the game does and waits until it hands control back. */
    private Intent download(Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(DownloaderActivity.class,
                intent.putExtra("ObbUrl", server.url("/main.obb"))).setup().get();
        long end = System.currentTimeMillis() + 30_000;
        // The loop ends only once an activity was started and the latest dialog is closed; idling
        // the main looper runs what DownLoader posts to the UI thread, the sleep gives the
        // download thread time, and the test fails after 30 s.
        while (shadowOf(activity).peekNextStartedActivity() == null || ShadowDialog.getLatestDialog().isShowing()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void freshObbIsDownloadedWholeThenTheGameStarts() throws Exception {
        // The "Level" extra shows the game receives the downloader's intent extras; a fresh
        // download asks for "bytes=0-", and the size text ends at 292k/292k.
        Intent game = download(new Intent().putExtra("Level", 3));
        assertEquals("com.epicgames.ue4.GameActivity", game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("Level", 0));
        assertArrayEquals(obb, Files.readAllBytes(saved.toPath()));
        assertEquals("bytes=0-", server.ranges.get(server.ranges.size() - 1));
        ArrayList<View> shown = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown, "292k/292k", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test public void partlySavedObbIsResumed() throws Exception {
        // With 100000 bytes already saved, the downloader resumes from that offset.
        Files.write(saved.toPath(), Arrays.copyOf(obb, 100_000));
        download(new Intent());
        assertEquals("bytes=100000-", server.ranges.get(server.ranges.size() - 1));
        assertArrayEquals(obb, Files.readAllBytes(saved.toPath()));
    }

    @Test public void wholeObbIsKeptAndAFullAnswerReplacesTheSavedPart() throws Exception {
        Files.write(saved.toPath(), obb);
        download(new Intent());
        assertArrayEquals(obb, Files.readAllBytes(saved.toPath()));
        Files.write(saved.toPath(), Arrays.copyOf(obb, 100_000));
        // With ranges ignored the server answers 200 with the whole file, which has to replace the
        // 100000 saved bytes rather than be appended after them.
        server.ignoreRange = true;
        download(new Intent());
        assertArrayEquals(obb, Files.readAllBytes(saved.toPath()));
    }

    @Test public void md5MismatchDownloadsAgainAndAMatchContinues() throws Exception {
        // Zeros stand where the first 100000 bytes belong, so resuming completes a file whose MD5
        // differs; the downloader then starts over from 0, and that second pass opens a second
        // dialog.
        Files.write(saved.toPath(), new byte[100_000]);
        download(new Intent().putExtra("Md5Url", server.url("/main.md5")));
        int resumed = server.ranges.indexOf("bytes=100000-");
        assertTrue(server.ranges.toString(), resumed >= 0 && server.ranges.lastIndexOf("bytes=0-") > resumed);
        assertArrayEquals(obb, Files.readAllBytes(saved.toPath()));
        assertEquals("the new download shows its progress", 2, ShadowDialog.getShownDialogs().size());
    }

    @Test public void openChatShowsThePlayerIdInALongToast() {
        // openChat shows the given id as a long toast.
        GameInterface.openChat(RuntimeEnvironment.getApplication(), "player-42");
        assertEquals("player-42", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}

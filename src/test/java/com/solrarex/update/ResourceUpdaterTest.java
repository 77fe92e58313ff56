/*
 * Drives ResourceActivity end to end under Robolectric against a local FileServer that serves a
 * generated hotupdate.zip. The "solrarex.channels" system property holds the comma-separated
 * download URLs. AndroidHost.step starts ResourceService for each intent the activity sends and
 * advances the main looper. Each test loops through await until the screen, the started intents or
 * the activity state show the outcome it expects.
 */
package com.solrarex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdaterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes one instance per test, so every test gets its own server on its own port, closed
     * in stop.
     */
    private final FileServer server;
    private byte[] pack;
    private AndroidHost host;

    public ResourceUpdaterTest() throws Exception {
        server = new FileServer();
    }

    /**
     * ResourceService.snapshot is static, so it is reset to the checking phase here; otherwise the
     * screen would open on the previous test's last state.
     */
    @Before public void publish() throws Exception {
        File file = folder.newFile("hotupdate.zip");
        ResourcePack.write(file, 256 * 1024);
        pack = Files.readAllBytes(file.toPath());
        server.files.put("/hotupdate.zip", pack);
        System.setProperty("solrarex.channels", server.url("/hotupdate.zip"));
        ResourceService.snapshot = new ResourceService.Snapshot(ResourceService.CHECKING, 0, 0, "检查资源", "", 0);
        // Mounts the temporary "storage" folder as external storage, where the OBB and cache
        // directories then lie.
        host = new AndroidHost(folder.newFolder("storage"));
    }

    @After public void stop() {
        server.close();
    }

    /**
     * The "Server" extra lets tests check that the activity passes its intent extras on to the
     * game.
     */
    private static ActivityController<ResourceActivity> launcher() {
        return Robolectric.buildActivity(ResourceActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("Server", "s1"));
    }

    /**
     * Each pass runs host.step, which starts the requested services and idles the main looper for
     * 300 ms; after 60 s of wall time the test fails, naming the phase and detail the screen was
     * stuck on.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("screen stuck at " + ResourceService.snapshot.phase + " " + ResourceService.snapshot.detail,
                    System.currentTimeMillis() < end);
            host.step();
        }
    }

    private static String screen(Activity app) {
        return AndroidHost.screen(app.findViewById(android.R.id.content));
    }

    /**
     * Takes the first clickable view whose text or content description contains the label; get
     * fails the test when there is none.
     */
    private static void click(Activity app, String label) {
        ArrayList<View> views = new ArrayList<>();
        app.findViewById(android.R.id.content).findViewsWithText(views, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        views.stream().filter(View::isClickable).findFirst().get().performClick();
    }

    /**
     * Waits until the activity has started something, then takes that intent off the queue.
     */
    private Intent enterGame(Activity app) throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void launchDownloadsInstallsAndEntersTheGame() throws Exception {
        String url = server.url("/hotupdate.zip");
        System.setProperty("solrarex.channels", url + "," + url.replace("127.0.0.1", "localhost"));
        Activity app = launcher().setup().get();
        Intent game = enterGame(app);
        assertEquals("com.epicgames.ue4.GameActivity", game.getComponent().getClassName());
        assertEquals("s1", game.getStringExtra("Server"));
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(app.isFinishing());
        assertTrue(ResourceState.ready(app));
        assertTrue(server.served.get() >= pack.length);
        // indexOf below lastIndexOf means the request for bytes 0 to 524287 was logged at least
        // twice, matching the two channels being sampled.
        assertTrue("both channels are sampled before the download", server.ranges.indexOf("bytes=0-524287")
                < server.ranges.lastIndexOf("bytes=0-524287"));
    }

    @Test public void callerAskingForAResultGetsResultTwo() throws Exception {
        ActivityController<ResourceActivity> controller = launcher();
        // Because a calling activity is set before setup, the activity answers with a result
        // instead of starting the game.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.game", "com.game.Main"));
        Activity app = controller.setup().get();
        await(app::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        assertEquals(2, shadowOf(app).getResultIntent().getIntExtra("Result", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void pauseThenContinue() throws Exception {
        // A 10 ms pause after every 8 KiB piece keeps the download running long enough for the
        // pause button to be pressed during it.
        server.delayMillis = 10;
        Activity app = launcher().setup().get();
        await(() -> screen(app).contains("下载资源"));
        click(app, "暂停");
        await(() -> screen(app).contains("已暂停 | ") && screen(app).contains("[继续]"));
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertEquals("继续", shadowOf(notices).getAllNotifications().get(0).actions[0].title);
        server.delayMillis = 0;
        click(app, "继续");
        assertNotNull(enterGame(app));
    }

    @Test public void unreachableChannelShowsTheErrorThenRetrySucceeds() throws Exception {
        int closed;
        // The socket is closed as soon as its port is known, so nothing listens there and the
        // channel cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("solrarex.channels", "http://127.0.0.1:" + closed + "/hotupdate.zip");
        Activity app = launcher().setup().get();
        await(() -> screen(app).contains("[重试]"));
        assertTrue(screen(app), screen(app).contains("资源准备失败 | 暂时无法检查资源更新，请重试。\n127.0.0.1: "));
        // Retry then succeeds against the live server, so the new channel list is picked up when
        // retrying.
        System.setProperty("solrarex.channels", server.url("/hotupdate.zip"));
        click(app, "重试");
        assertNotNull(enterGame(app));
    }

    @Test public void installedResourcesAreVerifiedWithoutADownload() throws Exception {
        enterGame(launcher().setup().get());
        Activity second = launcher().setup().get();
        // A new process remembers no verification: the OBBs on disk are checked again.
        ResourceState.prefs(second).edit().clear().commit();
        server.served.set(0);
        assertNotNull(enterGame(second));
        // Fewer bytes than the pack means the OBBs on disk were verified without downloading the
        // pack again.
        assertTrue(server.served.get() < pack.length);
    }

    @Test public void smallWindowBackgroundAndBackKeepTheActivity() {
        Activity app = launcher().setup().get();
        // The background button and back both move the task to the back without finishing; the
        // small-window button does the same where picture-in-picture is missing.
        click(app, "后台下载");
        assertTrue(shadowOf(app).isTaskMovedToBack());

        app = launcher().setup().get();
        app.onBackPressed();
        assertTrue(shadowOf(app).isTaskMovedToBack());
        assertFalse(app.isFinishing());

        app = launcher().setup().get();
        click(app, "小窗");
        assertTrue(shadowOf(app).isTaskMovedToBack());

        app = launcher().setup().get();
        // With the picture-in-picture feature present, the small-window button enters that mode
        // instead, and the background button is hidden until the mode ends.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        click(app, "小窗");
        assertTrue(app.isInPictureInPictureMode());
        assertFalse(shadowOf(app).isTaskMovedToBack());
        app.onPictureInPictureModeChanged(true, new Configuration());
        assertFalse(screen(app).contains("后台下载"));
        app.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(screen(app).contains("后台下载"));
    }

    @Test public void storagePermissionIsAskedFirstOnApi28() {
        // Forces API 28, where storage permission must be granted before any service starts; the
        // finally block puts 35 back so later tests are not left on 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Activity app = launcher().setup().get();
            assertEquals(11910, shadowOf(app).getLastRequestedPermission().requestCode);
            assertNull(shadowOf(app.getApplication()).getNextStartedService());

            // A denial shows the explanation and a dialog and still starts no service.
            app.onRequestPermissionsResult(11910, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_DENIED});
            assertTrue(screen(app).contains("需要存储权限才能安装游戏资源"));
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertNull(shadowOf(app.getApplication()).getNextStartedService());
            Object asked = shadowOf(app).getLastRequestedPermission();
            // The button then asks for the permission again, seen as a new last request.
            click(app, "暂停");
            assertNotSame(asked, shadowOf(app).getLastRequestedPermission());

            // Only after the grant does the activity start ResourceService with the RESUME action.
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            app.onRequestPermissionsResult(11910, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(ResourceService.RESUME, shadowOf(app.getApplication()).getNextStartedService().getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}

/*
 * The start (run by stubs/start.sh): opens ResourceActivity as the launcher does, plays the Android
 * host's part through AndroidHost and prints what the screen shows each time it changes, until the
 * app opens the game's activity, or the screen offers a retry after an error.
 */
package com.solrarex.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.epicgames.ue4.GameActivity;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        AndroidHost host = new AndroidHost(Files.createTempDirectory("storage").toFile());
        Activity app = Robolectric.buildActivity(ResourceActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        String shown = "";
        Intent game = null;
        while (game == null && !shown.contains("[重试]")) {
            host.step();
            String screen = AndroidHost.screen(app.findViewById(android.R.id.content));
            if (!screen.equals(shown)) System.out.println(shown = screen);
            game = shadowOf(app).getNextStartedActivity();
        }
        if (game == null) throw new AssertionError("The resources could not be prepared");
        System.out.println("Game activity started: " + game);
        Robolectric.buildActivity(GameActivity.class, game).setup();
    }
}

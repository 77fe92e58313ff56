/*
 * Stand-in for the Android host's part under Robolectric, used by the start and the tests: it
 * gives the app external storage, starts ResourceService for each intent the app starts, runs the
 * main looper while its clock moves, and reads what the screen shows.
 */
package com.solrarex.update;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

public final class AndroidHost {
    private ServiceController<ResourceService> service;
    private int startId;

    /** Mounts external storage at root, where getObbDir and getExternalCacheDir then lie. */
    public AndroidHost(File root) {
        ShadowEnvironment.addExternalDir(root.getAbsolutePath());
    }

    /** Starts the service for each intent the app sent, then lets 300 ms pass on the main looper. */
    public void step() throws InterruptedException {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(ResourceService.class).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(20);
    }

    /** Every visible text, and each image button's description in brackets. */
    public static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof ImageButton) return "[" + view.getContentDescription() + "] ";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + " | ";
        }
        StringBuilder shown = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return shown.toString();
    }
}

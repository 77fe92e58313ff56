/*
 * Shows a full-screen progress screen for the ResourceService worker, which it drives with
 * foreground-service intents carrying a PAUSE or RESUME action. While the activity is visible, a
 * handler polls the service's static snapshot every 300 ms and redraws the phase, progress, byte
 * counts and play/pause button from it. Each RESUME records a fresh check id from nextCheck. The
 * game is entered only when a READY snapshot carries that same id and ResourceState.ready
 * agrees. On API 28 and below, storage permission must be granted before any of this starts.
 */
package com.solrarex.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class ResourceActivity extends Activity {
    /**
     * The no-argument constructor binds to the looper of the thread creating the activity, so
     * refresh and render run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself after every render until onStop or onDestroy removes it; onResume removes it
     * before posting so only one chain ever runs.
     */
    private final Runnable refresh = new Runnable() {
        public void run() {
            render();
            handler.postDelayed(this, 300L);
        }
    };
    private LinearLayout root, body, commands;
    private TextView title, phase, numbers, detail;
    private ProgressBar progress;
    private ImageButton pause;
    /**
     * Id of the most recent RESUME request, zero until one is sent; enterGame refuses while it is
     * zero or when the snapshot answers an older request.
     */
    private long requiredCheck;
    /**
     * permissionBlocked stays true while storage permission is pending or denied, freezing render
     * and turning the main button into a permission request; resumed limits auto-launch to the
     * foreground.
     */
    private boolean launching, permissionBlocked, resumed;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        buildView();
        // Only API 28 and below check WRITE_EXTERNAL_STORAGE, and newer versions start the worker
        // at once; request code 11910 is matched again in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT <= 28 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionBlocked = true;
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11910);
        } else startWorker(ResourceService.RESUME);
    }

    /**
     * Rounds to the nearest pixel, e.g. 24 dp at density 2.75 gives 66.0 + 0.5, truncated to 66.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    private void buildView() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(16), dp(24), dp(16));
        root.setBackgroundColor(Color.rgb(18, 24, 24));

        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // A first guess capped at 620 dp minus root's 24 dp side paddings; the global layout
        // listener corrects it from the real root width.
        int width = Math.min(dp(620), getResources().getDisplayMetrics().widthPixels - dp(48));
        root.addView(body, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        title = text(24, Color.WHITE); title.setText("寻回M剑灵"); title.setPadding(0, 0, 0, dp(16)); body.addView(title);
        phase = text(18, Color.WHITE); phase.setText("检查资源"); body.addView(phase);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives tenth-of-a-percent steps, matching the per-mille value render
        // computes.
        progress.setMax(1000);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dp(18)); progressParams.setMargins(0, dp(12), 0, dp(8)); body.addView(progress, progressParams);
        numbers = text(14, Color.rgb(166, 211, 195)); body.addView(numbers);
        detail = text(14, Color.rgb(255, 160, 130)); detail.setMaxLines(4); body.addView(detail);

        commands = new LinearLayout(this);
        commands.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams commandParams = new LinearLayout.LayoutParams(-1, dp(64)); commandParams.setMargins(0, dp(12), 0, 0); body.addView(commands, commandParams);
        pause = icon(android.R.drawable.ic_media_pause, "暂停");
        pause.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
            if (permissionBlocked) {
                requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11910);
                return;
            }
            // One button does three jobs: it launches when ready, sends PAUSE while the worker is
            // active, and otherwise sends RESUME, which also serves ERROR where render shows the
            // retry label.
            ResourceService.Snapshot snapshot = ResourceService.snapshot;
            if (snapshot.state == ResourceService.READY) enterGame();
            else startWorker(snapshot.state == ResourceService.RUNNING || snapshot.state == ResourceService.CHECKING
                ? ResourceService.PAUSE : ResourceService.RESUME);
        }});
        commands.addView(pause, new LinearLayout.LayoutParams(dp(48), dp(48)));

        Button window = new Button(this); window.setText("小窗"); window.setTextSize(14); window.setAllCaps(false);
        window.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_view, 0, 0, 0);
        window.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { minimize(); }});
        commands.addView(window, new LinearLayout.LayoutParams(dp(112), dp(48)));

        Button background = new Button(this); background.setText("后台下载"); background.setTextSize(14); background.setAllCaps(false);
        background.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { moveTaskToBack(true); }});
        commands.addView(background, new LinearLayout.LayoutParams(dp(128), dp(48)));
        setContentView(root);
        // Runs after every layout pass, so rotation or a picture-in-picture resize refits body;
        // the inequality check avoids a requestLayout loop, and Math.max keeps the width positive
        // when padding exceeds a tiny root.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int available = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
                int desired = Math.max(1, Math.min(dp(620), available));
                if (body.getLayoutParams().width != desired) { body.getLayoutParams().width = desired; body.requestLayout(); }
            }
        });
    }

    private TextView text(int size, int color) { TextView value = new TextView(this); value.setTextSize(size); value.setTextColor(color); return value; }
    private ImageButton icon(int resource, String label) {
        ImageButton value = new ImageButton(this); value.setImageResource(resource); value.setContentDescription(label);
        value.setTooltipText(label);
        return value;
    }
    private void startWorker(String action) {
        Intent intent = new Intent(this, ResourceService.class).setAction(action);
        if (ResourceService.RESUME.equals(action)) {
            // Only RESUME gets a new id and overwrites requiredCheck, so just the newest request
            // can trigger a launch; PAUSE carries no id.
            requiredCheck = ResourceService.nextCheck(); intent.putExtra(ResourceService.CHECK_ID, requiredCheck);
        }
        startForegroundService(intent);
    }
    private void render() {
        if (permissionBlocked) return;
        ResourceService.Snapshot snapshot = ResourceService.snapshot;
        phase.setText(snapshot.phase); detail.setText(snapshot.detail);
        // Spins only while the total is unknown and the state is neither PAUSED nor ERROR, so
        // paused or failed snapshots show a still bar.
        progress.setIndeterminate(snapshot.total <= 0 && snapshot.state != ResourceService.ERROR && snapshot.state != ResourceService.PAUSED);
        if (snapshot.total > 0) {
            // Per-mille progress clamped at 1000; e.g. done 1.5e9 of total 6e9 gives 250 and the
            // text "25.0%   1.50 / 6.00 GB".
            progress.setProgress((int) Math.min(1000, snapshot.done * 1000 / snapshot.total));
            String text = String.format(Locale.US, "%.1f%%   %.2f / %.2f GB", snapshot.done * 100.0 / snapshot.total,
                snapshot.done / 1_000_000_000.0, snapshot.total / 1_000_000_000.0);
            // Appends the rate divided by one million with two decimals, e.g. 2,500,000 shows
            // "2.50 MB/s", and only while the phase text is the download label.
            if (snapshot.rate > 0 && snapshot.phase.equals("下载资源")) text += String.format(Locale.US, "   %.2f MB/s", snapshot.rate / 1_000_000.0);
            numbers.setText(text);
        } else numbers.setText("");
        boolean running = snapshot.state == ResourceService.RUNNING || snapshot.state == ResourceService.CHECKING;
        pause.setImageResource(running ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        String description = running ? "暂停" : snapshot.state == ResourceService.ERROR ? "重试" : "继续";
        pause.setContentDescription(description);
        pause.setTooltipText(description);
        // Auto-launch needs the ready snapshot to answer this activity's own check while it is
        // resumed and not in picture-in-picture; otherwise the button launches through the same
        // checks in enterGame.
        if (snapshot.state == ResourceService.READY && snapshot.checkId == requiredCheck && resumed && !isInPictureInPictureMode()) enterGame();
    }
    private void enterGame() {
        // launching stops render and a click from both starting the game; the other checks verify
        // the snapshot again, since it may have changed since the caller read it.
        if (launching || requiredCheck == 0 || ResourceService.snapshot.checkId != requiredCheck || ResourceService.snapshot.state != ResourceService.READY
            || !ResourceState.ready(this)) return;
        launching = true;
        // A caller that started this for a result gets RESULT_OK with Result 2. Otherwise the
        // incoming intent is copied onto GameActivity in this package so the game keeps its launch
        // extras, and SINGLE_TOP reuses an instance already on top.
        if (getCallingActivity() != null) setResult(Activity.RESULT_OK, new Intent().putExtra("Result", 2));
        else {
            Intent activity = new Intent(getIntent()).setClassName(getPackageName(), "com.epicgames.ue4.GameActivity");
            activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(activity);
        }
        finish();
    }
    private void minimize() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                // Asks for a 16:9 window; if the feature is missing, the request is refused or it
                // throws, the task is sent to the background instead.
                if (enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build())) return;
            } catch (RuntimeException error) { Log.w("SolrarexUpdater", "Picture in picture unavailable", error); }
        }
        moveTaskToBack(true);
    }
    @Override public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
        super.onPictureInPictureModeChanged(active, configuration);
        // Picture-in-picture hides the buttons and detail and shrinks padding and text to fit the
        // small window; leaving it restores the buildView values.
        commands.setVisibility(active ? View.GONE : View.VISIBLE);
        root.setPadding(dp(active ? 8 : 24), dp(active ? 4 : 16), dp(active ? 8 : 24), dp(active ? 4 : 16));
        title.setTextSize(active ? 14 : 24); title.setPadding(0, 0, 0, dp(active ? 4 : 16));
        detail.setVisibility(active ? View.GONE : View.VISIBLE);
        phase.setTextSize(active ? 12 : 18); numbers.setTextSize(active ? 10 : 14);
    }
    /**
     * resumed is set before the post so the first render may already auto-launch.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; handler.removeCallbacks(refresh); handler.post(refresh); }
    @Override protected void onPause() { resumed = false; super.onPause(); }
    /**
     * Polling stops here rather than in onPause, so a paused but visible picture-in-picture window
     * keeps updating.
     */
    @Override protected void onStop() { handler.removeCallbacks(refresh); super.onStop(); }
    @Override protected void onDestroy() { handler.removeCallbacks(refresh); super.onDestroy(); }
    /**
     * Back keeps the activity alive by moving the task to the background instead of finishing.
     */
    @Override public void onBackPressed() { moveTaskToBack(true); }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 11910) return;
        // Checks the permission itself rather than the results array. A grant starts the worker
        // with a new check id; a denial leaves permissionBlocked set, so render stays frozen and
        // the button asks again.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { permissionBlocked = false; startWorker(ResourceService.RESUME); }
        else {
            detail.setText("需要存储权限才能安装游戏资源");
            new AlertDialog.Builder(this).setTitle("存储权限未开启").setMessage("请在应用设置中开启存储权限后重新打开游戏。").setPositiveButton(android.R.string.ok, null).show();
        }
    }
}

package com.zalrelio.revolutiou;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the game to fetch the main OBB. The extra "ObbUrl" names the file and the optional
 * extra "Md5Url" the text holding its MD5. DownLoader calls continueGameRunning once it is done.
 */
public class DownloaderActivity extends Activity {
    static DownloaderActivity _download;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _download = this;
        final String url = getIntent().getStringExtra("ObbUrl");
        final String md5Url = getIntent().getStringExtra("Md5Url");
        // downloadFile prepares a Looper of its own and never returns, so it gets a new thread.
        new Thread(new Runnable() {
            public void run() {
                DownLoader loader = new DownLoader(DownloaderActivity.this);
                if (md5Url != null) loader.setCheckMD5(true, md5Url);
                loader.downloadFile(url);
            }
        }, "ObbDownloader").start();
    }

    /**
     * Hands control back to the game as ResourceActivity.enterGame does: a caller waiting for a
     * result gets RESULT_OK with Result 2, otherwise the game's activity starts with this intent's
     * extras.
     */
    public void continueGameRunning() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getCallingActivity() != null) setResult(Activity.RESULT_OK, new Intent().putExtra("Result", 2));
                else startActivity(new Intent(getIntent()).setClassName(getPackageName(), "com.epicgames.ue4.GameActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });
    }
}

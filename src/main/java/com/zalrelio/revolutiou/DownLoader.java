/*
 * Downloads a fixed OBB expansion file into the app's OBB directory with OkHttp, resuming from the
 * bytes already saved and showing progress in a dialog. downloadFile first measures the saved file
 * and asks the server for the full size with a blocking request. It then sends an asynchronous
 * ranged GET whose callback writes the body and reports percentages through loading. On
 * completion, loadingFinish can compare the file's MD5 with a value fetched from checkMD5Url,
 * deleting and re-downloading on mismatch, before telling DownloaderActivity to continue the game;
 * a failure only closes the dialog. downloadFile must run on a worker thread with no Looper,
 * because it prepares one, makes blocking network calls and then loops on it.
 */
package com.zalrelio.revolutiou;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownLoader {
    private Context context;
    private OkHttpClient mClient = new OkHttpClient();
    /**
     * Created by downloadFile only while null, so repeated calls share one dialog until
     * loadingFinish clears it.
     */
    private CustomDialog progress;
    /**
     * Full path of the OBB file, set by downloadFile and read again by loadingFinish for the MD5
     * check.
     */
    private String fileName = "";
    private boolean needCheckMD5 = false;
    private String checkMD5Url = "";
    private String downloadUrl = "";

    //OBB文件名
    private String obbname = "main.11910.com.zalrelio.revolutiou.obb";

    public DownLoader(Context context){
        this.context = context;
    }

    /**
     * Takes effect only if set before a download finishes, since loadingFinish reads both values
     * at that point.
     */
    public void setCheckMD5(boolean needCheckMD5, String checkMD5Url){
        this.needCheckMD5 = needCheckMD5;
        this.checkMD5Url = checkMD5Url;
    }

    public void downloadFile(String url){
        Looper.prepare(); //解决Can't create handler inside thread must call Looper.prepare() first问题
        downloadUrl = url;
        fileName = context.getObbDir().getPath()+"/"+obbname;
        // The bytes already on disk become the range start; with no file this is 0, so a fresh
        // download asks for bytes=0-.
        long downloadLength = getDownLoadLength(fileName);
        // A blocking full GET used only to learn the total size, which serves as the progress
        // total and to detect a file that is already complete.
        final long contentLength = getContentLength(url);
        if(progress == null) {
            progress = new CustomDialog(context);//进度条，在下载的时候实时更新进度，提高用户友好度
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setTitle("更新包下载");
            progress.setMax(100);
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            progress.show();
        }

        //检测速度用
        long startTime = System.currentTimeMillis();
        Log.i("DOWNLOAD","startTime="+startTime);

        // Example: with 300 bytes saved the header is bytes=300-, so a server that honours ranges
        // sends only the rest.
        Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + downloadLength + "-")
                .url(url)
                .build();

        // The callback runs on an OkHttp dispatcher thread, not on this one.
        mClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                loadingFailure();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = context.getObbDir().getPath();
                try {
                    is = response.body().byteStream();
                    // 416 to "bytes=N-" with N the whole size means the saved file is complete.
                    if (response.code() == 416 && downloadLength == contentLength) {
                        loadingFinish(fileName);
                        return;
                    }
                    // Any other non-2xx code throws into the catch below, which closes the dialog
                    // through loadingFailure.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    File file = new File(savePath, obbname);
                    // A 206 answer holds the missing tail and is appended to the bytes already
                    // saved; a 200 answer holds the whole file and replaces them.
                    boolean resumed = response.code() == 206;
                    fos = new FileOutputStream(file, resumed);
                    // Progress counts the whole file, so a resumed run starts from the saved
                    // length: 300 saved plus 200 read gives a sum of 500.
                    long sum = resumed ? downloadLength : 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;

                        // Integer division in kibibytes: 512000 of 1024000 bytes shows 500k/1000k.
                        progress.setSizeInfo(sum/1024+"k/"+contentLength/1024+"k");
                        //获取下载百分比
                        int percent = (int)((sum*1.0f/contentLength)*100);
                        // The percentage truncates toward zero: 512000 of 1024000 gives 50, and
                        // 1023999 of 1024000 gives 99.
                        loading(percent); //通知目前的下载百分比

                    }

                    // 下载完成
                    fos.flush();

                    // Reached only after the stream ends without an error.
                    loadingFinish(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("downloadError", String.valueOf(e.getMessage()));
                    loadingFailure();
                } finally {
                    // The two streams are closed separately, so a failure closing one still lets
                    // the other close; close errors are ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
        // Keeps this thread in its message loop after the request is queued, so downloadFile does
        // not return while the loop runs.
        Looper.loop();

    }

    /**
     * 获取下载长度
     */
    public long getDownLoadLength(String downloadFile) {
        // A missing file counts as zero bytes, which makes the next request start at the
        // beginning.
        File file = new File(downloadFile);
        if(!file.exists()) return 0;
        return file.length();
    }

    // 创建HttpClient对象，并打开GET连接
    public long getContentLength(String downloadUrl) {
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        try {
            // Synchronous call: the whole GET is issued, but only its declared length is read
            // before the response is closed.
            Response httpResponse = mClient.newCall(request).execute();

            // 执行成功
            if (httpResponse != null && httpResponse.isSuccessful()) {
                // 从返回的数据中获取文件的大小
                long fileLength = httpResponse.body().contentLength();
                httpResponse.close();

                //出现这种情况直接返回错误
                if(fileLength == 0){
                    // A zero length is reported with the same error value as a failed request.
                    fileLength = DownLoadInfo.TOTAL_ERROR;
                }

                return fileLength;
            }
            if (httpResponse != null) httpResponse.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached on a non-2xx status or an IOException.
        return DownLoadInfo.TOTAL_ERROR;
    }

    public void loading(int progress) {
        this.progress.setProgress(progress);
    }

    public void loadingFinish(String path) {
        progress.dismiss();
        // The check reads the file at fileName; both callers pass that same location as path.
        if(needCheckMD5){
            File file = new File(fileName);
            String md5 = MD5Utils.getFileMD5(file);
            Log.e("md5",md5);
            Request request = new Request.Builder()
                    .url(checkMD5Url)
                    .get()
                    .build();
           try {
                Response resp = mClient.newCall(request).execute();
                String s_md5 = resp.body().string();
                // The server's reply must equal the local hash exactly, with no trimming or case
                // folding, or the file is treated as bad.
                if(!s_md5.equals(md5)){
                    file.delete();//删除文件，重新下载
                    // downloadFile loops on the thread it runs on, so it gets a new thread and a
                    // new dialog, as the first download did.
                    progress = null;
                    new Thread(new Runnable() {
                        public void run() {
                            downloadFile(downloadUrl);
                        }
                    }).start();
                    return;
                }
            }catch (IOException ex){
                ex.printStackTrace();
                file.delete();//无法校验MD5，删除文件，不继续运行
                return;
            }
        }
        // Reached when no check was asked for or the hashes matched.
        DownloaderActivity._download.continueGameRunning();
    }

    public void loadingFailure() {
        // Only closes the dialog; the partial file stays on disk, so a later call resumes from it.
        progress.dismiss();
    }
}

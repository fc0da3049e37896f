/*
 * Runs offline-video downloads on a background HandlerThread. Each start command posts a message,
 * and its handler picks the first database row in state "1", "4" or "5" and passes it to
 * downloadVideo. downloadVideo streams the URL with an HTTP Range request, encrypts the bytes with
 * AES/CTR under a key from CommonUtil, and writes them as a numbered .aes part file in the row's
 * local directory. Progress goes to the row's PROGRESS column, to the static DownloadReceiver as
 * code 501 and to an "OfflineVideoUpdateReciver" broadcast. Completion sends code 502 and sets
 * state 2, failure sends code 4 and sets state 4, and each success moves straight on to the next
 * eligible row.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.util.Log;

import com.baadl.testdekkhosdk.CommonUtil;
import com.baadl.testdekkhosdk.OfflineVideosData;

import database.OfflineVideosHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

import receiver.DownloadReceiver;

public class DownloadVideosIntentService extends Service {

    /**
     * Looper of the worker thread created in onCreate; quitting it in onDestroy drops any messages
     * still queued.
     */
    private static Looper mServiceLooper;
    private static ServiceHandler mServiceHandler;
    /**
     * Replaced on every start command, so downloadVideo reports through whichever receiver was
     * created last.
     */
    private static ResultReceiver mDownloadReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
        // Network and file I/O run on this background thread so that they stay off the main
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A fresh receiver for each start, which posts its callbacks through a Handler on the
        // calling thread's looper.
        mDownloadReceiver = new DownloadReceiver(new Handler(), getApplicationContext());
        if (mDownloadReceiver != null) {
            // The startId travels in arg1 so that the handler can call stopSelf(startId) once this
            // start's work is done.
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            mServiceHandler.sendMessage(msg);
        }

        // START_STICKY asks the system to recreate the service if it is killed, and that restart
        // posts another scan of the table.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceLooper.quit();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }


        /**
         * Scans the rows in the order the handler returns them and downloads only the first row in
         * state "1", "4" or "5". Later rows are reached through the chaining at the end of
         * downloadVideo, and the call is synchronous, so this thread stays busy for the whole
         * chain.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                OfflineVideosHandler mOfflineVideosHandler = new OfflineVideosHandler(DownloadVideosIntentService.this);
                mOfflineVideosHandler.open();
                ArrayList<OfflineVideosData> mOfflineVideosDatas = mOfflineVideosHandler.getAllOfflineVideos();
                if (mOfflineVideosDatas != null && mOfflineVideosDatas.size() > 0) {
                    for (OfflineVideosData data : mOfflineVideosDatas) {
                        if (String.valueOf(1).equals(data.getDownloadedState())) {

                            downloadVideo(data);

                            break;
                        } else if (String.valueOf(4).equals(data.getDownloadedState())) {

                            downloadVideo(data);

                            break;

                        } else if (String.valueOf(5).equals(data.getDownloadedState())) {

                            downloadVideo(data);

                            break;

                        }
                    }
                }
                mOfflineVideosHandler.close();


                // stopSelf(startId) stops the service only if no newer start has arrived. The
                // catch block makes the same call so that a failed scan still ends this start.
                stopSelf(msg.arg1);
            } catch (Exception e) {

                Log.e("Exception", Log.getStackTraceString(e));
                stopSelf(msg.arg1);
            }
        }


    }


    /**
     * Does nothing when no encryption key is available. Otherwise it marks the row state "1"
     * before any network access, so an interrupted download leaves the row eligible for the next
     * scan.
     */
    public void downloadVideo(OfflineVideosData data) {
        SecretKey secretKey = CommonUtil.getSecretKeyForEncryption(getApplicationContext());
        if (null != secretKey) {
            try {

                OfflineVideosHandler mOfflineVideosHandler = new OfflineVideosHandler(DownloadVideosIntentService.this);
                mOfflineVideosHandler.open();
                mOfflineVideosHandler.updateRow(data.getId(), String.valueOf(1), "DOWNLOADED_STATE");


                // Resume: count bytes already stored in earlier parts and write into the next part file
                File entirePath = new File(data.getLocalPath());
                String path = "1.aes";
                long downloadedSize = 0;
                // Example: a directory holding 1.aes (300 bytes) and 2.aes (200 bytes) gives
                // downloadedSize 500 and a new part named 3.aes. A missing or empty directory
                // keeps size 0 and the name 1.aes.
                if (entirePath.exists()) {
                    File[] fileList = entirePath.listFiles();
                    if (fileList.length > 0) {
                        for (int i = 0; i < fileList.length; i++) {
                            downloadedSize = downloadedSize + fileList[i].length();

                        }
                        path = (fileList.length + 1) + ".aes";
                    }
                }


                File videoFile = new File(entirePath + File.separator + path);


                // Creates the directory first, because createNewFile throws when the parent
                // directory does not exist.
                if (!videoFile.exists()) {

                    if (!entirePath.exists()) {
                        entirePath.mkdirs();
                    }
                    videoFile.createNewFile();
                }


                Log.d("Downloaded path", String.valueOf(videoFile.toURI()));

                //=============== Enable full network access =======================
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                //=============================================================

                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                // A new cipher is initialised on each call, so every part file is encrypted on its
                // own, starting from its own first byte.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
                URL url = new URL(data.getVideoUrl());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Asks the server to skip the bytes already stored in earlier parts; on a first
                // download "bytes=0-" requests the whole resource.
                connection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                connection.setDoInput(true);
                connection.setDoOutput(false);
                // On a resume, any answer other than 206 Partial Content is treated as a failure,
                // because a full body would repeat the stored bytes. The throw lands in the catch
                // block, which sets state 4.
                if (downloadedSize > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("Range not served: " + connection.getResponseCode());
                }

                // Length of this response only, so on a resume it counts just the remaining bytes;
                // it is -1 when the server does not send a length.
                int fileLength = connection.getContentLength();

                InputStream input = new BufferedInputStream(connection.getInputStream());

                OutputStream output;
                // Append mode is used only when earlier parts exist.
                if (downloadedSize == 0) {
                    output = new FileOutputStream(videoFile.getAbsolutePath());
                } else {
                    output = new FileOutputStream(videoFile.getAbsolutePath(), true);
                }


                byte buffer[] = new byte[1024];
                long total = 0;
                int count = 0;
                CipherOutputStream cos = new CipherOutputStream(output, cipher);
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    cos.write(buffer, 0, count);
                    int remainingPercent = 100 - data.getProgress();
                    // Scales this session's bytes into the share of progress not yet recorded.
                    // With stored progress 40, fileLength 1000 and total 500: 40 + 500*60/1000 =
                    // 70. With an unknown length, the stored progress is reported unchanged.
                    int progress = fileLength > 0 ? data.getProgress() + (int) (total * remainingPercent / fileLength) : data.getProgress();

                    // Reporting runs after every read of up to 1024 bytes, and any failure here is
                    // swallowed so the copy keeps going.
                    try {


                        Bundle resultData = new Bundle();
                        resultData.putInt("progress", (progress));
                        resultData.putString("id", String.valueOf(data.getId()));
                        resultData.putString("title", new JSONObject(data.getVideoDetails()).optString("title"));
                        // Code 501 carries the progress, id and title to the current receiver.
                        mDownloadReceiver.send(501, resultData);

                        mOfflineVideosHandler.updateRow(data.getId(), String.valueOf(progress), "PROGRESS");

                        Intent intent = new Intent("OfflineVideoUpdateReciver");
                        intent.putExtra("id", (data.getId()));
                        intent.putExtra("progress", (progress));
                        intent.putExtra("state", 1);

                        sendBroadcast(intent);
                    } catch (Exception e) {
                    }
                }
                // Closing the CipherOutputStream finishes the cipher output before the row is set
                // to state 2 with progress 100.
                cos.flush();
                cos.close();
                mOfflineVideosHandler.updateRow(data.getId(), String.valueOf(2), "DOWNLOADED_STATE");
                mOfflineVideosHandler.updateRow(data.getId(), String.valueOf(100), "PROGRESS");

                output.flush();
                output.close();


                input.close();

                Bundle resultData = new Bundle();
                resultData.putString("id", String.valueOf(data.getId()));
                resultData.putString("title", new JSONObject(data.getVideoDetails()).optString("title"));
                mDownloadReceiver.send(502, resultData);
                Intent intent = new Intent("OfflineVideoUpdateReciver");
                intent.putExtra("id", (data.getId()));
                // This value covers this response only: 500 of 500 bytes gives 100, and an unknown
                // length also reports 100.
                intent.putExtra("progress", fileLength > 0 ? (int) (total * 100 / fileLength) : 100);
                intent.putExtra("state", 2);

                sendBroadcast(intent);
                // Rereads the table after this download so that the next eligible row starts at
                // once; each later download runs as a nested call on the same thread.
                ArrayList<OfflineVideosData> mOfflineVideosDatas = mOfflineVideosHandler.getAllOfflineVideos();
                mOfflineVideosHandler.close();
                if (mOfflineVideosDatas != null && mOfflineVideosDatas.size() > 0) {
                    for (OfflineVideosData data2 : mOfflineVideosDatas) {
                        if (String.valueOf(1).equals(data2.getDownloadedState())) {

                            downloadVideo(data2);

                            break;
                        } else if (String.valueOf(4).equals(data2.getDownloadedState())) {

                            downloadVideo(data2);

                            break;

                        } else if (String.valueOf(5).equals(data2.getDownloadedState())) {

                            downloadVideo(data2);

                            break;

                        }
                    }

                }
            } catch (Exception e) {

                // Any exception after the key check, including the range check, ends here. It
                // sends code 4 with the stack trace, id and title, sets the row to state 4 through
                // a new database handler, and broadcasts state 4.
                try {
                    Log.e("Download Exception", Log.getStackTraceString(e), e);
                    Bundle resultData = new Bundle();
                    resultData.putString("error", Log.getStackTraceString(e));
                    resultData.putString("id", String.valueOf(data.getId()));
                    resultData.putString("title", new JSONObject(data.getVideoDetails()).optString("title"));
                    mDownloadReceiver.send(4, resultData);

                    OfflineVideosHandler mOfflineVideosHandler = new OfflineVideosHandler(DownloadVideosIntentService.this);
                    mOfflineVideosHandler.open();
                    mOfflineVideosHandler.updateRow(data.getId(), String.valueOf(4), "DOWNLOADED_STATE");
                    mOfflineVideosHandler.close();
                    Intent intent = new Intent("OfflineVideoUpdateReciver");
                    intent.putExtra("id", (data.getId()));
                    intent.putExtra("state", 4);

                    sendBroadcast(intent);
                } catch (Exception e1) {
                    // Logs the original download exception, not the one thrown while reporting it.
                    Log.e("Exception", Log.getStackTraceString(e));
                }

            }
        }

    }
}

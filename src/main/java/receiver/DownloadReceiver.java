/*
 * Turns each result sent through this ResultReceiver into a status-bar notification, using the
 * video id as the notification id so that each update replaces the earlier one for the same video.
 */
package receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

// Shows one notification a video for what DownloadVideosIntentService sends: 501 progress, 502 done, 4 failed
public class DownloadReceiver extends ResultReceiver {

    private static final String CHANNEL_ID = "offline_videos";

    private final Context mContext;

    public DownloadReceiver(Handler handler, Context context) {
        super(handler);
        mContext = context;
        // On Android 8 and later a notification must name an existing channel, so the channel is
        // created here before any result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Offline videos", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // The bundle must hold a "title" string and an "id" string for every handled code.
        builder.setContentTitle(resultData.getString("title"));
        if (resultCode == 501) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(100, resultData.getInt("progress"), false);
        } else if (resultCode == 502) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText("Download complete");
        } else if (resultCode == 4) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText("Download failed");
        } else {
            // Any other code posts nothing.
            return;
        }
        // The id is sent as a string and parsed here; a non-numeric id throws
        // NumberFormatException.
        notificationManager.notify(Integer.parseInt(resultData.getString("id")), builder.build());
    }
}

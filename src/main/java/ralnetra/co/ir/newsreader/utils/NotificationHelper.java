/*
 * Shows one ongoing low-priority notification with a progress bar, fills it with download figures,
 * and removes it. createNotification must run first, because it sets the id and builder that
 * progressUpdate and completed reuse.
 */
package ralnetra.co.ir.newsreader.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification that shows a download's progress; it goes away when the download ends.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "downloads";
    private final Context context;
    private final NotificationManager manager;
    private Notification.Builder builder;
    private int id;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createNotification(int id, String title) {
        this.id = id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel; creating it again with the same id does not add
            // a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(true)
                .setProgress(100, 0, true);
        manager.notify(id, builder.build());
    }

    /**
     * percent must be an integer string, or parseInt throws. For example, speed "30", timeLeft
     * "12", percent "42" and size "1 MB" show 42% - 1 MB - 30 KB/s - 12 s.
     */
    public void progressUpdate(String speed, String timeLeft, String percent, String size) {
        builder.setProgress(100, Integer.parseInt(percent), false)
                .setContentText(percent + "% - " + size + " - " + speed + " KB/s - " + timeLeft + " s");
        manager.notify(id, builder.build());
    }

    /**
     * Only the id from the latest createNotification is cancelled.
     */
    public void completed() {
        manager.cancel(id);
    }
}

/*
 * Runs one DownloadBase on an AsyncTask background thread and reflects its state in a
 * notification. onPreExecute creates the notification, and doInBackground hands the same
 * NotificationHelper to Download for progress. onPostExecute closes the notification, resets a
 * TextView's color, and then either shows an error dialog or starts the Intent returned by
 * Execute. cancel marks the download and cancels the task, so the loop inside Download stops at
 * its next chunk.
 */
package ralnetra.co.ir.newsreader.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ralnetra.co.ir.newsreader.R;

public class DownloadTask extends AsyncTask<DownloadBase, String, String>
{
    DownloadBase download;
    Context context;
    private NotificationHelper mNotificationHelper;
    String downloadTitle;
    /**
     * Notification id passed to createNotification.
     */
    int id;

    public DownloadTask(Context context, int id, String text, int newsid)
    {
        this.context = context;
        mNotificationHelper = new NotificationHelper(context);
        downloadTitle = text;
        this.id = id;
    }

    /**
     * view must be a TextView and must be set before the task finishes, because onPostExecute
     * casts it and sets its color; blackcolor selects black or white.
     */
    public boolean blackcolor;
    public View view;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    int newsid;

    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so the notification exists before any
        // progress is sent to it.
        mNotificationHelper.createNotification(id, downloadTitle);
    }

    /**
     * Only the first argument is downloaded. A thrown exception, or a failed download that was not
     * cancelled, becomes "Error".
     */
    @Override
    protected String doInBackground(DownloadBase... download)
    {
        String result = null;
        this.download = download[0];
        try
        {
            if(!this.download.Download(mNotificationHelper) && !this.download.iscancel)
                return "Error";
        }
        catch(Exception e)
        {
            Log.w("Download : ", e.getMessage() == null ? "Error!" : e.getMessage());
            return "Error";
        }
        if(this.download.iscancel)
        {

        }
        return result;
    }

    @Override
    protected void onProgressUpdate(String... progress)
    {
        // Only logs; DownloadBase sends its progress directly to the NotificationHelper.
        Log.d("ANDRO_ASYNC", progress[0]);
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread with the result of doInBackground: null on success or cancel, and
        // Error on failure.
        mNotificationHelper.completed();
        if(download.iscancel)
        {
            // The Handler binds to the current thread's looper, so the color change runs later on
            // the UI thread.
            Handler handler = new Handler();
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if(blackcolor)
                    {
                        ((TextView) view).setTextColor(Color.BLACK);
                    }
                    else
                    {
                        ((TextView) view).setTextColor(Color.WHITE);
                    }
                }
            });
        }
        else
        {
            Handler handler = new Handler();
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if(blackcolor)
                    {
                        ((TextView) view).setTextColor(Color.BLACK);
                    }
                    else
                    {
                        ((TextView) view).setTextColor(Color.WHITE);
                    }
                }
            });
            // The null check comes first, since a successful or cancelled run returns null.
            if(result != null && result.equals("Error"))
            {
                AlertDialog dialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.info_alert).setMessage(R.string.cannotdownload).setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }).show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {

                    }
                });
            }
            else
            {
                // A null Intent, such as the one from the base Execute or for a missing file,
                // opens nothing.
                Intent viewIntent = download.Execute();
                if(viewIntent != null)
                {
                    context.startActivity(viewIntent);
                }
            }
        }
    }

    public void cancel()
    {
        mNotificationHelper.completed();
        // Before doInBackground runs the task holds no download yet; its caller flags its own.
        if(download != null)
            download.iscancel = true;
        // iscancel is set before cancel(true) so that the download loop sees it and deletes the
        // file being written; true also interrupts the worker thread if it is running.
        cancel(true);
    }
}

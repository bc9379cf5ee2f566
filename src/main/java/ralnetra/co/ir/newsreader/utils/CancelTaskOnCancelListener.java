package ralnetra.co.ir.newsreader.utils;

import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * Cancels the given task when the dialog it is attached to is cancelled.
 */
public class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {
    private final AsyncTask<?, ?, ?> task;

    public CancelTaskOnCancelListener(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (task != null)
            task.cancel(true);
    }
}

package ralnetra.co.ir.newsreader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import ralnetra.co.ir.newsreader.models.mimetype;

public class DownloadMovie extends DownloadBase
{
    public DownloadMovie(Context ctx, String url, int newsid, mimetype type, String filename)
    {
        super(ctx, url, newsid, type, filename);
    }

    @Override
    public boolean Download(NotificationHelper notificationHelper)
    {
        return super.Download(notificationHelper);
    }

    @Override
    public Intent Execute()
    {
        Intent intent = null;
        File file = new File(location);
        if(!file.exists())
        {
            return null;
        }
        intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        file = new File(location);
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        return intent;
    }
}

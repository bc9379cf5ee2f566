/*
 * Image download whose Execute treats location as a directory and opens the first file there whose
 * name ends in jpg. Downloading itself is the inherited method.
 */
package ralnetra.co.ir.newsreader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import ralnetra.co.ir.newsreader.models.mimetype;

public class DownloadGallery extends DownloadBase
{
    public DownloadGallery(Context ctx, String url, int newsid, mimetype type, String filename)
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
        try
        {
            File root = new File(location);
            String loadFile = null;
            // listFiles returns null when location is not a directory; the resulting
            // NullPointerException is caught below and null is returned. The listing order is not
            // defined, so any matching file may be chosen.
            for(File file : root.listFiles())
            {
                // The match is case-sensitive, so names ending in JPG do not match.
                if(file.getName().endsWith("jpg"))
                {
                    loadFile = file.getPath();
                    break;
                }
            }
            if(loadFile != null)
            {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(loadFile)), "image/*");
                return intent;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}

/*
 * Downloads media over HTTP into external storage under seraj/<newsid>/, resuming from a .part
 * file and reporting progress to a NotificationHelper. The constructor and MultipleDownload derive
 * location from type, newsid and filename. Download reads url and location, stores the helper in a
 * field that publishProgress uses, and polls the public iscancel flag between chunks so that
 * another thread can stop it. Subclasses reuse Download and override Execute to turn the finished
 * file into a viewing Intent.
 */
package ralnetra.co.ir.newsreader.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import ralnetra.co.ir.newsreader.models.mimetype;

public class DownloadBase
{
    /**
     * Formats a byte count in binary units, with up to two decimals, followed by a unit suffix.
     */
    static class ConvertVolume
    {
        private final static double KB = 1024.0;
        private final static double MB = KB * KB;
        private final static double GB = KB * KB * KB;
        private final static double BASE = 1024.0;

        private final static DecimalFormat df = new DecimalFormat("#.##");

        /**
         * Picks the largest unit the value reaches: 1536 gives 1.5 with the kilobyte suffix, 1024
         * gives 1, 500 stays in whole bytes, and 0 gives an empty string.
         */
        public static String formatSize(double b)
        {
            double length = b;
            if(length == 0)
                return "";
            return length >= GB ? df.format(length / GB) + " گیگا بایت"
                : length >= MB ? df.format(length / MB) + " مگا بایت"
                    : length >= KB ? df.format(length / KB) + " کیلو بایت"
                        : (int) length + " بایت";
        }
    }

    public DownloadBase(Context ctx, String url, int newsid, mimetype type, String filename)
    {
        // These fields must be set before generateLocation runs at the end, since it reads type,
        // newsid and filename.
        this.url = url;
        this.ctx = ctx;
        ftpFlag = false;
        this.newsid = newsid;
        this.filename = filename;
        this.type = type;
        // MultipleDownload sets filename and location again for each of its URLs.
        this.location = generateLocation();
    }

    /**
     * Builds <external storage>/seraj/<newsid>/<prefix>-news-<newsid>-<filename>. For newsid 12,
     * image and a.jpg, that is .../seraj/12/images-news-12-a.jpg. Any exception leaves the result
     * null.
     */
    private String generateLocation()
    {
        String result = null;
        try
        {
            String targetFileName = null;
            if(type == mimetype.video)
            {
                targetFileName = "videoes-news-" + this.newsid + "-" + this.filename;
            }
            else if(type == mimetype.image)
            {
                targetFileName = "images-news-" + this.newsid + "-" + this.filename;
            }
            else if(type == mimetype.audio)
            {
                targetFileName = "audio-news-" + this.newsid + "-" + this.filename;
            }
            String path = Environment.getExternalStorageDirectory() + "/seraj/" + Integer.toString(newsid) + "/";
            result = path + targetFileName;
        }
        catch(Exception e)
        {
        }
        return result;
    }

    /**
     * Downloads each URL in turn, each under its own file name, with the same notification; the
     * results are ignored.
     */
    public void MultipleDownload(NotificationHelper notificationHelper, String[] urls)
    {
        for(String item : urls)
        {
            this.url = item;
            // Takes the text after the last slash; a URL with no slash keeps the whole string,
            // because lastIndexOf returns -1.
            this.filename = item.substring(item.lastIndexOf('/') + 1);
            // Must come after the filename change, because generateLocation reads filename.
            this.location = generateLocation();
            Download(notificationHelper);
        }
    }

    /**
     * Expects speed, remaining time, percentage and formatted total size, in that order;
     * notificationHelper is set only once Download has started.
     */
    private void publishProgress(String... progress)
    {
        notificationHelper.progressUpdate(progress[0], progress[1], progress[2], progress[3]);
    }

    public boolean Download(NotificationHelper notificationHelper)
    {
        // Kept in a field so that publishProgress can reach it from inside the read loop.
        this.notificationHelper = notificationHelper;
        FileOutputStream fos = null;
        BufferedOutputStream bout = null;
        String path = location;
        try
        {
            final String DOWNLOAD_EXT = ".part";
            final int DOWNLOAD_BUFFER_SIZE = 1024;
            int downloaded = 0;
            boolean skipDownload = false;
            int x;

            // Creates seraj/<newsid>/ first, because FileOutputStream cannot create missing
            // directories.
            new File(new File(path).getParent()).mkdirs();

            File file = new File(path);
            // This second mkdirs normally returns false because the directory already exists; its
            // result is only logged.
            Log.e("Dir maked!", Boolean.toString(new File(file.getParent()).mkdirs()));

            URL remoteUrl = new URL(url);
            // A separate connection used only for the size; getContentLength returns -1 when the
            // server sends no length.
            int fileLength = remoteUrl.openConnection().getContentLength();
            // A length of 0 skips both checks and starts a fresh download into the final name.
            if(fileLength != 0)
            {
                // A finished file of exactly the reported size is not fetched again, e.g. a
                // 5000-byte file when the server reports 5000.
                if(file.exists() && fileLength == (int) file.length())
                {
                    skipDownload = true;
                }
                else
                {
                    // Continue from a partially downloaded file if one exists
                    file = new File(path + DOWNLOAD_EXT);
                    if(file.exists())
                    {
                        // The bytes already on disk become the Range start: 3000 saved bytes
                        // request bytes=3000- and the stream appends.
                        downloaded = (int) file.length();
                        Log.d("quran_srv", "Resuming from " + downloaded);
                        // A complete .part file only needs its final name.
                        if(downloaded == fileLength)
                        {
                            skipDownload = true;
                            file.renameTo(new File(path));
                        }
                    }
                }
            }

            if(!skipDownload)
            {
                Log.d("quran_srv", "File to download: " + file.getName() + " - total length: " + fileLength);

                // The size connection is already open, and request headers must be set before
                // connecting, so a new connection carries the Range header for the bytes not yet
                // saved.
                final HttpURLConnection connection = (HttpURLConnection) remoteUrl.openConnection();
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                connection.setDoInput(true);
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), DOWNLOAD_BUFFER_SIZE);
                // Truncates on a fresh start and appends when resuming, so the saved prefix is
                // kept.
                if(downloaded == 0)
                    fos = new FileOutputStream(file.getAbsolutePath());
                else
                    fos = new FileOutputStream(file.getAbsolutePath(), true);
                bout = new BufferedOutputStream(fos, DOWNLOAD_BUFFER_SIZE);
                byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
                int total = 0;
                long downloadStartTime = System.currentTimeMillis();
                while((x = in.read(data, 0, DOWNLOAD_BUFFER_SIZE)) >= 0)
                {
                    long elapsedTime = System.currentTimeMillis() - downloadStartTime;
                    // Checked once per chunk, before that chunk is written, so cancelling discards
                    // it and deletes the file being written, which is the .part file when one is
                    // in use.
                    if(iscancel)
                    {
                        bout.flush();
                        bout.close();
                        fos.close();
                        Log.d("File deleted!", Boolean.toString(file.delete()));
                        return false;
                    }
                    total += x;
                    if(elapsedTime != 0)
                    {
                        // total / elapsedTime is whole bytes per millisecond, and the factor
                        // 1000/1024 turns it into KB per second: 51200 bytes in 100 ms gives 512 ×
                        // 0.9765625 = 500.
                        float _speed = (total / elapsedTime) * (1000f / 1024f);
                        double speed = Math.floor(_speed);
                        String downloadspeed = Double.toString(_speed);
                        // A speed of zero falls back to 1 to avoid dividing by zero.
                        double remindertime = (speed != 0) ? (fileLength - total) / speed : 1;
                        // A fileLength of 0 makes this throw ArithmeticException, which the
                        // handler below catches. Counted in long, so files over 21 MB do not overflow.
                        int percentage = (int) ((total * 100L) / fileLength);
                        // Publishing is skipped when the length was unknown (-1).
                        if(fileLength >= 0)
                            publishProgress(downloadspeed, Double.toString(Math.floor(remindertime / 1000)), Integer.toString(percentage), ConvertVolume.formatSize(fileLength));
                    }
                    bout.write(data, 0, x);

                    downloaded += x;
                }
                // Finished!
                file.renameTo(new File(path));
                location = path;
                bout.flush();
                bout.close();
                fos.close();
                return true;
            }
        }
        catch(ArithmeticException e)
        {
            // Only the division by a zero fileLength inside the loop throws this, so both streams
            // are already open here.
            Log.e("Error", e.getMessage());
            try
            {
                bout.flush();
                bout.close();
                fos.close();
                // Deletes the file under the final name, which is the file written when fileLength
                // was 0.
                Log.d("File deleted!", Boolean.toString(new File(path).delete()));
                return false;
            }
            catch(IOException e1)
            {
                e1.printStackTrace();
                e.printStackTrace();
                return false;
            }
        }
        catch(IOException e)
        {
            Log.e("Error", e.getMessage());
            try
            {
                // The streams are still null when the connection itself failed.
                if(bout != null)
                {
                    bout.flush();
                    bout.close();
                    fos.close();
                }
                // Removes any file under the final name; a .part file is left in place for a later
                // resume.
                Log.d("File deleted!", Boolean.toString(new File(path).delete()));
                return false;
            }
            catch(IOException e1)
            {
                Log.e("Error", e1.getMessage());
                e1.printStackTrace();
                e.printStackTrace();
                return false;
            }
        }
        // Reached when the download was skipped.
        return true;
    }

    /**
     * The base version yields no Intent; DownloadGallery and DownloadMovie override it.
     */
    public Intent Execute()
    {
        File file = new File(location);
        if(!file.exists())
        {
            return null;
        }
        return null;
    }

    /**
     * Set from another thread to stop Download at its next chunk.
     */
    public boolean iscancel = false;
    public boolean ftpFlag = false;
    public boolean download_success = false;
    String url;
    Context ctx;
    /**
     * Last path component used in the file name; MultipleDownload replaces it for each URL.
     */
    String filename;
    private NotificationHelper notificationHelper;
    mimetype type;
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
    /**
     * Target path from generateLocation; the Execute overrides open it.
     */
    String location;
    int newsid;
}

/*
 * Builds form-encoded or multipart POST requests to the server, sends them and reads the whole
 * reply as a string. It also checks connectivity and downloads images to external storage. The
 * request methods go through open, which sets POST and the content type; they then write the body
 * and pass the connection to readBody. copy moves the bytes for uploads, replies and downloads.
 * The class keeps no state between calls, and an IOException is logged and turned into the failure
 * value instead of being thrown.
 */
package ralnetra.co.ir.newsreader.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ralnetra.co.ir.newsreader.R;
import ralnetra.co.ir.newsreader.models.Media;
import ralnetra.co.ir.newsreader.models.mimetype;

/**
 * HTTP calls to the news server. Each request method returns the reply body, or null when the
 * request fails. Text goes out and comes back as UTF-8; a null value is sent as "".
 */
public class HttpUtil {
    private static final String UTF8 = "UTF-8";

    /**
     * Copies params into a new list so the caller's list is not changed, then appends the device
     * code last as "code". If params already holds a "code" pair, both pairs are sent.
     */
    public static String retrieveStream(String url, String code14, List<NameValuePair> params) {
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        if (params != null)
            form.addAll(params);
        form.add(new BasicNameValuePair("code", code14));
        return postData(url, form);
    }

    /**
     * Each pair becomes name=value with both halves URL-encoded, and pairs are joined by '&'. For
     * example ("q","a b") and ("t","x&y") give q=a+b&t=x%26y.
     */
    public static String postData(String url, List<NameValuePair> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                if (body.length() != 0)
                    body.append('&');
                body.append(URLEncoder.encode(pair.getName(), UTF8)).append('=')
                        .append(URLEncoder.encode(value(pair), UTF8));
            }
            HttpURLConnection connection = open(url, "application/x-www-form-urlencoded; charset=UTF-8");
            connection.getOutputStream().write(body.toString().getBytes(UTF8));
            // The reply is read only after the whole body is written. An error status of 400 or
            // above makes getInputStream throw, which ends in the null return.
            return readBody(connection);
        } catch (IOException ex) {
            logger.log(HttpUtil.class, ex.getMessage());
            return null;
        }
    }

    /**
     * Sends params exactly as given; unlike retrieveStream it adds no "code" pair.
     */
    public static String register(String url, List<NameValuePair> params) {
        return postData(url, params);
    }

    /**
     * Posts the five fields in this order, with the device code last.
     */
    public static String login(String url, String username, String password, String imei, String simid, String code14) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("imei", imei));
        params.add(new BasicNameValuePair("simid", simid));
        params.add(new BasicNameValuePair("code", code14));
        return postData(url, params);
    }

    /**
     * Each param becomes a text part and each readable file a file part, named "thumb" for the
     * thumbnail (id R.id.thumb) and by its type otherwise.
     */
    public static String postMultipartEntity(Activity activity, List<NameValuePair> params, String url, List<Media> files) {
        // The time in milliseconds makes the boundary differ from one request to the next.
        String boundary = "----newsreader" + System.currentTimeMillis();
        try {
            HttpURLConnection connection = open(url, "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            // Every text part is written before any file part, each with its own UTF-8 header and
            // a closing CRLF.
            for (NameValuePair pair : params) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value(pair) + "\r\n").getBytes(UTF8));
            }
            if (files != null) {
                for (Media media : files) {
                    // A null path becomes an empty one, so the isFile check skips it. Missing
                    // files and directories are skipped the same way without failing the request.
                    File file = new File(media.path == null ? "" : media.path);
                    if (!file.isFile())
                        continue;
                    String name = media.id == R.id.thumb ? "thumb" : media.type.name();
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
                    // The file's bytes are streamed straight into the request body.
                    InputStream in = new FileInputStream(file);
                    copy(in, out);
                    in.close();
                    out.write("\r\n".getBytes(UTF8));
                }
            }
            // The closing boundary carries the extra "--" that marks the end of the last part.
            out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
            return readBody(connection);
        } catch (IOException ex) {
            logger.log(HttpUtil.class, ex.getMessage());
            return null;
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads url into seraj/thumbs/thumb-images-news-<newsid>.jpg for a thumbnail, or into
     * seraj/<newsid>/images-news-<newsid>-<filename> for an image.
     */
    public static boolean saveImage(String url, int newsid, mimetype type, String filename) {
        String root = Environment.getExternalStorageDirectory() + "/seraj/";
        File target = type == mimetype.thumb
                ? new File(root + "thumbs/thumb-images-news-" + newsid + ".jpg")
                : new File(root + newsid + "/images-news-" + newsid + "-" + filename);
        try {
            // The request is made before the target folder or file is created.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // Creates seraj/, thumbs/ or the news folder as needed. For newsid 42 and filename
            // a.png, the image lands in seraj/42/images-news-42-a.png.
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            copy(in, out);
            out.close();
            in.close();
            return true;
        } catch (IOException ex) {
            logger.log(HttpUtil.class, ex.getMessage());
            // Removes a partly written file, so a failed download leaves nothing at the target
            // path.
            target.delete();
            return false;
        }
    }

    private static String value(NameValuePair pair) {
        return pair.getValue() == null ? "" : pair.getValue();
    }

    private static HttpURLConnection open(String url, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be set before getOutputStream is called, or that call fails.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        // All bytes are buffered before decoding, so a UTF-8 character split across two reads is
        // still decoded whole.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        copy(in, body);
        in.close();
        return body.toString(UTF8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. Neither stream is closed here; the callers
        // close them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}

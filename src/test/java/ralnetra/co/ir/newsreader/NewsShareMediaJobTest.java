/*
 * Covers what NewsActivity opens from one item: the share dialog, which sends SMS to a picked
 * contact's number or e-mail; the image download that ends in a viewer intent; and the video list
 * ShowAudioList, whose row taps offer to download, cancel or play a file. Files land in
 * seraj/<newsid>/ on external storage. openNews starts NewsActivity directly and waits for its
 * title, while openVideos and tap lead from the video button to the list and its dialog.
 * slowNetwork, held and release let a test keep a download in flight. Each test that stops the
 * server starts it again before it ends.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralnetra.co.ir.newsreader.models.mimetype;
import ralnetra.co.ir.newsreader.utils.DownloadBase;
import ralnetra.co.ir.newsreader.utils.DownloadMovie;
import ralnetra.co.ir.newsreader.utils.DownloadTask;
import ralnetra.co.ir.newsreader.utils.NotificationHelper;

/** Share, images and videos of a news item, starting on NewsActivity. */
public class NewsShareMediaJobTest extends JobTestBase {

    /** The contacts app's provider: contact 7 has two phone numbers. */
    public static class Contacts extends QueryOnlyProvider {
        /**
         * Serves two kinds of URI: phone rows for /data/phones, filtered by the first selection
         * argument, and a single contact row for any other URI, with the id taken from its last
         * segment.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER});
                // Only contact 7 has numbers; any other id, or null args, gives an empty cursor.
                if (args != null && "7".equals(args[0])) {
                    c.addRow(new Object[] {"09121234567"});
                    c.addRow(new Object[] {"09351112233"});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            // parseLong throws if the URI's last segment is not a number.
            c.addRow(new Object[] {Long.parseLong(uri.getLastPathSegment()), "Ali"});
            return c;
        }
    }

    /**
     * Starts NewsActivity without the list screen, with both ids passed as strings; the wait ends
     * once the title text is set.
     */
    private NewsActivity openNews(int id) {
        Intent intent = new Intent(app, NewsActivity.class).putExtra("newsid", Integer.toString(id)).putExtra("groupid", "1");
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) a.findViewById(R.id.title)).getText().length() > 0);
        return a;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Called after each dialog button, so work the click schedules gets a pass of waitUntil
        // before the next check.
        waitUntil(() -> true);
    }

    @Test
    public void shareBySmsAndEmail() {
        // Registers the Contacts provider above under the contacts authority, so the picked
        // contact URI resolves against it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        NewsActivity a = openNews(3);
        a.findViewById(R.id.share).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString();
        // The share text is the item's web address under fa/news-details/3/, ending with its
        // title.
        assertTrue(text, text.startsWith(app.getBaseUrl() + "fa/news-details/3/") && text.endsWith("برگزاری انتخابات شوراها"));

        dialog.findViewById(R.id.button1).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // Returning contact 7 fills the spinner from the provider's phone query.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        Spinner numbers = dialog.findViewById(R.id.contacts);
        assertEquals(2, numbers.getCount());
        // The spinner starts at position 0, so the SMS below goes to the first number, not to the
        // one checked here.
        assertEquals("09351112233", numbers.getItemAtPosition(1));

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:09121234567"), sms.getData());
        assertEquals(text, sms.getStringExtra("sms_body"));

        // E-mail sends the same text with a fixed subject.
        a.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("سامانه اطلاع رسانی سراج", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smsWithoutNumberToastsAndOpensNothing() {
        NewsActivity a = openNews(4);
        a.findViewById(R.id.share).performClick();
        // No contact was picked for item 4, so sending is refused with a toast and no activity
        // starts.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter both phone number and message.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void imagesDownloadedAndFirstOpened() {
        NewsActivity a = openNews(3);
        View images = a.findViewById(R.id.button1);
        assertEquals(View.VISIBLE, images.getVisibility());
        // Both images are saved into seraj/3, named after their server paths, before a viewer
        // starts, so waiting for the started intent also waits for the files.
        images.performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        File dir = new File(Environment.getExternalStorageDirectory(), "seraj/3");
        assertTrue(new File(dir, "images-news-3-image-red.jpg").length() > 0);
        assertTrue(new File(dir, "images-news-3-image-blue.jpg").length() > 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The viewer gets a file inside the item's folder; which of the two files is not checked.
        assertEquals(dir.getPath(), new File(view.getData().getPath()).getParent());
    }

    @Test
    public void nothingSavedShowsCannotDownload() {
        NewsActivity a = openNews(3);
        server.stop(); // the images cannot be fetched
        a.findViewById(R.id.button1).performClick();
        // With nothing saved, the result is a cannotdownload dialog and no viewer.
        waitUntil(() -> a.getString(R.string.cannotdownload)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        startServer();
    }

    /**
     * The video button starts ShowAudioList; the list must then build its single row.
     */
    private ShowAudioList openVideos(NewsActivity a) {
        View videos = a.findViewById(R.id.button2);
        assertEquals(View.VISIBLE, videos.getVisibility());
        videos.performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        ShowAudioList l = Robolectric.buildActivity(ShowAudioList.class, list).setup().get();
        waitUntil(() -> l.getListView().getChildCount() == 1);
        return l;
    }

    /**
     * Clicks the only row and checks which dialog appears: download when no download is running,
     * alreadydownloads while one is in flight.
     */
    private AlertDialog tap(ShowAudioList l, int message) {
        shadowOf(l.getListView()).performItemClick(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(l.getString(message), shadowOf(d).getMessage());
        return d;
    }

    @Test
    public void videoDownloadedWithNotificationThenOpened() {
        ShowAudioList l = openVideos(openNews(3));
        assertEquals("videoes-news-3-video.mp4", ((TextView) l.getListView().getChildAt(0)).getText().toString());
        // The download is held mid-transfer so that its progress notification can be read before
        // release lets it finish.
        slowNetwork();
        click(tap(l, R.string.download), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> held);
        Notification n = shadowOf(notifications()).getNotification(3000);
        assertEquals("در حال دانلود فایل می‌باشد", n.extras.getString(Notification.EXTRA_TITLE));
        release.countDown();
        waitUntil(() -> shadowOf(l).peekNextStartedActivity() != null);
        // Once finished the notification is gone, the 6144-byte file is in seraj/3, and a video
        // viewer is started for it.
        assertEquals(0, shadowOf(notifications()).size());
        File video = new File(Environment.getExternalStorageDirectory(), "seraj/3/videoes-news-3-video.mp4");
        assertEquals(6144, video.length());
        Intent view = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(Uri.fromFile(video), view.getData());

        // A second tap on the finished file opens it straight away.
        shadowOf(l.getListView()).performItemClick(0);
        Intent again = shadowOf(l).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(Uri.fromFile(video), again.getData());
    }

    @Test
    public void secondTapCancelsDownloadAndDeletesPart() throws Exception {
        ShowAudioList l = openVideos(openNews(3));
        // A .part file left in the item's folder before the download starts must be gone after the
        // cancel.
        File part = new File(Environment.getExternalStorageDirectory(), "seraj/3/videoes-news-3-video.mp4.part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), new byte[1024]);
        slowNetwork();
        click(tap(l, R.string.download), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> held);
        DownloadTask queued = new DownloadTask(l, 9, "t", 3);  // waits behind the held one
        queued.execute(new DownloadMovie(l, app.getBaseUrl() + "media/video.mp4", 3, mimetype.video, "video.mp4"));
        // Canceled while still queued, this task leaves no notification behind, as the checks
        // below show.
        queued.cancel();
        // Tapping during the held download raises alreadydownloads, and confirming cancels it and
        // removes the notification at once.
        click(tap(l, R.string.alreadydownloads), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(notifications()).size());
        // After release the canceled transfer keeps neither the .part nor the final file, and
        // nothing is opened.
        release.countDown();
        waitUntil(() -> !part.exists());
        assertFalse(new File(part.getParent(), "videoes-news-3-video.mp4").exists());
        assertNull(shadowOf(l).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications()).size());
        // The row offers a download again.
        tap(l, R.string.download);
    }

    @Test
    public void failedDownloadSaysSoAndSeveralFilesKeepTheirNames() {
        ShowAudioList l = openVideos(openNews(3));
        server.stop();  // the video cannot be fetched
        click(tap(l, R.string.download), AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> l.getString(R.string.cannotdownload)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        String media = app.getBaseUrl() + "media/";
        // Called directly, Download returns false while the server is stopped.
        assertFalse(new DownloadMovie(l, media + "video.mp4", 3, mimetype.video, "video.mp4").Download(new NotificationHelper(l)));
        startServer();

        // MultipleDownload takes a notification the caller has already created; the stored name
        // adds the item to the server path, so media/image-red.jpg for item 5 becomes
        // images-news-5-image-red.jpg.
        NotificationHelper progress = new NotificationHelper(l);
        progress.createNotification(8, "t");
        new DownloadBase(l, null, 5, mimetype.image, null).MultipleDownload(progress,
                new String[] {media + "image-red.jpg", media + "image-blue.jpg"});
        File dir = new File(Environment.getExternalStorageDirectory(), "seraj/5");
        // Both stub images are 716 bytes long, so these checks show that each was written under
        // its own name, not that their contents differ.
        assertEquals(716, new File(dir, "images-news-5-image-red.jpg").length());
        assertEquals(716, new File(dir, "images-news-5-image-blue.jpg").length());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

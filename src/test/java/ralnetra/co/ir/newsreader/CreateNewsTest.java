package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralnetra.co.ir.newsreader.models.news;
import ralnetra.co.ir.newsreader.models.previewnewsmodel;
import ralnetra.co.ir.newsreader.utils.newswrapper;

/** Create news and edit news on CreateNewsActivity. */
public class CreateNewsTest extends AdminJobTestBase {

    /** The media provider as far as a picker's result needs it: content://media/.../name -> its DATA path ("gone": no row). */
    public static class MediaProvider extends QueryOnlyProvider {
        /**
         * Answers with a one-column DATA cursor holding the file path for the URI's last segment,
         * for example "thumb.jpg" gives a path under DCIM.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            // A "gone" URI gets an empty cursor, so the form finds no file for it.
            if (!uri.getLastPathSegment().equals("gone"))
                c.addRow(new Object[] {picked(uri.getLastPathSegment()).getPath()});
            return c;
        }
    }

    /**
     * Every picked file lives under external storage's DCIM folder, named by the URI's last
     * segment.
     */
    static File picked(String name) {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
    }

    @Test
    public void createNewsUploadsFieldsAndTickedFiles() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        for (String f : new String[] {"thumb.jpg", "photo.jpg", "voice.mp3", "clip.mp4"}) {
            picked(f).getParentFile().mkdirs();
            // Each file holds its own name as its bytes, so read can later tell which file the
            // server stored.
            Files.write(picked(f).toPath(), f.getBytes());
        }
        login("reporter", "rep123");
        NewsListActivity list = newsList(tapGroup(groupList(), "ورزشی"), 3);
        assertEquals(View.VISIBLE, list.findViewById(R.id.headerListView).getVisibility());
        app.setAuthenticated(false);  // no longer logged in: the create button only says so
        list.findViewById(R.id.createnews).performClick();
        assertEquals(app.getString(R.string.isnotAuthenticated), ShadowToast.getTextOfLatestToast());
        // While logged out, the create button starts nothing and only shows the toast.
        assertNull(shadowOf(list).getNextStartedActivity());
        app.setAuthenticated(true);
        list.findViewById(R.id.createnews).performClick();
        // The form is built from the very intent the list started, so it gets the extras the list
        // put there.
        ActivityController<CreateNewsActivity> c = Robolectric.buildActivity(CreateNewsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        CreateNewsActivity create = c.get();
        Spinner groups = create.findViewById(R.id.spinner1);
        // Count and selection joined: the spinner offers only the one group, and that group is
        // selected.
        assertEquals("1 ورزشی", groups.getAdapter().getCount() + " " + groups.getSelectedItem());

        fill(create, "عنوان", "روتیتر", "لید", "متن");
        create.findViewById(R.id.clearForm).performClick();
        // text joins the four fields with "|", so four empty fields read "|||".
        assertEquals("|||", text(create));
        fill(create, "عنوان", "روتیتر", "لید", "متن");
        ((CheckBox) create.findViewById(R.id.privateState)).setChecked(true);

        // every pick pauses and resumes the form, so the draft must survive
        create.findViewById(R.id.thumb).performClick();
        pick(c, 4, "image/*", "images/media/thumb.jpg");
        String[] uris = {"images/media/photo.jpg", "audio/media/voice.mp3", "video/media/clip.mp4"};
        for (int i = 0; i < 3; i++) {
            create.findViewById(R.id.browseresource).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            pick(c, i, new String[] {"image/*", "audio/*", "video/*"}[i], uris[i]);
        }
        create.findViewById(R.id.browseresource).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pick(c, 0, "image/*", "images/media/gone");  // resolves to no file: no row
        LinearLayout picked = create.findViewById(R.id.news_resources);
        // One row for each of the three resolved resources; the thumbnail is not among them and
        // the "gone" pick added none.
        assertEquals(3, picked.getChildCount());
        ((CheckBox) picked.getChildAt(0).findViewById(R.id.accept)).setChecked(true);
        ((CheckBox) picked.getChildAt(2).findViewById(R.id.accept)).setChecked(true);  // audio stays unticked
        save(create);
        Intent next = shadowOf(create).getNextStartedActivity();
        // After a successful save the form starts the group list in online mode.
        assertEquals(NewsGroupListActivity.class.getName() + " online", next.getComponent().getClassName() + " " + next.getStringExtra("mode"));

        newswrapper wrapper = new newswrapper(create);
        wrapper.setCode14(create);
        // The new item is not yet confirmed, so it shows among group 2's pending items next to the
        // one already there.
        previewnewsmodel[] pending = wrapper.getNewsByCategory(2, 0, 10, -1, 0);
        assertEquals(2, pending.length);
        news n = wrapper.getNews(pending[0].newsid);
        // Expected: private set, group 2, one image (the photo) and one video (the clip); the
        // audio was left unticked and so was not uploaded.
        assertEquals("عنوان|روتیتر|لید|متن true 2 1 1", String.join("|", n.title, n.pretitle, n.lead, n.context) + " "
                + n.privateState + " " + n.newsgroupid + " " + n.imageurl.length + " " + n.videourl.length);
        // The bytes fetched from each stored URL equal the picked file's name, so the right file
        // went to each slot.
        assertEquals("thumb.jpg photo.jpg clip.mp4", read(n.thumbnail) + " " + read(n.imageurl[0]) + " " + read(n.videourl[0]));

        // The create tab of group 3 starts on group 3 and creates the item there.
        login("admin", "admin123");
        CreateNewsActivity tab = Robolectric.buildActivity(CreateNewsActivity.class, tab("3", 3)).setup().get();
        fill(tab, "فرهنگ", "روتیتر", "لید", "متن");
        String code = prefs().getString("code14", "");
        prefs().edit().putString("code14", "NOTISSUEDCODE1").commit();  // the server refuses the upload
        tab.findViewById(R.id.create_news).performClick();
        waitUntil(() -> tab.progressDialog == null);
        // When the server refuses, the form stays open and keeps what was typed, ready to retry.
        assertFalse(tab.isFinishing());
        assertEquals("فرهنگ|روتیتر|لید|متن", text(tab));
        // The issued code is put back, so the same form can now save.
        prefs().edit().putString("code14", code).commit();
        save(tab);
        previewnewsmodel[] created = wrapper.getNewsByCategory(3, 0, 10, -1, 0);  // group 3's unconfirmed items
        assertEquals(1, created.length);
        assertEquals("فرهنگ", created[0].title);
    }

    /**
     * The upload runs off the main thread, so save polls until the activity finishes instead of
     * checking right after the click.
     */
    private static void save(CreateNewsActivity form) {
        form.findViewById(R.id.create_news).performClick();
        waitUntil(form::isFinishing);
    }

    @Test
    public void editLoadsTheItemAndOffersItsMedia() throws Exception {
        login("admin", "admin123");
        groupList();
        NewsListActivity list = newsList(tab("1", 0), 3);
        // Item 1 of row 0's menu starts the edit form.
        operate(list, 0, 1);
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        CreateNewsActivity edit = openEdit(editIntent);
        List<Button> media = media(edit);
        // The third media button shows the video's URL, built on the app's base URL.
        assertEquals(app.getBaseUrl() + "media/video.mp4", media.get(2).getText().toString());

        media.get(0).performClick();
        waitUntil(() -> edit.progressDialog == null);
        Intent viewer = shadowOf(edit).getNextStartedActivity();
        String path = viewer.getData().getPath();
        assertTrue(viewer.getType().equals("image/*") && new File(path).isFile() && path.endsWith("/seraj/3/images-news-3-image-red.jpg"));

        Button video = media.get(2);
        video.performClick();
        // The video asks before downloading; confirm checks that question and accepts it.
        confirm(R.string.download);
        // The viewer starts only once the background download ends.
        waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
        File downloaded = new File(shadowOf(edit).getNextStartedActivity().getData().getPath());
        video.performClick();  // once downloaded, a tap opens the viewer
        assertEquals("video/*", shadowOf(edit).getNextStartedActivity().getType());

        // With the file gone, the next tap downloads again; slowNetwork holds that download thread
        // at its first log line and sets held.
        assertTrue(downloaded.delete());
        slowNetwork();
        video.performClick();
        confirm(R.string.download);
        waitUntil(() -> held);
        // downloadlist holds the one running download while it is held.
        assertEquals(1, edit.downloadlist.size());
        video.performClick();  // a second tap during the download offers to cancel
        // Accepting the cancel question removes the download from downloadlist.
        confirm(R.string.alreadydownloads);
        assertEquals(0, edit.downloadlist.size());
        // Lets the held download thread finish so it does not stay blocked.
        release.countDown();

        server.stop();  // reopened without the server, the stored copy fills the form
        assertEquals(3, media(openEdit(editIntent)).size());
        startServer();
        storeDeviceCode();  // a code the new server has issued

        // An item the server does not know: the form says so.
        CreateNewsActivity unknown = Robolectric.buildActivity(CreateNewsActivity.class,
                new Intent(app, CreateNewsActivity.class).putExtra("newsid", 99)).setup().get();
        waitUntil(() -> unknown.progressDialog == null);
        assertEquals("امکان بازیابی خبر وجود ندارد لطفا دوباره تلاش کنید", ShadowToast.getTextOfLatestToast());

        // Editing item 7 from group 2's unconfirmed list keeps it in group 2.
        NewsListActivity unconfirmed = newsList(tab("2", 1), 1);
        operate(unconfirmed, 0, 1);
        CreateNewsActivity edit7 = Robolectric.buildActivity(CreateNewsActivity.class, shadowOf(unconfirmed).getNextStartedActivity()).setup().get();
        waitUntil(() -> edit7.progressDialog == null);
        save(edit7);
        newswrapper wrapper = new newswrapper(edit7);
        wrapper.setCode14(edit7);
        // The saved item keeps group 2 rather than taking the group of another form.
        assertEquals(2, wrapper.getNews(7).newsgroupid);
    }

    /**
     * Builds the edit form, waits for its load, and checks that the title, pretitle and lead came
     * in; adding resources is hidden while editing.
     */
    private CreateNewsActivity openEdit(Intent intent) {
        CreateNewsActivity edit = Robolectric.buildActivity(CreateNewsActivity.class, intent).setup().get();
        waitUntil(() -> edit.progressDialog == null);
        assertTrue(text(edit).startsWith("برگزاری انتخابات شوراها|گزارش تصویری|مردم در سراسر"));
        assertEquals(View.GONE, edit.findViewById(R.id.browseresource).getVisibility());
        return edit;
    }

    private static List<Button> media(CreateNewsActivity edit) {
        // The media rows' buttons are the only views under the root whose text holds "/media/";
        // they come back in view-tree order, so index 2 is the video.
        ArrayList<View> buttons = new ArrayList<>();  // the rows' buttons show the media URLs
        edit.findViewById(R.id.createnews_root).findViewsWithText(buttons, "/media/", View.FIND_VIEWS_WITH_TEXT);
        // The raw cast is sound because every view found is one of those buttons.
        return (List) buttons;
    }

    private void confirm(int message) {
        // Checks the latest dialog's message against the expected string and presses its positive
        // button, then runs the looper so the handler's work is posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Plays the picker: the form pauses, the picker answers with a media URI, the form resumes. */
    private static void pick(ActivityController<CreateNewsActivity> c, int requestCode, String type, String path) {
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(requestCode + type, picker.requestCode + picker.intent.getType());
        // The form is paused and stopped before the result arrives and restarted after it, as on a
        // device, so any draft held only in memory would be lost.
        c.pause().stop();
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/" + path)));
        c.restart().start().resume();
    }

    private static String read(String url) throws Exception {
        // Fetches the URL and decodes its bytes with the default charset; the stub serves back the
        // bytes that were uploaded.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * One order of fields shared by fill and text: title, pretitle, lead, context.
     */
    private static final int[] FIELDS = {R.id.title_news, R.id.pretitle_news, R.id.lead_news, R.id.context_news};

    /**
     * Needs at least four texts; fewer throw ArrayIndexOutOfBoundsException.
     */
    private static void fill(Activity a, String... texts) {
        for (int i = 0; i < 4; i++)
            ((EditText) a.findViewById(FIELDS[i])).setText(texts[i]);
    }

    private static String text(Activity a) {
        StringJoiner j = new StringJoiner("|");
        for (int id : FIELDS)
            j.add(((EditText) a.findViewById(id)).getText());
        return j.toString();
    }
}

/*
 * Drives NewsActivity through Robolectric the way a user reaches it. open() builds the group's
 * NewsListActivity, clicks the row whose previewnewsmodel carries the wanted newsid, builds
 * NewsActivity from the intent the list started, and waits until its progressDialog is null. The
 * tests then check what the screen shows and what news_controller and comment_controller hold
 * locally. They compare with the stub server through a separate newswrapper (stubNews) or by
 * reading its seed through stub(). Loss of network is simulated by clearing the active network and
 * stopping the server, which the same test starts again at its end.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ghasemkiani.util.SimplePersianCalendar;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.models.news;
import ralnetra.co.ir.newsreader.models.previewnewsmodel;
import ralnetra.co.ir.newsreader.utils.comment_controller;
import ralnetra.co.ir.newsreader.utils.news_controller;
import ralnetra.co.ir.newsreader.utils.newswrapper;

/** The news screen, opened from a row of the news list. */
public class NewsActivityTest extends JobTestBase {

    /** Opens the group's list as the group button does, taps the row of newsid and loads NewsActivity. */
    private NewsActivity open(int group, int newsid) {
        // state 1 is the value NewsListTest checks on the intent that the group button sends;
        // groupid goes in as a string.
        Intent intent = new Intent(app, NewsListActivity.class).putExtra("state", 1).putExtra("groupid", "" + group);
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        // The adapter fills in the background, so the row search below must wait for at least one
        // row.
        waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        ListView lv = list.getListView();
        // A ListView has no child views until it is measured and laid out, and performItemClick
        // below needs getChildAt(pos).
        NewsListTest.layout(lv);
        // If no row carries newsid, pos stays 0 and the first row is clicked; if several rows
        // match, the last one wins.
        int pos = 0;
        for (int i = 0; i < lv.getCount(); i++)
            if (((previewnewsmodel) lv.getItemAtPosition(i)).newsid == newsid)
                pos = i;
        // Under Robolectric the click only records the started intent, which the next line turns
        // into a real activity.
        lv.performItemClick(lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
        // The screen's fields are read only after progressDialog becomes null, which these tests
        // take as the end of loading.
        waitUntil(() -> a.progressDialog == null);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the server's copy through a fresh newswrapper rather than through the local database;
     * setCode14 is called before getNews and getComments, in the same order as in
     * opinionFlagCyclesAndBackSendsIt.
     */
    private news stubNews(Activity a, int id) {
        newswrapper w = new newswrapper(a);
        w.setCode14(a);
        news n = w.getNews(id);
        n.comments = w.getComments(id);
        return n;
    }

    @Test
    public void rowOpensItemFetchedStoredAndShownWithSettings() {
        storeDeviceCode();
        // The settings are written before the activity is built so that setup reads them; commit
        // writes synchronously, unlike apply.
        prefs().edit().putFloat("fontsize", 20f).putInt("fontcolor", Color.YELLOW).putInt("background", Color.BLUE).commit();
        NewsActivity a = open(1, 3);
        assertEquals("گزارش تصویری", text(a, R.id.pretitle));
        assertEquals("برگزاری انتخابات شوراها", text(a, R.id.title));
        TextView body = a.findViewById(R.id.news_context);
        assertTrue(body.getText().toString().startsWith("انتخابات شوراهای شهر"));
        assertEquals(20f, body.getTextSize(), 0.01);
        assertEquals(Color.YELLOW, body.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) a.findViewById(R.id.root).getBackground()).getColor());
        assertEquals(a.getString(R.string.newsRate) + " 0", text(a, R.id.rate));
        // Item 3 has three comments, and each adds one child to linearLayout1; the same three rows
        // appear in comment_controller below.
        assertEquals(3, ((ViewGroup) a.findViewById(R.id.linearLayout1)).getChildCount());
        assertTrue(a.findViewById(R.id.button1).isShown() && a.findViewById(R.id.button2).isShown());

        // Loading the screen also stores the item and its comments locally, which is what lets a
        // later offline open read them.
        news stored = new news_controller(a).selectNews(3);
        assertEquals("برگزاری انتخابات شوراها", stored.title);
        assertEquals("1", stored.user);
        assertEquals(Arrays.asList("images-news-3-image-red.jpg", "images-news-3-image-blue.jpg"), Arrays.asList(stored.imageurl));
        assertEquals("videoes-news-3-video.mp4", stored.videourl[0]);
        // videourl holds the local file name, while tempVideoUrl keeps the remote address ending
        // in /media/video.mp4.
        assertTrue(stored.tempVideoUrl.get(0).endsWith("/media/video.mp4"));
        assertEquals(3, new comment_controller(a).selectAll(3).size());
    }

    @Test
    public void offlineReadsStoredItemWithAllItsCommentsOrAsksToRefresh() {
        storeDeviceCode();
        // Opening items 8 and 5 while online stores them; item 4 is not opened before going
        // offline, so it is the one that is missing.
        open(3, 8);
        open(2, 5);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server stopped, only the local database is left.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        NewsActivity a = open(2, 5);
        assertEquals("سه مدال طلا برای کشتی‌گیران", text(a, R.id.title));
        ViewGroup comments = a.findViewById(R.id.linearLayout1);
        // The one child is the single comment stored with item 5.
        assertEquals(1, comments.getChildCount());
        assertEquals("نظر نامرتبط", ((TextView) comments.getChildAt(0).findViewById(R.id.context)).getText().toString());

        // Item 4 was never stored, so opening it offline raises a dialog whose errorView shows
        // errorNewsNotExist.
        open(2, 4);
        AlertDialog refresh = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refresh.isShowing());
        assertEquals(app.getString(R.string.errorNewsNotExist), ((TextView) refresh.findViewById(R.id.errorView)).getText());
        startServer();
    }

    @Test
    public void opinionFlagCyclesAndBackSendsIt() throws Exception {
        storeDeviceCode();
        // A plain Activity gives a newswrapper that is not tied to NewsActivity; it likes the item
        // beforehand and later reads the server's rate.
        Activity other = Robolectric.buildActivity(Activity.class).get();
        newswrapper earlier = new newswrapper(other);
        earlier.setCode14(other);
        // The earlier like puts the server rate at 1, the first rate in cycle.
        assertTrue(earlier.likenews(4, 1)); // an earlier like raised the rate
        NewsActivity a = open(2, 4);
        ImageView flag = a.findViewById(R.id.opinionflag);
        String rate = a.getString(R.string.newsRate) + " ";
        // Each row pairs the drawable with the rate shown after a click: nothing 1, like 2,
        // dislike 0, nothing 1, like 2, so a dislike removes the like and takes one more.
        int[][] cycle = {{R.drawable.nothing, 1}, {R.drawable.like, 2}, {R.drawable.dislike, 0}, {R.drawable.nothing, 1},
                {R.drawable.like, 2}};
        for (int i = 0; i < cycle.length; i++) {
            // Row 0 checks the state before any click.
            if (i > 0)
                flag.performClick();
            assertEquals(cycle[i][0], shadowOf(flag.getDrawable()).getCreatedFromResId());
            assertEquals(rate + cycle[i][1], text(a, R.id.rate));
        }
        // The opinion reached by clicking is sent when going back; the server is read only after
        // the activity is finishing.
        a.onBackPressed();
        waitUntil(a::isFinishing);
        assertEquals(2, stubNews(other, 4).rate);
        // stub walks the server's store, then its seed, then the news list; index 3 is the entry
        // read for item 4.
        List<?> items = (List<?>) stub(stub(stub(server, "store"), "seed"), "news");
        assertEquals(1, ((Map<?, ?>) stub(items.get(3), "opinions")).get("" + app.getCurrentUser().userid));  // 1: like
    }

    @Test
    public void commentButtonRefusesEmptyTextAndPostsText() {
        storeDeviceCode();
        NewsActivity a = open(2, 4);
        // The empty text is tried first and must be refused; the second text is then posted.
        for (String typed : new String[] {"", "خبر خوبی بود"}) {
            a.findViewById(R.id.createComment).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.comment_contxt)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each attempt waits for the post to end before the next dialog opens or the checks
            // run.
            waitUntil(() -> a.progressDialog == null);
        }
        // showedToast searches every toast shown, so the refusal is still found after the later
        // success toast.
        assertTrue(ShadowToast.showedToast("متن نظر خالی می‌باشد"));
        assertEquals(a.getString(R.string.createCommentSuccess), ShadowToast.getTextOfLatestToast());
        comment[] onServer = stubNews(a, 4).comments;
        // Two comments on the server, the earlier one and the posted one, show that the empty
        // attempt added nothing.
        assertEquals(2, onServer.length);
        assertEquals("خبر خوبی بود", onServer[1].context);
        assertEquals(0, onServer[1].state);
    }

    @Test
    public void publishDateShowsTheItemsDayInPersianCalendar() {
        storeDeviceCode();
        NewsActivity a = open(3, 8);
        SimplePersianCalendar expected = new SimplePersianCalendar();
        // Epoch seconds times 1000 gives milliseconds for Date; the screen must show exactly
        // SimplePersianCalendar's getDateFields().toString() for that moment.
        expected.setTime(new Date(1768478400L * 1000));
        assertEquals(expected.getDateFields().toString(), text(a, R.id.publishDate));
    }
}

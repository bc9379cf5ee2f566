/*
 * Checks the path from the group grid to a group's paged news list. NewsGroupListActivity starts
 * NewsListActivity with state 1; the list fills its adapter in the background, writes thumbnails
 * under seraj/thumbs on external storage and keeps preview rows through news_controller.
 * deviceReady writes the phone number, the page size and the device code before any screen is
 * built. layout gives a list or grid a fixed size so that child views exist for clicks and reads.
 * The second test shows the stored rows standing in when the server is down or the network is
 * gone.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import org.apache.http.message.BasicNameValuePair;
import ralnetra.co.ir.newsreader.utils.HttpUtil;
import ralnetra.co.ir.newsreader.utils.news_controller;

/** A group's news list (NewsGroupListActivity -> NewsListActivity). */
public class NewsListTest extends JobTestBase {

    /**
     * pagin sets how many rows a page shows: 2 forces group 2's three items onto two pages, and 5
     * fits all three on one.
     */
    private void deviceReady(int pagin) {
        prefs().edit().putString("mobileno", "09121234567").putInt("pagin", pagin).commit();
        storeDeviceCode();
    }

    /**
     * Adapter views create no children until measured and laid out; 4000 pixels is tall enough for
     * every row here to become a child, which titles relies on.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 4000);
    }

    private NewsListActivity openList(Intent intent, int rows) {
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        // The wait is for an exact row count, so a page of the wrong size keeps waiting instead of
        // being checked early.
        waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows);
        layout(list.getListView());
        return list;
    }

    /**
     * Joins the title of each laid-out row and puts a '|' after each, so two rows give "A|B|".
     */
    private static String titles(NewsListActivity list) {
        StringBuilder b = new StringBuilder();
        ListView lv = list.getListView();
        for (int i = 0; i < lv.getChildCount(); i++)
            b.append(((TextView) lv.getChildAt(i).findViewById(R.id.title)).getText()).append('|');
        return b.toString();
    }

    @Test
    public void groupButtonOpensPagedListWithStoredThumbnails() {
        deviceReady(2);
        Intent start = new Intent(app, NewsGroupListActivity.class).putExtra("mode", "online");
        NewsGroupListActivity groups = Robolectric.buildActivity(NewsGroupListActivity.class, start).setup().get();
        GridView grid = groups.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        layout(grid);
        // The second cell opens the group whose rows are later found under group 2 in
        // news_controller.
        grid.getChildAt(1).performClick();
        Intent opened = shadowOf(groups).getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("state", -1));

        // With pagin 2 the first page holds two of the group's three items.
        NewsListActivity list = openList(opened, 2);
        assertEquals("صعود تیم والیبال به نیمه‌نهایی|سه مدال طلا برای کشتی‌گیران|", titles(list));
        File thumb = new File(Environment.getExternalStorageDirectory(), "seraj/thumbs/thumb-images-news-6.jpg");
        assertTrue(thumb.length() > 0);
        ImageView shown = list.getListView().getChildAt(0).findViewById(R.id.image);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The row's bitmap must be decoded from the stored thumb file.
        assertEquals(thumb.getPath(), shadowOf(((BitmapDrawable) shown.getDrawable()).getBitmap()).getCreatedFromPath());
        news_controller db = new news_controller(list);
        assertEquals("thumb-images-news-6.jpg", db.selectAllPreview(2).stream()
                .filter(p -> p.newsid == 6).findFirst().get().thumbnail);

        // next shows the third item alone, yet the database then holds all three previews, so each
        // page adds rows rather than replacing them.
        list.findViewById(R.id.next).performClick();
        waitUntil(() -> list.getListAdapter().getCount() == 1);
        layout(list.getListView());
        assertEquals("پیروزی تیم ملی در دیدار دوستانه|", titles(list));
        assertEquals(3, db.selectAllPreview(2).size());
        // back returns to the two-row first page.
        list.findViewById(R.id.back).performClick();
        waitUntil(() -> list.getListAdapter().getCount() == 2);

        // An editor renames stored item 6 on the server; opening the group again shows and stores the new title.
        HttpUtil.postData(app.getBaseUrl() + "?option=operation&fnname=setusernews", Arrays.asList(
                new BasicNameValuePair("newsid", "6"), new BasicNameValuePair("news", "عنوان تازه"),
                new BasicNameValuePair("userid", "1"), new BasicNameValuePair("code", prefs().getString("code14", ""))));
        // Opening the group again fetches again, so the new title replaces the stored one both on
        // screen and in the database.
        grid.getChildAt(1).performClick();
        assertTrue(titles(openList(shadowOf(groups).getNextStartedActivity(), 2)).startsWith("عنوان تازه|"));
        assertEquals("عنوان تازه", db.selectAllPreview(2).stream().filter(p -> p.newsid == 6).findFirst().get().title);
    }

    @Test
    public void failedFetchOrNoNetworkShowsStoredRows() {
        deviceReady(5);
        Intent intent = new Intent(app, NewsListActivity.class).putExtra("state", 1).putExtra("groupid", "2");
        openList(intent, 3);
        // With the server stopped the fetch fails, and the same three stored rows are shown.
        server.stop();
        assertEquals(3, openList(intent, 3).getListAdapter().getCount());
        startServer();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the list shows error_internetConnection as a toast and still
        // lists the stored rows.
        shadowOf(cm).setActiveNetworkInfo(null);
        NewsListActivity offline = openList(intent, 3);
        assertEquals(app.getString(R.string.error_internetConnection), ShadowToast.getTextOfLatestToast());
        assertTrue(titles(offline).startsWith("صعود تیم والیبال"));
    }
}

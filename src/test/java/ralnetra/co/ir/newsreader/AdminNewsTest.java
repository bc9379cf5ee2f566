/*
 * Logs in as admin and checks the tabs opened from a group and the row operations of the news
 * lists. Each operation is checked three ways: the list shrinks, a toast appears, and assertStates
 * compares the item's state on the server with the state stored on the device.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralnetra.co.ir.newsreader.models.previewnewsmodel;
import ralnetra.co.ir.newsreader.utils.news_controller;
import ralnetra.co.ir.newsreader.utils.newswrapper;

/** Admin tabs and news operations. */
public class AdminNewsTest extends AdminJobTestBase {

    @Test
    public void confirmRightOpensTabsWithTheirExtras() {
        login("admin", "admin123");
        NewsGroupListActivity groups = groupList();
        // The group button with this text opens the tab page for group 1, as the extras below
        // show.
        Intent tabs = tapGroup(groups, "سیاسی");
        assertEquals(TabViewPageActivity.class.getName(), tabs.getComponent().getClassName());
        TabViewPageActivity page = Robolectric.buildActivity(TabViewPageActivity.class, tabs).setup().get();
        // Tabs 0 to 2 are news lists, tab 3 creates news, and tab 4 shows comments.
        Class<?>[] screens = {NewsListActivity.class, NewsListActivity.class, NewsListActivity.class,
                CreateNewsActivity.class, CommentsActivity.class};
        for (int i = 0; i < 5; i++) {
            Intent t = tab(page, i);
            assertEquals(screens[i].getName(), t.getComponent().getClassName());
            // The expected text is "state groupid": tab 0 gives "1 1", tab 1 "0 1" and tab 2 "2
            // 1". The default -9 makes a missing state fail.
            if (i < 3)
                assertEquals(new int[] {1, 0, 2}[i] + " 1", t.getIntExtra("state", -9) + " " + t.getStringExtra("groupid"));
        }
        assertEquals(1, tab(page, 3).getIntExtra("newsgroupid", -1));
        // Both ids default to -1, so a missing extra fails; the comments tab uses the extra name
        // groupdid.
        assertEquals(1, tab(page, 4).getIntExtra("groupdid", -1));
    }

    @Test
    public void rowOperationsChangeServerAndStoredState() {
        login("admin", "admin123");
        // Group 1's first tab lists 3 items, with the header hidden and the admin panel shown on
        // the first row.
        NewsListActivity confirmed = newsList(tab("1", 0), 3);
        assertEquals(View.GONE, confirmed.findViewById(R.id.headerListView).getVisibility());
        View row = confirmed.getListAdapter().getView(0, null, confirmed.getListView());
        assertEquals(View.VISIBLE, row.findViewById(R.id.adminpanel).getVisibility());

        operate(confirmed, 0, 0);
        Intent show = shadowOf(confirmed).getNextStartedActivity();  // edit: see CreateNewsTest.editLoadsTheItemAndOffersItsMedia
        assertEquals(NewsActivity.class.getName() + " 3", show.getComponent().getClassName() + " " + show.getStringExtra("newsid"));

        // Dialog items used here are 0 to open the item, 2 to veto, 3 to confirm and 4 to delete,
        // each acting on row 0.
        operate(confirmed, 0, 2);  // veto #3
        waitUntil(() -> confirmed.getListAdapter().getCount() == 2);
        assertEquals("خبر مورد نظر با موفقیت رد گردید", ShadowToast.getTextOfLatestToast());
        // After a veto the state is 2, after a delete 3, and after a confirm 1, on the server and
        // the device alike.
        assertStates(confirmed, 3, 1, 2);
        operate(confirmed, 0, 4);  // delete #2
        waitUntil(() -> confirmed.getListAdapter().getCount() == 1);
        assertEquals("خبر مورد نظر با موفقیت حذف گردید", ShadowToast.getTextOfLatestToast());
        assertStates(confirmed, 2, 1, 3);
        NewsListActivity unconfirmed = newsList(tab("2", 1), 1);
        operate(unconfirmed, 0, 3);  // confirm #7
        waitUntil(() -> unconfirmed.getListAdapter().getCount() == 0);
        assertEquals("خبر مورد نظر با موفقیت تایید گردید", ShadowToast.getTextOfLatestToast());
        assertStates(unconfirmed, 7, 2, 1);

        // A refused write leaves the wrapper's code valid for its next call.
        newswrapper wrapper = new newswrapper(unconfirmed);
        wrapper.setCode14(unconfirmed);
        assertFalse(wrapper.vetoNews(5, 2));  // user 2 may not confirm in group 2
        // All three groups come back on the same wrapper after the refused veto.
        assertEquals(3, wrapper.getAllNewsGroup().length);
    }

    private void assertStates(NewsListActivity list, int newsid, int group, int state) {
        newswrapper wrapper = new newswrapper(list);
        wrapper.setCode14(list);
        assertEquals(state, wrapper.getNews(newsid).state);
        int stored = -1;
        // Keeps the state of the last preview with this id. stored stays -1 when the group has no
        // such item, which fails the assertion.
        for (previewnewsmodel p : new news_controller(app).selectAllPreview(group))
            stored = p.newsid == newsid ? p.state : stored;
        assertEquals(state, stored);
    }
}

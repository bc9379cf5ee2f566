package ralnetra.co.ir.newsreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import ralnetra.co.ir.newsreader.utils.usermanager;

/** Logs in as the app's Login task does and walks the screens leading to the admin jobs. */
public abstract class AdminJobTestBase extends JobTestBase {

    protected void login(String username, String password) {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        storeDeviceCode();
        app.setCurrentUser(new usermanager(a).login(username, password));
    }

    /** The group list once it has fetched and stored the groups. */
    protected NewsGroupListActivity groupList() {
        prefs().edit().putString("mobileno", "09120000000").commit();
        NewsGroupListActivity groups = Robolectric.buildActivity(NewsGroupListActivity.class,
                new Intent(app, NewsGroupListActivity.class).putExtra("mode", "online")).setup().get();
        waitUntil(() -> ((GridView) groups.findViewById(R.id.gridview)).getAdapter() != null);
        return groups;
    }

    /** Taps the group's button and returns the intent it started. */
    protected static Intent tapGroup(NewsGroupListActivity groups, String text) {
        GridView grid = groups.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Button b = (Button) grid.getAdapter().getView(i, null, grid);
            if (b.getText().toString().equals(text) && b.performClick())
                return shadowOf(groups).getNextStartedActivity();
        }
        throw new AssertionError("no group " + text);
    }

    /** The intent of a tab of TabViewPageActivity, opened as a group tap opens it. */
    protected Intent tab(String groupid, int index) {
        return tab(Robolectric.buildActivity(TabViewPageActivity.class,
                new Intent(app, TabViewPageActivity.class).putExtra("groupid", groupid)).setup().get(), index);
    }

    protected static Intent tab(TabViewPageActivity tabs, int index) {
        tabs.getTabHost().setCurrentTab(index);
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getCurrentTabSpec())).getContentAsIntent();
    }

    protected NewsListActivity newsList(Intent intent, int rows) {
        NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class, intent).setup().get();
        waitUntil(() -> list.getListAdapter() != null);
        assertEquals(rows, list.getListAdapter().getCount());
        return list;
    }

    /** Taps the row's operation button and picks an item of the dialog it opens. */
    protected static void operate(NewsListActivity list, int position, int item) {
        list.getListAdapter().getView(position, null, list.getListView()).findViewById(R.id.operation).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }
}

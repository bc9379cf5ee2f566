/*
 * Drives CommentsActivity under Robolectric against the stub server as admin, moderating group 1's
 * three comments through each row's long-press menu. open must run first because it sets the
 * comments and list fields that choose, assertRow and serverStates read. choose waits for
 * progressDialog to go back to null, which marks the end of the reload after each change. Each
 * step is checked three ways: the row's state label and colour, the toast, and the states the
 * server now holds.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.utils.newswrapper;

/** Comment moderation on CommentsActivity as the comments tab starts it. */
public class CommentsTest extends AdminJobTestBase {
    /**
     * Set by open; the helpers below read them.
     */
    private CommentsActivity comments;
    private ListView list;

    @Test
    public void contextMenuDeletesConfirmsAndVetoes() {
        open();
        // State indexes the commentState array; here 1 pairs with green, 0 with yellow and 2 with
        // red.
        assertRow(0, 1, R.color.green);
        assertRow(1, 0, R.color.yellow);
        assertRow(2, 2, R.color.red);
        // Menu items by index, as the inline notes show: 0 deletes, 1 confirms, 2 vetoes.
        choose(1, 1);  // confirm comment 2
        assertEquals("نظر مورد نظر با موفقیت تایید گردید", ShadowToast.getTextOfLatestToast());
        assertRow(1, 1, R.color.green);
        choose(0, 2);  // veto comment 1
        assertEquals("نظر  مورد نظر با موفقیت رد گردید", ShadowToast.getTextOfLatestToast());
        assertRow(0, 2, R.color.red);
        choose(2, 0);  // delete comment 3
        assertEquals("نظر مورد نظر با موفقیت حذف گردید", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
        // Each remaining comment adds " id:state": comment 1 is now vetoed (2), comment 2
        // confirmed (1), and comment 3 is gone.
        assertEquals(" 1:2 2:1", serverStates());
    }

    @Test
    public void refusedChangeShowsNoToastAndKeepsTheList() {
        open();
        // A device code the server has not issued makes it refuse the change, so no toast is shown
        // and neither the row nor the server state moves.
        prefs().edit().putString("code14", "NOTISSUEDCODE1").commit();
        choose(1, 1);
        assertEquals(0, ShadowToast.shownToastCount());
        assertRow(1, 0, R.color.yellow);
        assertEquals(" 1:1 2:0 3:2", serverStates());
    }

    private void open() {
        login("admin", "admin123");
        comments = Robolectric.buildActivity(CommentsActivity.class, tab("1", 4)).setup().get();
        list = comments.findViewById(R.id.lst_comments);
        waitUntil(() -> comments.progressDialog == null);
        assertEquals(3, list.getAdapter().getCount());
    }

    /** Long-presses a row, picks an item of the context menu it opens and waits for the reload. */
    private void choose(int row, int item) {
        // Runs pending layout so that getChildAt finds the row's view.
        idle();
        assertTrue(list.getChildAt(row).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        waitUntil(() -> comments.progressDialog == null);
    }

    private void assertRow(int position, int state, int color) {
        // A null convertView builds a fresh row from the adapter's current data rather than
        // reading the view already on screen.
        TextView text = list.getAdapter().getView(position, null, list).findViewById(R.id.cmnt_state);
        assertEquals(app.getResources().getStringArray(R.array.commentState)[state], text.getText().toString());
        assertEquals(app.getColor(color), text.getCurrentTextColor());
    }

    private String serverStates() {
        // A separate wrapper asks the server directly, so the result does not depend on the
        // activity's own list.
        newswrapper wrapper = new newswrapper(comments);
        wrapper.setCode14(comments);
        String states = "";
        for (comment c : wrapper.getCommentsByGroupId(1))
            states += " " + c.id + ":" + c.state;
        return states;
    }
}

/*
 * Checks the home screen and the group list for a guest who never logs in. A first start asks for
 * a mobile number and stores it, and the home buttons open the group list in online mode, the quit
 * question, the login dialog and registration. With a number but no device code, the group list
 * shows a refresh prompt; accepting it fetches a 14-character code and then three groups with
 * their colours and font. The groups are stored through newsgroup_controller, so a second start
 * with the server stopped still shows them.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import ralnetra.co.ir.newsreader.models.newsgroup;
import ralnetra.co.ir.newsreader.utils.newsgroup_controller;

/** The home screen and the group list as a guest. */
public class HomeAndGroupsTest extends JobTestBase {

    @Test
    public void firstStartAsksForMobileNumberAndWiresHomeButtons() {
        // With no mobileno stored, starting the home screen opens the number prompt.
        NewsReaderActivity home = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.confirmMobile).performClick();
        // An empty number keeps the prompt open and stores nothing.
        assertTrue("empty number is ignored", prompt.isShowing());
        assertFalse(prefs().contains("mobileno"));
        ((EditText) prompt.findViewById(R.id.mobileno)).setText("09121234567");
        prompt.findViewById(R.id.confirmMobile).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("09121234567", prefs().getString("mobileno", null));

        home.findViewById(R.id.offlineButton).performClick();
        Intent groups = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsGroupListActivity.class.getName(), groups.getComponent().getClassName());
        assertEquals("online", groups.getStringExtra("mode"));
        home.findViewById(R.id.synchMode).performClick();
        // The synch button shows the same quit question as other screens.
        assertEquals(home.getString(R.string.really_quit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        home.findViewById(R.id.logginButton).performClick();
        // The login button opens a dialog that holds the username field.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText1));
        home.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestGetsDeviceCodeThroughRefreshPromptThenSeesStoredGroupsOffline() {
        // A number is stored but no code14, so the group list must first get a device code.
        prefs().edit().putString("mobileno", "09121234567").commit();
        NewsReaderActivity home = Robolectric.buildActivity(NewsReaderActivity.class).setup().get();
        home.findViewById(R.id.offlineButton).performClick();
        Intent groupsIntent = shadowOf(home).getNextStartedActivity();
        NewsGroupListActivity groups = Robolectric.buildActivity(NewsGroupListActivity.class, groupsIntent).setup().get();
        // The progress dialog is replaced by the refresh prompt once the code check fails.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog refresh = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(groups.getString(R.string.checkuniquecodeerror), shadowOf(refresh).getMessage());
        // Accepting the prompt fetches a device code and then loads the groups.
        refresh.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GridView grid = groups.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter() != null);
        idle();
        // The fetched code is 14 characters long.
        assertEquals(14, prefs().getString("code14", "").length());
        String[][] expected = {{"فرهنگی", "#2980B9"}, {"ورزشی", "#27AE60"}, {"سیاسی", "#C0392B"}};
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            Button b = (Button) grid.getChildAt(i);
            assertEquals(expected[i][0], b.getText().toString());
            // A hex colour like "#2980B9" is parsed after the '#' and given full alpha, which
            // gives 0xFF2980B9.
            assertEquals(0xFF000000 | Integer.parseInt(expected[i][1].substring(1), 16), ((ColorDrawable) b.getBackground()).getColor());
            assertEquals("bferdosi.ttf", shadowOf(b.getTypeface()).getFontDescription().getFamilyName());
        }
        // Passing another row's view as convertView checks that a recycled view is rebound to the
        // new position's group.
        Button recycled = (Button) grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        assertEquals("سیاسی", recycled.getText().toString());
        List<newsgroup> stored = new newsgroup_controller(app).selectAll();
        assertEquals(3, stored.size());
        assertEquals("#C0392B", stored.get(2).backcolor);

        // With the server stopped, the groups come from the stored copy; the finally block
        // restarts the server so the after-test stop has a server to stop.
        server.stop();
        try {
            NewsGroupListActivity again = Robolectric.buildActivity(NewsGroupListActivity.class, groupsIntent).setup().get();
            GridView grid2 = again.findViewById(R.id.gridview);
            waitUntil(() -> grid2.getAdapter() != null);
            idle();
            assertEquals(3, grid2.getChildCount());
            assertEquals("سیاسی", ((Button) grid2.getChildAt(2)).getText().toString());
        } finally {
            startServer();
        }

        // A group that comes without a colour is stored all the same, and shows black.
        newsgroup plain = new newsgroup();
        plain.id = 4;
        plain.text = "اقتصادی";
        newsgroup_controller table = new newsgroup_controller(app);
        table.insert(plain);
        newsgroup stored4 = null;
        // Keeps the stored row whose id is 4.
        for (newsgroup g : table.selectAll())
            stored4 = g.id == 4 ? g : stored4;
        assertEquals("#000000", stored4.backcolor);
    }
}

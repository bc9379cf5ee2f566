/*
 * Drives the options menus of the group list, news list and news screens. Settings are read and
 * edited in a dialog, stored in preferences, in setting.json and as a pin on the stub server, and
 * then shape the list's paging and the news screen's text and background. Exit goes back to the
 * group list with CLEAR_TOP. Quit, from each menu and from the home back press, asks first; cancel
 * keeps everything, while confirming deletes the database and the seraj folder and kills the
 * process. follow turns each started intent into a built activity, so every step starts from the
 * screen that the previous one launched.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import ralnetra.co.ir.newsreader.models.newsgroup;
import ralnetra.co.ir.newsreader.models.previewnewsmodel;
import ralnetra.co.ir.newsreader.models.setting;
import ralnetra.co.ir.newsreader.utils.news_controller;

/** Settings and exit/quit, through the options menu of the screens. */
public class MenuJobTest extends JobTestBase {

    /**
     * Takes the next started intent, checks which activity it targets, and builds and sets up that
     * activity.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private NewsGroupListActivity groups(NewsReaderActivity home) {
        home.findViewById(R.id.offlineButton).performClick();
        NewsGroupListActivity groups = follow(home, NewsGroupListActivity.class);
        // Waits until the grid holds all three groups.
        waitUntil(() -> groups.gridview.getAdapter() != null && groups.gridview.getAdapter().getCount() == 3);
        return groups;
    }

    private NewsListActivity list(NewsGroupListActivity groups, int groupid) {
        // Walks adapter positions until the group with groupid is found; an id that is not there
        // runs past the end and makes getItem throw.
        int at = 0;
        while (((newsgroup) groups.gridview.getAdapter().getItem(at)).id != groupid)
            at++;
        // The cell comes from getView and is not on screen, but clicking it still fires its
        // listener, which starts the list.
        groups.gridview.getAdapter().getView(at, null, groups.gridview).performClick();
        NewsListActivity list = follow(groups, NewsListActivity.class);
        waitUntil(() -> list.getListAdapter() != null);
        return list;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs the looper after the click so the dialog's handler and anything it posts take effect.
     */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Opens the colour picker from a settings button and clicks the swatch-th child of the
     * picker's content layout; here 6 yields yellow and 5 blue.
     */
    private static void pick(Dialog settings, int button, int swatch) {
        settings.findViewById(button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(swatch).performClick();
    }

    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        NewsGroupListActivity groups = groups(homeAfterFirstRun());
        // Log in once so the stub binds the IMEI (answer 4) and accepts the pin.
        shadowOf(groups).clickMenuItem(R.id.login);
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.editText1)).setText("reporter");
        ((EditText) login.findViewById(R.id.editText2)).setText("rep123");
        press(login, DialogInterface.BUTTON_POSITIVE);
        String configured = app.getString(R.string.successConfiguration);
        // Waits for the success toast, which shows once the login has gone through.
        waitUntil(() -> configured.equals(ShadowToast.getTextOfLatestToast()));

        // Settings on an Activity screen: the defaults (a save cut short left no valid file), then
        // new colours, size, pin, limit, page size.
        try (FileOutputStream cut = app.openFileOutput("setting.json", 0)) {
            // Truncated JSON leaves setting.json unreadable, so the dialog must fall back to the
            // defaults checked next.
            cut.write("{\"FontSize\":".getBytes());
        }
        shadowOf(groups).clickMenuItem(R.id.setting);
        AlertDialog s = dialog();
        assertEquals(app.getString(R.string.setting), shadowOf(s).getTitle().toString());
        // Defaults: white font, black background, empty pin, limit 50, size 10.
        assertEquals("#FFFFFFFF", text(s, R.id.fontColor));
        assertEquals("#FF000000", text(s, R.id.backgroundColor));
        assertEquals("", text(s, R.id.pin));
        assertEquals("50", text(s, R.id.limit));
        assertEquals(10, ((SeekBar) s.findViewById(R.id.azuresize)).getProgress());
        pick(s, R.id.fontColor, 6);
        pick(s, R.id.backgroundColor, 5);
        assertEquals("#FFFFFF00", text(s, R.id.fontColor));
        ((SeekBar) s.findViewById(R.id.azuresize)).setProgress(18);
        ((EditText) s.findViewById(R.id.pin)).setText("4321");
        ((EditText) s.findViewById(R.id.limit)).setText("30");
        // Saving writes preferences and setting.json and sends the pin to the server.
        press(s, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Color.YELLOW, prefs().getInt("fontcolor", 0));
        assertEquals(Color.BLUE, prefs().getInt("background", 0));
        assertEquals(18f, prefs().getFloat("fontsize", 0), 0);
        assertEquals("4321", prefs().getString("pincode", null));
        assertEquals(30, prefs().getInt("limit", 0));
        // The page size is stored as 7 even though it was not edited; the list below pages by it.
        assertEquals(7, prefs().getInt("pagin", 0));
        setting file = setting.read(app);
        assertEquals(Color.YELLOW, file.FontColor);
        assertEquals(Color.BLUE, file.Background);
        assertEquals(7, file.Pagin);
        assertEquals("4321", file.Pin);
        // Reads the stub's users by reflection through store.seed; the user at index 1 now holds
        // the new pin, so the pin did reach the server.
        List<?> users = (List<?>) stub(stub(stub(server, "store"), "seed"), "users");
        assertEquals("4321", stub(users.get(1), "pin"));

        // Previews kept from an earlier run: with them group 1 holds 9 rows, paged by 7.
        news_controller stored = new news_controller(app);
        // Adds six previews, ids 101 to 106; together with the server's rows, group 1 holds 9
        // rows, so the first page shows 7.
        for (int id = 101; id <= 106; id++) {
            previewnewsmodel p = new previewnewsmodel();
            p.newsid = id;
            p.newsgroupid = 1;
            p.pretitle = p.title = p.lead = "خبر " + id;
            p.state = 1;
            stored.insertPreview(p);
        }
        NewsListActivity list = list(groups, 1);
        // The first page holds exactly the page size, 7.
        assertEquals(7, list.getListAdapter().getCount());

        // Settings on a list screen show the stored values; the new size goes to the news screen.
        shadowOf(list).clickMenuItem(R.id.setting);
        s = dialog();
        assertEquals("#FFFFFF00", text(s, R.id.fontColor));
        assertEquals("#FF0000FF", text(s, R.id.backgroundColor));
        assertEquals("4321", text(s, R.id.pin));
        assertEquals("30", text(s, R.id.limit));
        assertEquals(18, ((SeekBar) s.findViewById(R.id.azuresize)).getProgress());
        ((SeekBar) s.findViewById(R.id.azuresize)).setProgress(20);
        pick(s, R.id.fontColor, 10);  // the picker's last button: the default colour, which must be opaque
        pick(s, R.id.backgroundColor, 10);
        server.stop();  // the pin cannot be sent; the settings are kept all the same
        press(s, DialogInterface.BUTTON_POSITIVE);
        startServer();
        // The new size, 20, is kept in setting.json even though the server could not be reached.
        assertEquals(20f, setting.read(app).FontSize, 0);
        int font = prefs().getInt("fontcolor", 0), background = prefs().getInt("background", 0);
        // Both colours chosen from the default button come out fully opaque.
        assertEquals(0xFF, Color.alpha(font));
        assertEquals(0xFF, Color.alpha(background));

        // The last row of the first page is server item 3.
        previewnewsmodel row = (previewnewsmodel) list.getListAdapter().getItem(6);
        assertEquals(3, row.newsid);
        list.getListView().performItemClick(null, 6, 0);
        NewsActivity news = follow(list, NewsActivity.class);
        TextView body = news.findViewById(R.id.news_context);
        waitUntil(() -> body.getText().length() > 0);
        // The news screen takes the stored size and colours for its body text and root background.
        assertEquals(20f, body.getTextSize(), 0.01);
        assertEquals(font, body.getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) news.findViewById(R.id.root).getBackground()).getColor());

        list.findViewById(R.id.next).performClick();
        // The next page holds the remaining 2 of the 9 rows.
        waitUntil(() -> list.getListAdapter().getCount() == 2);
    }

    /** Menu exit goes back to a working group list (CLEAR_TOP). */
    private void exitTo(Activity from) {
        // Clicks exit and checks that the started intent carries CLEAR_TOP, then follows it and
        // waits until the group list shows all three groups again.
        shadowOf(from).clickMenuItem(R.id.exit);
        Intent back = shadowOf(from).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NewsGroupListActivity groups = follow(from, NewsGroupListActivity.class);
        waitUntil(() -> groups.gridview.getAdapter() != null && groups.gridview.getAdapter().getCount() == 3);
    }

    /** Quit asks first: cancel keeps everything; confirming deletes seraj.db and the seraj folder and kills the process. */
    private void quit(Runnable ask) throws Exception {
        // The news_controller is built so that seraj.db is present for the check in the loop.
        new news_controller(app);
        File seraj = new File(Environment.getExternalStorageDirectory(), "seraj");
        new File(seraj, "thumbs").mkdirs();
        new File(seraj, "thumbs/t.jpg").createNewFile();
        File db = app.getDatabasePath("seraj.db");
        // Clears earlier kill records so that each call starts from no kill.
        ShadowProcess.clearKilledProcesses();
        // The first pass answers no and the second yes; the checks at the top of the second pass
        // prove that cancelling kept the database, the folder and the process.
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(db.exists() && seraj.exists());
            assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
            ask.run();
            AlertDialog question = dialog();
            assertEquals(app.getString(R.string.really_quit), shadowOf(question).getMessage().toString());
            press(question, answer);
        }
        assertFalse(db.exists());
        assertFalse(seraj.exists());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitAndQuit() throws Exception {
        NewsReaderActivity home = homeAfterFirstRun();
        NewsGroupListActivity groups = groups(home);
        NewsListActivity list = list(groups, 2);
        // Opens the first row's news screen so its menu can be tested as well.
        list.getListView().performItemClick(null, 0, 0);
        NewsActivity news = follow(list, NewsActivity.class);
        exitTo(list);
        exitTo(news);

        // The kill is only recorded by the shadow, so the same objects carry on, and each call
        // first remakes the files that the previous confirm deleted.
        quit(() -> shadowOf(news).clickMenuItem(R.id.quite));
        quit(() -> shadowOf(list).clickMenuItem(R.id.quite));
        quit(() -> shadowOf(groups).clickMenuItem(R.id.quite));
        quit(home::onBackPressed);
    }
}

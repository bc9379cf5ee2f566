/*
 * Drives the login dialog from the home, group list and news list screens, and the registration
 * screen, against the stub server. Each attempt is checked by its toast, the app's current user
 * and rights, and the next activity started. home() must run first in each test, since groupList
 * and logins from home use the activity it stores. The toast-waiting helpers reset the toast
 * record first, so each wait ends on that attempt's toast and not an older one.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import ralnetra.co.ir.newsreader.models.user;
import ralnetra.co.ir.newsreader.utils.usermanager;

/** Login (home, group list, list screen) and registration. */
public class AccountTest extends JobTestBase {
    private NewsReaderActivity home;

    /** Home screen with the mobile number and a device code stored, as after a first run. */
    private NewsReaderActivity home() {
        home = homeAfterFirstRun();
        return home;
    }

    private NewsGroupListActivity groupList() {
        home.findViewById(R.id.offlineButton).performClick();
        // getNextStartedActivity takes the intent that the offline button started, so it is not
        // left for a later assertStarts.
        NewsGroupListActivity g = Robolectric.buildActivity(NewsGroupListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Three children means the three groups have been drawn.
        waitUntil(() -> ((GridView) g.findViewById(R.id.gridview)).getChildCount() == 3);
        return g;
    }

    /** Taps the second group button (group 2) and opens the screen it starts. */
    private NewsListActivity tapGroup2(NewsGroupListActivity g) {
        ((GridView) g.findViewById(R.id.gridview)).getChildAt(1).performClick();
        return Robolectric.buildActivity(NewsListActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog openLogin(Activity a) {
        // The home screen has a login button; the other screens open the dialog from the options
        // menu.
        if (a instanceof NewsReaderActivity) a.findViewById(R.id.logginButton).performClick();
        else shadowOf(a).clickMenuItem(R.id.login);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills and confirms the screen's login dialog; returns the toast it ends with. */
    private String login(Activity a, String username, String password) {
        AlertDialog d = openLogin(a);
        ((EditText) d.findViewById(R.id.editText1)).setText(username);
        ((EditText) d.findViewById(R.id.editText2)).setText(password);
        ShadowToast.reset();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Checks the user id and, in order, the group ids the user may insert into and confirm in.
     */
    private void assertUser(int userid, int[] insert, int[] confirm) {
        user u = app.getCurrentUser();
        assertTrue(app.getAuthenticated());
        assertEquals(userid, (int) u.userid);
        assertArrayEquals(insert, u.newsgroupAvailableForInsert);
        assertArrayEquals(confirm, u.newsgroupAvailableForConfirm);
    }

    private void assertLoggedOut() {
        assertFalse(app.getAuthenticated());
        assertEquals("defaultuser", app.getCurrentUser().username);  // no user: the app's guest
    }

    private static void assertStarts(Class<?> cls, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // A group list started from these screens must be in online mode.
        if (cls == NewsGroupListActivity.class) assertEquals("online", next.getStringExtra("mode"));
    }

    @Test
    public void logInFromHomeGroupListAndListScreen() {
        home();
        // Admin logging in from home gets the success toast, user 1 with rights in groups 1 to 3,
        // and a started group list.
        assertEquals(app.getString(R.string.successConfiguration), login(home, "admin", "admin123"));
        assertUser(1, new int[]{1, 2, 3}, new int[]{1, 2, 3});
        assertStarts(NewsGroupListActivity.class, home);
        NewsGroupListActivity groups = groupList();
        // Reporter logging in from the group list gets user 2, insert rights only in group 2, and
        // no confirm rights.
        assertEquals(app.getString(R.string.successConfiguration), login(groups, "reporter", "rep123"));
        assertUser(2, new int[]{2}, new int[]{});
        NewsListActivity list = tapGroup2(groups);
        // The list screen answers a good login with the welcome message instead, and also starts
        // the group list.
        assertEquals(app.getString(R.string.welcomMessage), login(list, "admin", "admin123"));
        assertUser(1, new int[]{1, 2, 3}, new int[]{1, 2, 3});
        assertStarts(NewsGroupListActivity.class, list);
    }

    @Test
    public void loginDialogsRefuseBadInputAndShowServerErrors() {
        home();
        new usermanager(home).login("admin", "admin123"); // admin's phone is this device
        NewsGroupListActivity groups = groupList();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        for (Activity a : new Activity[]{home, groups, tapGroup2(groups)}) {
            // Each row holds a username, a password and the name of the string resource expected
            // as the toast; the 13-letter name is over the length limit.
            String[][] refused = {{"", "x", "mustEnterUsername"}, {"abcdefghijklm", "x", "tooMuchLengthofUsername"},
                    {"admin", "", "mustEnterPassword"}};
            for (String[] r : refused) {
                String toast = login(a, r[0], r[1]);
                // The resource is looked up by name, so the table can hold it as text.
                assertEquals(a.getString(a.getResources().getIdentifier(r[2], "string", a.getPackageName())), toast);
                assertFalse("nothing sent", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
            // An unknown stored device code makes the server's answer show as a broken connection.
            prefs().edit().putString("code14", "UnknownCode123").commit();
            assertEquals(app.getString(R.string.connectionBroken), login(a, "admin", "admin123"));
            shadowOf(phone).setDeviceId("490154203237518"); // next try must fetch a new code, else 5 again
            // A device id other than the one admin is bound to gives the invalid-device toast.
            assertEquals(app.getString(R.string.invalidDevice), login(a, "admin", "admin123"));
            shadowOf(phone).setDeviceId(IMEI);
            assertEquals(app.getString(R.string.invalidUserAndPassword), login(a, "admin", "wrong"));
            // None of these failures starts another screen or leaves anyone logged in.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertLoggedOut();
        }
        server.stop(); // no answer at all: the fatal-error toast, logged out, no crash
        login(home, "admin", "admin123");
        // login() returns on the first toast, so this waits for the fatal-error toast itself.
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.fatalError)));
        assertFalse(app.getAuthenticated());
        // Brings the stub server back up.
        startServer();
    }

    private void fill(RegisterActivity r, String username, String password, String confirm, String pin) {
        // Ids and values pair up by index: first name, last name, username, password,
        // confirmation, email and PIN.
        int[] ids = {R.id.firstname, R.id.lastname, R.id.username, R.id.password, R.id.confirmpassword, R.id.email, R.id.pin};
        String[] values = {"Sara", "Ahmadi", username, password, confirm, "sara@example.com", pin};
        for (int i = 0; i < ids.length; i++) ((EditText) r.findViewById(ids[i])).setText(values[i]);
        ShadowToast.reset();
        r.findViewById(R.id.register).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
    }

    private RegisterActivity register(Intent i) {
        // The intent must target the registration screen before it is built.
        assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, i).setup().get();
    }

    @Test
    public void registerFromEveryEntryAndGoOnToGroupList() {
        home();
        // The login dialog's neutral button leads to registration; idle lets the click's posted
        // work run before the check.
        openLogin(home).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertStarts(RegisterActivity.class, home);
        NewsGroupListActivity groups = groupList();
        NewsListActivity list = tapGroup2(groups);
        // From the group list and the news list, both the info menu item and the login dialog's
        // neutral button open registration.
        for (Activity a : new Activity[]{groups, list}) {
            shadowOf(a).clickMenuItem(R.id.info);
            assertStarts(RegisterActivity.class, a);
            openLogin(a).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertStarts(RegisterActivity.class, a);
        }
        home.findViewById(R.id.register).performClick();
        RegisterActivity r = register(shadowOf(home).getNextStartedActivity());
        fill(r, "sara", "pw1", "pw1", "1234");
        // A valid form shows the welcome toast, starts the group list and finishes the
        // registration screen.
        assertEquals(app.getString(R.string.welcomMessage), ShadowToast.getTextOfLatestToast());
        assertStarts(NewsGroupListActivity.class, r);
        assertTrue(r.isFinishing());
        // the server bound the new account to this device: it logs in with 0, not 4
        assertEquals(0, new usermanager(home).login("sara", "pw1").error);

        RegisterActivity r2 = register(new Intent(home, RegisterActivity.class));
        // The PIN "12" gets the invalid-PIN toast, yet registration still goes through and omid
        // ends up logged in.
        fill(r2, "omid", "pw2", "pw2", "12");
        assertEquals(app.getString(R.string.invalidPin), ShadowToast.getTextOfLatestToast());
        assertStarts(NewsGroupListActivity.class, r2);
        assertTrue(app.getAuthenticated());
        assertEquals("omid", app.getCurrentUser().username);
    }

    @Test
    public void registerRefusesBadFormsAndShowsServerErrors() {
        home();
        RegisterActivity r = register(new Intent(home, RegisterActivity.class));
        fill(r, "", "pw", "pw", "1234");
        assertEquals(app.getString(R.string.mustEnterUsername), ShadowToast.getTextOfLatestToast());
        fill(r, "abcdefghijklm", "pw", "pw", "1234");
        assertEquals(app.getString(R.string.tooMuchLengthofUsername), ShadowToast.getTextOfLatestToast());
        // The confirmation differs from the password only by a trailing space, which is enough for
        // a mismatch.
        fill(r, "sara", "pw", "pw ", "1234");
        assertEquals(app.getString(R.string.passwordNotMatch), ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown for these three refusals.
        assertNull("nothing sent", ShadowDialog.getLatestDialog());
        // An existing username is refused by the server with the invalid-user toast, and no one is
        // logged in.
        fill(r, "admin", "pw", "pw", "1234");
        assertEquals(app.getString(R.string.invalidUserAndPassword), ShadowToast.getTextOfLatestToast());
        assertLoggedOut();
        server.stop();
        // With no server, the screen shows the fatal-error toast, starts nothing and stays open.
        fill(r, "sara", "pw", "pw", "1234");
        assertEquals(app.getString(R.string.fatalError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(r).getNextStartedActivity());
        assertFalse(r.isFinishing());
        startServer();
    }
}

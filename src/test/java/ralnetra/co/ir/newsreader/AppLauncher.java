/*
 * Starts the stub news server on the port of the app's base URL and launches the package's first
 * launcher activity. It prints the activity's title and the text of its visible views, then the
 * same for each dialog still showing. The server is stopped in finally, so it goes away even when
 * the launch throws.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import newsstub.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Start command: launches the app's launcher activity against the stub server and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NewsServer server = NewsServer.start(Uri.parse(app.getString(R.string.baseURL)).getPort());
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            // Takes the first match; an app with no launcher activity fails here with an
            // exception.
            String name = found.get(0).activityInfo.name;
            System.out.println("Application: " + app.getClass().getName() + ", launcher activity: " + name);
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // setup runs the activity through create, start and resume, so dialogs it shows on
            // start are already up.
            Activity activity = Robolectric.buildActivity(cls, main.setClassName(app, name)).setup().get();
            System.out.println("== screen " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            // Dialogs dismissed during startup are still in this list, which is why isShowing is
            // checked.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== dialog");
                    print(dialog.getWindow().getDecorView());
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // EditText is tested before TextView because it is one; its hint is printed in brackets
        // instead of its text. A TextView with empty text prints nothing.
        if (view instanceof EditText)
            System.out.println("[" + ((EditText) view).getHint() + "]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        // Children are printed depth first, in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

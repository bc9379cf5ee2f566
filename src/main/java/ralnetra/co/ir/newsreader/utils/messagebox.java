/*
 * Shows a modal alert whose body is inflated from the messagebox layout, with the given title and
 * message text. Its single positive button closes the dialog and finishes the activity that was
 * passed in. Because of that, show suits cases where the screen should end once the user
 * acknowledges the message.
 */
package ralnetra.co.ir.newsreader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ralnetra.co.ir.newsreader.R;

public class messagebox {

    Activity activity;
    AlertDialog.Builder alert;
    public messagebox()
    {

    }

    public void show(Activity act,String title,String message)
    {
        alert=new AlertDialog.Builder(act);
        // Stored so that the anonymous listener can reach it; each call to show replaces it.
        activity=act;
        alert.setTitle(title);
        LayoutInflater inflater=LayoutInflater.from(act);
        View dialogView=inflater.inflate(R.layout.messagebox, null);
        TextView textBox=(TextView) dialogView.findViewById(R.id.message);
        textBox.setText(message);
        alert.setView(dialogView);
        alert.setPositiveButton("تایید", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Ends the calling activity, not just the dialog.
                activity.finish();
            }
        });
        alert.create().show();

    }
}

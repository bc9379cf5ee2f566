/*
 * Provides the options menu, the settings dialog and the quit handling for activities that extend
 * it. Choosing the settings item builds a dialog from the setting layout and fills it from a
 * setting object whose fields are overwritten with values from a shared preferences file. On
 * confirm, every control is read back, and the values are saved through setting.save and into the
 * same preferences, and the pin is sent through usermanager. The color buttons carry their color
 * as an Integer tag, which the color picker listener rewrites and the confirm handler reads.
 * Quitting asks for confirmation, then clears the current user, deletes local data and kills the
 * process.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ralnetra.co.ir.newsreader.models.imagesize;
import ralnetra.co.ir.newsreader.models.setting;
import ralnetra.co.ir.newsreader.models.size;
import ralnetra.co.ir.newsreader.utils.ColorPickerDialog;
import ralnetra.co.ir.newsreader.utils.usermanager;

public class BaseActivity extends Activity {
    /**
     * Shared by both color buttons. It opens a color picker and, on a choice, stores the color as
     * the clicked button's Integer tag (later read by the confirm handler), paints the button with
     * it and shows it as hex text, so 0xFFFF0000 shows as #FFFF0000.
     */
    View.OnClickListener chooiseColor = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ColorPickerDialog colorpicker = new ColorPickerDialog(BaseActivity.this,
                    new ColorPickerDialog.OnColorChangedListener() {
                        @Override
                        public void colorChanged(String key, int color) {
                            v.setTag(color);
                            v.setBackgroundColor(color);
                            ((Button)v).setText("#" + Integer.toHexString(color).toUpperCase());
                        }
                    }, "Red", 224411, 556622);
            colorpicker.show();
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu comes from R.layout.menu; returning true lets it be shown.
        getMenuInflater().inflate(R.layout.menu, menu);
        return true;
    }


    /**
     * Dispatches on the menu item's id; every branch falls through to the final return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LayoutInflater factory = LayoutInflater.from(this);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        if (item.getItemId() == R.id.help) {

        } else if (item.getItemId() == R.id.setting) {


            // Inflated with no parent because it becomes the dialog's content view below; the
            // confirm handler later finds its controls again by id.
            View settingView = factory.inflate(R.layout.setting, null);

            Button fontColor = (Button) settingView.findViewById(R.id.fontColor);
            Button backGround = (Button) settingView.findViewById(R.id.backgroundColor);

            Spinner spinner = (Spinner) settingView.findViewById(R.id.screen_res);
            // Each item must be a size, since the confirm handler casts the selected item back to
            // size.
            ArrayAdapter<?> adapter = new ArrayAdapter<>(
                    BaseActivity.this,
                    android.R.layout.select_dialog_singlechoice, new imagesize().getSizes());
            spinner.setAdapter(adapter);


            // Allowed items-per-page values. On confirm the chosen string is parsed into
            // settings.Pagin, so each entry must stay a plain integer.
            List<String> items = new ArrayList<String>();
            items.add("7");
            items.add("21");
            items.add("56");
            items.add("70");
            items.add("105");


            Spinner pagin = (Spinner) settingView.findViewById(R.id.numberofitem);

            ArrayAdapter<?> paginadapter = new ArrayAdapter<>(
                    BaseActivity.this,
                    android.R.layout.select_dialog_singlechoice, items);
            pagin.setAdapter(paginadapter);

            // Both buttons share one listener, which works on whichever view was clicked.
            fontColor.setOnClickListener(chooiseColor);
            backGround.setOnClickListener(chooiseColor);

            // Final because the confirm listener below writes the collected values back into this
            // same object.
            final setting settings = setting.read(BaseActivity.this);

            // Preference values replace what setting.read returned. The defaults are a black
            // background, white font, empty pin, limit 50 and font size 10.
            SharedPreferences prefs = getSharedPreferences("azure3bt.com", MODE_PRIVATE);
            settings.Background = prefs.getInt("background", Color.BLACK);
            settings.FontColor = prefs.getInt("fontcolor", Color.WHITE);
            settings.Pin = prefs.getString("pincode", "");
            settings.Limit = prefs.getInt("limit", 50);
            settings.FontSize = prefs.getFloat("fontsize", 10);

            ((Button) settingView.findViewById(R.id.fontColor)).setText("#" + Integer.toHexString(settings.FontColor).toUpperCase());
            ((Button) settingView.findViewById(R.id.fontColor)).setTextColor(settings.FontColor);
            ((Button) settingView.findViewById(R.id.fontColor)).setTag(settings.FontColor);

            // The float font size is truncated for the seek bar, so a stored 12.7 shows as 12.
            final SeekBar seek = (SeekBar) settingView.findViewById(R.id.azuresize);
            seek.setProgress((int) settings.FontSize);

            ((Button) settingView.findViewById(R.id.backgroundColor)).setText("#" + Integer.toHexString(settings.Background).toUpperCase());
            ((Button) settingView.findViewById(R.id.backgroundColor)).setTextColor(settings.Background);
            ((Button) settingView.findViewById(R.id.backgroundColor)).setTag(settings.Background);

            ((EditText) settingView.findViewById(R.id.pin)).setText(settings.Pin);

            EditText limit = (EditText) settingView.findViewById(R.id.limit);
            limit.setText(Integer.toString(settings.Limit));

            alert.setTitle(R.string.setting);
            alert.setView(settingView);

            // On confirm, every value is read back from the views, and a missing or unparsable
            // entry falls back to a default.
            alert.setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Object fontColor = ((Button) settingView.findViewById(R.id.fontColor)).getTag();

                            // 640x480 is kept when the resolution spinner has no selection.
                            int height = 480;
                            int width = 640;

                            Spinner spinner = (Spinner) settingView.findViewById(R.id.screen_res);

                            size selectedSize = (size) spinner.getSelectedItem();

                            if (selectedSize != null) {
                                height = selectedSize.height;
                                width = selectedSize.width;
                            }


                            // The tag is the Integer set either at dialog setup or by the color
                            // picker; without one, white is used.
                            settings.FontColor = fontColor != null ? ((Integer) fontColor).intValue() : Color.WHITE;
                            float fontSize = 10;
                            try {
                                fontSize = ((SeekBar) settingView.findViewById(R.id.azuresize)).getProgress();

                                // Progress below 10 is raised to 10, so a progress of 4 saves 10
                                // and 18 saves 18.
                                if (fontSize < 10)
                                    fontSize = 10;
                            } catch (NumberFormatException e) {

                            }
                            settings.FontSize = fontSize;

                            Object background = ((Button) settingView.findViewById(R.id.backgroundColor)).getTag();
                            settings.Background = background != null ? ((Integer) background).intValue() : Color.BLACK;

                            // 12 is kept when the limit text is not an integer: "abc" gives 12,
                            // "30" gives 30.
                            int limitTx = 12;
                            try {
                                limitTx = Integer.parseInt(((EditText) settingView.findViewById(R.id.limit)).getText().toString());
                            } catch (NumberFormatException e) {

                            }

                            Spinner pagin = (Spinner) settingView.findViewById(R.id.numberofitem);
                            // The selected string is one of the five values listed above and is
                            // parsed into Pagin below.
                            String paginText = pagin.getSelectedItem().toString();
                            settings.Limit = limitTx;
                            settings.Pin = ((EditText) settingView.findViewById(R.id.pin)).getText().toString();
                            settings.Height = height;
                            settings.Width = width;
                            settings.Pagin = Integer.parseInt(paginText);
                            // The values are stored twice: through setting.save and into the
                            // preferences file that is read when the dialog opens.
                            settings.save(settings, BaseActivity.this);

                            SharedPreferences prefs = getSharedPreferences("azure3bt.com", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putFloat("fontsize", settings.FontSize);
                            editor.putInt("fontcolor", settings.FontColor);
                            editor.putInt("background", settings.Background);
                            editor.putString("pincode", settings.Pin);
                            editor.putInt("limit", settings.Limit);
                            // Height, width and pagin are written here, but opening the dialog
                            // reads back only background, font color, pin, limit and font size.
                            editor.putInt("height", height);
                            editor.putInt("width", width);
                            editor.putInt("pagin", settings.Pagin);
                            // The pin is sent with the code14 preference value (empty if unset)
                            // before the editor is committed.
                            new usermanager(BaseActivity.this).sendPinCode(settings.Pin, getSharedPreferences("azure3bt.com", MODE_PRIVATE).getString("code14", ""));
                            editor.commit();

                        }
                    });

            alert.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            alert.show();
        } else if (item.getItemId() == R.id.info) {

            // The info item opens RegisterActivity.
            startActivity(new Intent(BaseActivity.this, RegisterActivity.class));


        } else if (item.getItemId() == R.id.exit) {

            // Exit returns to NewsGroupListActivity; on that screen itself it does nothing.
            if (this instanceof NewsGroupListActivity) {
            } else {
                finishActivity(0);
                Intent intent = new Intent(BaseActivity.this, NewsGroupListActivity.class);
                // CLEAR_TOP closes the activities above an existing NewsGroupListActivity in the
                // task instead of stacking a new one on top. The app's current mode is passed
                // along as the mode extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mode", ((NewsReaderApp) getApplication()).getMode());
                startActivity(intent);
            }


        } else if (item.getItemId() == R.id.login) {


        } else if (item.getItemId() == R.id.quite) {
            askQuit();

        }

        return false;
    }

    public static void closeAllBelowActivities(Activity current) {

        boolean keepWalking = true;
        // Only the parents are finished, never current itself. If current has no parent, nothing happens.
        Activity below = current.getParent();
        if (below != null) {

            // Logs the first parent's class to standard output.
            System.out.println("Below Parent: " + below.getClass());

            // Finishes each parent in turn; the loop ends when getParent() fails on a null parent
            while (keepWalking) {

                Activity temp = below;
                try {
                    // The next parent is fetched before temp is finished, so the walk continues
                    // from temp's parent.
                    below = temp.getParent();

                    temp.finish();

                } catch (Exception ex) {
                    keepWalking = false;
                }

            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back asks to quit only on NewsGroupListActivity; on the other screens that do not
        // override it, the back key does nothing.
        if (this instanceof NewsGroupListActivity) {
            askQuit();
        }
    }

    /** The quit question of the back key and the menu's quit item: confirm runs exit(). */
    void askQuit() {
            // Cancel passes a null listener, so it only closes the dialog.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.quit)
                    .setMessage(R.string.really_quit)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exit();
                        }


                    })
                    .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Ends the app; askQuit calls it from its confirm button.
     */
    public void exit() {

        // The default back action finishes this activity first.
        super.onBackPressed();

        final NewsReaderApp app = ((NewsReaderApp) getApplication());
        // Clears the current user before the local data is removed.
        app.setCurrentUser(null);

        // Any failure while deleting the database or the external seraj folder is caught, so the
        // process is still killed afterwards.
        try {
            deleteDatabase("seraj.db");
            DeleteRecursive(new File(Environment.getExternalStorageDirectory() + "/seraj/"));

        } catch (Exception ex) {

        }
        android.os.Process.killProcess(android.os.Process.myPid());
        finishActivity(0);


    }

    /**
     * Deletes a directory tree depth first. Each child directory is emptied and removed by the
     * recursive call before its parent is removed, since a directory that still holds files cannot
     * be deleted. A plain file passed in directly is left alone; only files found inside a
     * directory are deleted.
     */
    void DeleteRecursive(File fileOrDirectory) {

        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + fileOrDirectory.getPath());

        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File temp = new File(fileOrDirectory, children[i]);
                if (temp.isDirectory()) {
                    Log.d("DeleteRecursive", "Recursive Call" + temp.getPath());
                    DeleteRecursive(temp);
                } else {
                    Log.d("DeleteRecursive", "Delete File" + temp.getPath());

                    //delete the file
                    if (temp.delete() == false) {
                        // A failed file delete is only logged, and the loop goes on with the next
                        // child.
                        Log.d("DeleteRecursive", "DELETE FAIL");
                    }
                }
            }

            // The result is not checked; this delete fails if any child could not be removed.
            fileOrDirectory.delete();
        }
    }


}

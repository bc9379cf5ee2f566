/*
 * Starts the screens that the other tests do not reach through a button, each with a hand-built
 * intent, and checks what it does with its extras. put copies a stub media file into seraj/ on
 * external storage, and start builds an activity with its component set by name. One test runs the
 * whole sequence, and later steps rely on earlier ones: the messagebox step finishes the
 * SendSMSActivity built before it, and the BrowserResourceActivity slots live in app, cleared once
 * by clearButton and then kept across visits.
 */
package ralnetra.co.ir.newsreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import ralnetra.co.ir.newsreader.utils.messagebox;

/** The screens only reached through explicit intents. */
public class OtherScreensJobTest extends JobTestBase {

    /**
     * Copies from stubs/media, relative to the working directory, into a folder it creates first,
     * replacing any file already there.
     */
    private static File put(String media, String relative) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "seraj/" + relative);
        f.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/media", media), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /**
     * new Intent(extras) copies the extras into a new intent, so setting the component leaves the
     * caller's intent as it was.
     */
    private static <T extends Activity> T start(Class<T> type, Intent extras) {
        return Robolectric.buildActivity(type, new Intent(extras).setClassName("ralnetra.co.ir.newsreader", type.getName()))
                .setup().get();
    }

    @Test
    public void screensReachedOnlyThroughIntents() throws Exception {
        // ShowImage decodes the local file named by "contenturl" (a 48x48 jpeg).
        File thumb = put("thumb.jpg", "thumbs/t.jpg");
        ShowImage image = start(ShowImage.class, new Intent().putExtra("contenturl", thumb.getPath()));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) image.findViewById(R.id.imageView1)).getDrawable();
        assertEquals(48, shown.getBitmap().getWidth());

        // ShowGallery shows the decodable files of seraj/<newsid>/ and drops the rest.
        put("image-red.jpg", "7/a.jpg");
        put("image-blue.jpg", "7/b.jpg");
        ShowGallery gallery = start(ShowGallery.class,
                new Intent().putExtra("images", new String[] {"a.jpg", "missing.jpg", "b.jpg"}).putExtra("newsid", 7));
        Gallery strip = gallery.findViewById(R.id.examplegallery);
        assertEquals(2, strip.getAdapter().getCount());
        assertNotNull(((ImageView) gallery.findViewById(R.id.ImageView01)).getDrawable());

        // ShowVideo plays seraj/<filename>; without a filename it goes on to the video list.
        ShowVideo video = start(ShowVideo.class, new Intent().putExtra("filename", "3/v.mp4"));
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView1));
        // The path is seraj/ followed by filename, so the item's folder is part of the filename
        // extra.
        assertEquals(Environment.getExternalStorageDirectory() + "/seraj/3/v.mp4", player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        ShowVideo noFile = start(ShowVideo.class, new Intent());
        assertTrue(noFile.isFinishing());
        assertEquals(ShowAudioList.class.getName(),
                shadowOf(noFile).getNextStartedActivity().getComponent().getClassName());

        // SendSMSActivity shows its form.
        SendSMSActivity sms = start(SendSMSActivity.class, new Intent());
        for (int id : new int[] {R.id.button1, R.id.contacts, R.id.txtMessage})
            assertEquals(View.VISIBLE, sms.findViewById(id).getVisibility());

        // utils.messagebox: one button, which finishes the activity.
        new messagebox().show(sms, "عنوان", "پیام");
        AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("پیام", ((TextView) box.findViewById(R.id.message)).getText().toString());
        // A one-button box: the negative button is hidden rather than removed.
        assertEquals(View.GONE, box.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(sms::isFinishing);

        // BrowserResourceActivity keeps the picked file (a file:// URI) per slot.
        app.clearButton();
        BrowserResourceActivity browse = start(BrowserResourceActivity.class, new Intent().putExtra("ngid", 2));
        Button file1 = browse.findViewById(R.id.file1);
        // thumb keeps its default label because its slot is empty.
        assertEquals("Open files", ((Button) browse.findViewById(R.id.thumb)).getText().toString());

        file1.performClick();
        Intent picker = shadowOf(browse).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(browse).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/DCIM/clip.mp4")));
        assertEquals("/sdcard/DCIM/clip.mp4", file1.getText().toString());
        assertEquals("/sdcard/DCIM/clip.mp4", app.getButtons().get(R.id.file1));
        assertNull(app.getButtons().get(R.id.thumb));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/sdcard/DCIM/clip.mp4"));

        // A second pick replaces the first, and the slot survives a new visit.
        file1.performClick();
        shadowOf(browse).receiveResult(shadowOf(browse).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/DCIM/wedding.3gp")));
        assertEquals("/sdcard/DCIM/wedding.3gp", app.getByKey(R.id.file1));
        BrowserResourceActivity again = start(BrowserResourceActivity.class, new Intent().putExtra("ngid", 2));
        assertEquals("/sdcard/DCIM/wedding.3gp", ((Button) again.findViewById(R.id.file1)).getText().toString());
        // So does a file handed in with the start intent.
        BrowserResourceActivity handed = start(BrowserResourceActivity.class, new Intent().putExtra("ngid", 2)
                .putExtra("currentid", Integer.toString(R.id.file1)).putExtra("file", "/sdcard/DCIM/holiday.mp4"));
        assertEquals("/sdcard/DCIM/holiday.mp4", ((Button) handed.findViewById(R.id.file1)).getText().toString());
        assertEquals("/sdcard/DCIM/holiday.mp4", app.getByKey(R.id.file1));

        // A pick that returns after the screen was recreated reaches its slot, under the file's real name.
        ActivityController<BrowserResourceActivity> c = Robolectric.buildActivity(BrowserResourceActivity.class,
                new Intent(app, BrowserResourceActivity.class).putExtra("ngid", 2)).setup();
        c.get().findViewById(R.id.thumb).performClick();
        Intent thumbPicker = shadowOf(c.get()).getNextStartedActivity();
        // recreate replaces the activity that started the picker, so the result goes to the new
        // instance and must still find the thumb slot.
        c.recreate();
        shadowOf(c.get()).receiveResult(thumbPicker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/روز اول.jpg"))));
        // The stored path is decoded, keeping the space and the Persian letters of the file name
        // rather than their percent-encoded form.
        assertEquals("/sdcard/DCIM/روز اول.jpg", app.getByKey(R.id.thumb));

        // Confirm goes on to CreateNewsActivity with the group.
        again.findViewById(R.id.confirmResource).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(CreateNewsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("newsgroupid", -1));
        assertTrue(again.isFinishing());
    }
}

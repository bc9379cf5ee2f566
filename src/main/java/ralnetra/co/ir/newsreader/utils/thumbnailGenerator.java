package ralnetra.co.ir.newsreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a scaled-down copy of an image under <external storage>/seraj/thumbs/, with the same file
 * name. A path that holds no decodable image is left alone.
 */
public class thumbnailGenerator {
    private static final int THUMB_WIDTH = 120;

    public static void generateThumbnail(Context context, String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null)
            return;
        int width = Math.min(THUMB_WIDTH, source.getWidth());
        int height = Math.max(1, source.getHeight() * width / source.getWidth());
        Bitmap thumb = Bitmap.createScaledBitmap(source, width, height, true);
        File folder = new File(Environment.getExternalStorageDirectory() + "/seraj/thumbs/");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, new File(path).getName()))) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException ex) {
            logger.log(thumbnailGenerator.class, ex.getMessage());
        }
    }
}

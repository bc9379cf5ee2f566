/*
 * Persists display and reading preferences as JSON in the app's private setting.json file. save
 * writes this instance with Gson and overwrites the file. The static read parses it back, and on
 * any problem falls back to a fresh object whose numbers are 0 and whose Pin is null. Both methods
 * spell out the same file name, so renaming it in one place breaks the round trip.
 */
package ralnetra.co.ir.newsreader.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class setting
{
    @SerializedName("Width")
    public int Width;
    @SerializedName("Height")
    public int Height;
    @SerializedName("FontSize")
    public float FontSize;
    @SerializedName("Limit")
    public int Limit;
    @SerializedName("Pin")
    public String Pin;
    @SerializedName("Background")
    public int Background;
    @SerializedName("FontColor")
    public int FontColor;
    @SerializedName("Pagin")
    public int Pagin;

    public void save(setting _object, Context ctx)
    {
        String FILENAME = "setting.json";
        Gson gson = new Gson();
        // The whole object becomes one JSON string, written as bytes in the platform default
        // charset.
        String json = gson.toJson(this);
        FileOutputStream fos;
        try
        {
            // MODE_PRIVATE replaces any existing file, so each save overwrites the previous
            // settings entirely.
            fos = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write(json.getBytes());
            fos.close();
        }
        catch(FileNotFoundException e)
        {
            // Failures are only printed, so the caller cannot tell that the save did not happen.
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new setting with default field values when the file does not exist yet, cannot
     * be read or does not hold valid JSON.
     */
    public static setting read(Context ctx)
    {
        try
        {
            InputStream instream = ctx.openFileInput("setting.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(instream));
            String line;
            StringBuffer content = new StringBuffer("");
            // Each line gets a separator back; JSON parsing ignores the extra whitespace.
            String NL = System.getProperty("line.separator");
            while((line = in.readLine()) != null)
            {
                content.append(line + NL);
            }
            in.close();
            String json = content.toString();
            Gson gson = new Gson();
            instream.close();
            // Gson returns null for an empty file, which gives the defaults too.
            setting stored = gson.fromJson(json, setting.class);
            // Keys missing from the file leave their fields at 0 or null, as in a new object.
            return stored != null ? stored : new setting();
        }
        catch(FileNotFoundException e)
        {
            return new setting();
        }
        catch(JsonSyntaxException e)
        {
            return new setting();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return new setting();
        }
    }
}

/*
 * Gson model of one news group, with its display text, background color string and count of new
 * items.
 */
package ralnetra.co.ir.newsreader.models;

import com.google.gson.annotations.SerializedName;

public class newsgroup
{
    @SerializedName("groupid")
    public int id;
    @SerializedName("grouptext")
    public String text;
    @SerializedName("backcolor")
    public String backcolor;
    @SerializedName("newcount")
    public int newcount;

    @Override
    public String toString()
    {
        // String conversion yields the group text, or null when grouptext was absent.
        return text;
    }
}

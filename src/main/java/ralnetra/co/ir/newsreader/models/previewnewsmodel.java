/*
 * Light Gson model of a news item for listings: ids, titles, lead and thumbnail, with no body or
 * media.
 */
package ralnetra.co.ir.newsreader.models;

import com.google.gson.annotations.SerializedName;

public class previewnewsmodel
{
    @SerializedName("newsid")
    public int newsid;
    @SerializedName("pretitle")
    public String pretitle;
    @SerializedName("title")
    public String title;
    @SerializedName("lead")
    public String lead;
    @SerializedName("thumbnail")
    public String thumbnail;
    /**
     * Unannotated, so Gson reads it from the key newsgroupid.
     */
    public int newsgroupid;
    @SerializedName("state")
    public int state;
}

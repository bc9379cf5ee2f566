/*
 * Gson model for one comment; each field is filled from the JSON key named in its annotation, such
 * as commentid into id.
 */
package ralnetra.co.ir.newsreader.models;

import com.google.gson.annotations.SerializedName;

public class comment
{
    @SerializedName("commentid")
    public int id;
    @SerializedName("postedBy")
    public String postedBy;
    @SerializedName("state")
    public int state;
    @SerializedName("context")
    public String context;
    @SerializedName("publishDate")
    public String publishDate;
    @SerializedName("newsid")
    public int newsid;
    @SerializedName("newstitle")
    public String newstitle;
    /**
     * Kept as a String here, whereas news holds newsgroupid as an int.
     */
    @SerializedName("newsgroupid")
    public String newsgroupid;
}

/*
 * Full news item as read through Gson, with its media URL arrays, comments and group; it
 * implements Serializable so it can also travel as a Java-serialized object.
 */
package ralnetra.co.ir.newsreader.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class news implements Serializable
{
    /**
     * Java serialization compares this value when a news object is read back and rejects streams
     * written with a different one.
     */
    private static final long serialVersionUID = 6964805723364665137L;
    @SerializedName("newsid")
    public int newsid;
    @SerializedName("pretitle")
    public String pretitle;
    @SerializedName("title")
    public String title;
    @SerializedName("lead")
    public String lead;
    @SerializedName("context")
    public String context;
    @SerializedName("publishedDate")
    public int publishdate;
    @SerializedName("userid")
    public String user;
    @SerializedName("thumbnail")
    public String thumbnail;
    @SerializedName("videourl")
    public String[] videourl;
    @SerializedName("imageurl")
    public String[] imageurl;
    @SerializedName("privateState")
    public boolean privateState;
    @SerializedName("rate")
    public int rate;
    /**
     * Fields with no annotation are read from JSON keys spelled like the field.
     */
    public int newsgroupid;
    public int state;
    /**
     * Java serialization of a news object throws NotSerializableException unless this is null,
     * because comment does not implement Serializable.
     */
    public comment[] comments;
    public List<String> tempVideoUrl;
    public List<String> tempImageUrl;
}

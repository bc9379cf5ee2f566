/*
 * Plain holder that pairs a media item's id and path with its mimetype kind.
 */
package ralnetra.co.ir.newsreader.models;

public class Media
{
    public int id;
    public String path;
    public mimetype type;
}

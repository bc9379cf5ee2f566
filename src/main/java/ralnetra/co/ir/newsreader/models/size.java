/*
 * Labeled width and height pair used by the preset table in imagesize.
 */
package ralnetra.co.ir.newsreader.models;

public class size
{
    public int width;
    public int height;
    public String type;

    public size(int width, int height, String type)
    {
        this.width = width;
        this.height = height;
        this.type = type;
    }

    @Override
    public String toString()
    {
        // Height comes first: size(640, 480, "Small") prints Small(480 x 640).
        return type + "(" + height + " x " + width + ")";
    }
}

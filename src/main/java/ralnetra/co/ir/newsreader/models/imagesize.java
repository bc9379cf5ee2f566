/*
 * Table of six preset picture resolutions with labels, filled by getSizes and then read by index
 * through getWidth and getHeight.
 */
package ralnetra.co.ir.newsreader.models;

public class imagesize
{
    size[] data = new size[6];

    public size[] getSizes()
    {
        data[0] = new size(640, 480, "Small");
        data[1] = new size(1280, 960, "1M");
        data[2] = new size(1600, 1200, "2M");
        data[3] = new size(2048, 1536, "3M");
        data[4] = new size(2592, 1944, "5M");
        data[5] = new size(3264, 2448, "8M");
        return data;
    }

    /**
     * Works only after getSizes has filled data, and only for index 0 to 5; otherwise it throws.
     */
    public int getHeight(int index)
    {
        return data[index].height;
    }

    public int getWidth(int index)
    {
        return data[index].width;
    }
}

/*
 * Media kinds; DownloadBase builds a file-name prefix only for video, image and audio.
 */
package ralnetra.co.ir.newsreader.models;

public enum mimetype
{
    image,
    video,
    audio,
    thumb
}

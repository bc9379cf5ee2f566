/*
 * Logs msg at warning level, tagged with the class's simple name, and swallows any exception.
 */
package ralnetra.co.ir.newsreader.utils;

import android.util.Log;

public class logger {
    public static void log(Class<?> type,String msg)
    {
        try {
            Log.w(type.getSimpleName(), msg);
        }catch (Exception ex)
        {}
    }
}

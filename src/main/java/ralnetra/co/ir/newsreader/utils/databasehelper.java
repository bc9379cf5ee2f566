/*
 * Creates and versions the local SQLite database file the controllers share. On first creation it
 * runs five CREATE statements held as string resources. On a version change it drops the
 * newsgroup, news and comments tables and reruns that creation step.
 */
package ralnetra.co.ir.newsreader.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ralnetra.co.ir.newsreader.R;

public class databasehelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "seraj.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * file.
     */
    private static final int DATABASE_VERSION = 1;

    Context context;
    public databasehelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(context.getString(R.string.create_newsgroup));
        db.execSQL(context.getString(R.string.create_news));
        db.execSQL(context.getString(R.string.create_comment));
        db.execSQL(context.getString(R.string.create_preview));
        db.execSQL(context.getString(R.string.create_media));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only these three tables are dropped before onCreate runs all five CREATE statements
        // again.
        db.execSQL("DROP TABLE IF EXISTS newsgroup");
        db.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("DROP TABLE IF EXISTS comments");
        onCreate(db);
    }
}

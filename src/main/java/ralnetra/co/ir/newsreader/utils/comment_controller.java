/*
 * Stores and reads rows of the "comments" SQLite table through a database opened with
 * databasehelper. The constructor opens a writable database and compiles one insert statement,
 * which insert reuses after checking Exists so that an id already present is skipped. selectAll
 * returns every comment of one news item, and news_controller.selectNews calls it to attach
 * comments. updateComment rewrites a row by id using values built in createContentValues.
 */
package ralnetra.co.ir.newsreader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.models.news;

public class comment_controller {
    private static final String KEY_ROWID = "id";
    private static final String TABLE_NAME = "comments";
    /**
     * The placeholders follow this column order, and insert binds positions 1 to 5 in the same
     * order.
     */
    private static final String insert = "insert into " + TABLE_NAME + "(id,newsid,context,publishDate,postedBy) values (?,?,?,?,?)";

    SQLiteDatabase db;
    SQLiteStatement insertStatement;
    Context context;

    public comment_controller(Context context) {
        this.context = context;
        databasehelper dbHelper = new databasehelper(context);
        db = dbHelper.getWritableDatabase();
        // Compiled once per controller and reused by every insert call; each call rebinds all five
        // positions, so no value from an earlier comment carries over.
        insertStatement = db.compileStatement(insert);
    }

    /**
     * Returns the new row id, or 0 when the id is already stored or an exception was logged. A
     * null context makes bindString throw, which is caught, so that case also returns 0.
     */
    public long insert(comment cmnt) {
        try {
            if (!Exists(Integer.toString(cmnt.id))) {
                insertStatement.bindLong(1, cmnt.id);
                insertStatement.bindLong(2, cmnt.newsid);
                insertStatement.bindString(3, cmnt.context);
                // The "0" defaults are written back into cmnt itself, so the caller's object no
                // longer holds null after the call.
                if (cmnt.publishDate == null)
                    cmnt.publishDate = "0";
                insertStatement.bindString(4, cmnt.publishDate);
                if (cmnt.postedBy == null)
                    cmnt.postedBy = "0";
                insertStatement.bindString(5, cmnt.postedBy);
                return insertStatement.executeInsert();
            }

        }catch (Exception ex)
        {
            logger.log(getClass(), ex.getMessage());
        }
        return 0;
    }

    public List<comment> selectAll(int newsid) {
        List<comment> list = new ArrayList<>();
        // Returns an empty list, never null, when the news item has no comments.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE newsid = " + Integer.toString(newsid), null);
        if (cursor.moveToFirst()) {
            do {
                comment temp = new comment();

                // The column positions read here must match the layout of the comments table
                // created from the string resource.
                temp.newsid = cursor.getInt(0);
                temp.id = cursor.getInt(1);
                temp.context = cursor.getString(2);
                temp.publishDate = cursor.getString(3);
                temp.postedBy = cursor.getString(4);
                list.add(temp);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Looks up a comments row by id and copies its columns into a news object. Returns null when
     * no row matches, or when an exception occurs; in that case the message is shown as a toast.
     */
    public news selectNews(int id) {
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id = " + Integer.toString(id), null);
            if (cursor.moveToFirst()) {
                news temp = new news();
                temp.newsid = cursor.getInt(1);
                temp.newsgroupid = cursor.getInt(0);
                temp.pretitle = cursor.getString(2);
                temp.lead = cursor.getString(3);
                temp.title = cursor.getString(4);
                temp.rate = cursor.getInt(6);
                temp.context = cursor.getString(7);
                temp.publishdate = cursor.getInt(8);
                temp.user = Integer.toString(cursor.getInt(9));
                return temp;
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), 20000).show();
        }
        return null;
    }

    /**
     * _id is placed into the query as literal text. The method is true when at least one row has
     * that id.
     */
    public boolean Exists(String _id) {
        String Query = "select 1 from " + TABLE_NAME + " where id = " + _id;
        Cursor cursor = db.rawQuery(Query, null);
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * The row is matched through a bound id argument. Returns true when at least one row changed.
     * A NumberFormatException from createContentValues is not caught here.
     */
    public boolean updateComment(comment n) {
        ContentValues updateValues = createContentValues(n);
        return db.update(TABLE_NAME, updateValues, KEY_ROWID + " = ?", new String[]{Integer.toString(n.id)}) > 0;
    }

    private ContentValues createContentValues(comment n) {
        ContentValues values = new ContentValues();
        values.put(KEY_ROWID, n.id);
        values.put("newsid", n.newsid);
        values.put("context", n.context);
        values.put("publishDate", n.publishDate);
        // postedBy is stored as an integer, so "42" becomes 42, while null or non-numeric text
        // throws NumberFormatException.
        values.put("postedBy", Integer.parseInt(n.postedBy));
        return values;
    }
}

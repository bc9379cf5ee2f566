/*
 * Persists news items, their preview rows and their image and video links in the news, previewnews
 * and media SQLite tables, opened through databasehelper. insert writes a full item and its media
 * rows, or falls back to updateNews when the id already exists; insertPreview does the same for
 * preview rows. Read methods build model objects from cursors by column position. selectNews also
 * loads media lists and uses comment_controller to attach comments. The Exists overloads provide
 * the duplicate checks that run before inserts.
 */
package ralnetra.co.ir.newsreader.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.models.news;
import ralnetra.co.ir.newsreader.models.previewnewsmodel;

public class news_controller {
    private static final String KEY_ROWID = "id";
    private static final String TABLE_NAME = "news";
    private static final String TABLE_NAME_PREVIEW = "previewnews";
    private static final String TABLE_NAME_MEDIA = "media";
    /**
     * insert binds positions 1 to 11 in exactly this column order.
     */
    private static final String insert = "insert into " + TABLE_NAME
            + "(id,newsgroupid,pretitle,lead,title,rate,context,publisheddate,userid,state,privatestate) "
            + "values (?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Before this statement runs, insertMedia uses Exists(newsid, mediaurl) to treat a link as
     * present once its pair of newsid and media URL is stored.
     */
    private static final String insertMedia = "insert into " + TABLE_NAME_MEDIA + " (newsid,mediaurl,mediatype,weburl) "
            + "values (?,?,?,?)";
    private static final String insertPreview = "insert into " + TABLE_NAME_PREVIEW
            + " (id,newsgroupid,pretitle,lead,title,thumbnail,state) "
            + "values (?,?,?,?,?,?,?)";


    SQLiteDatabase db;
    SQLiteStatement insertStatement;
    SQLiteStatement insertPreviewStatenemt;
    SQLiteStatement insertMediaStatement;

    Context context;

    /**
     * Each controller opens its own helper and compiles its statements once; the statements are
     * reused by every insert call on this instance.
     */
    public news_controller(Context context) {
        this.context = context;
        databasehelper dbHelper = new databasehelper(context);
        db = dbHelper.getWritableDatabase();
        insertStatement = db.compileStatement(insert);
        insertPreviewStatenemt = db.compileStatement(insertPreview);
        insertMediaStatement = db.compileStatement(insertMedia);
    }

    // escapes a value for use inside a single-quoted SQL literal
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }


    /**
     * Returns the new row id, or 0 when this newsid and mediaurl pair exists or an exception was
     * logged. A null type or weburl makes bindString throw, so that case also returns 0.
     */
    public long insertMedia(int newsid, String mediaurl, String type,String weburl) {
        try {
            if (!Exists(Integer.toString(newsid),mediaurl)) {
                insertMediaStatement.bindLong(1, newsid);
                insertMediaStatement.bindString(2, mediaurl);
                insertMediaStatement.bindString(3, type);
                insertMediaStatement.bindString(4, weburl);
                return insertMediaStatement.executeInsert();
            }

        }catch (Exception ex)
        {
            logger.log(getClass(), ex.getMessage());
        }
        return 0;
    }

    /**
     * When previewnews already holds the id, the preview row is updated instead. Both that path
     * and any exception return 0.
     */
    public long insertPreview(previewnewsmodel n) {
        try {
            // The id is passed as a bound argument. A count above zero sends the model to
            // updatePreviewnews instead of inserting it.
            boolean result = DatabaseUtils.queryNumEntries(db, TABLE_NAME_PREVIEW, KEY_ROWID + " = ?",
                    new String[]{Integer.toString(n.newsid)}) > 0;
            if (!result) {
                ContentValues values = new ContentValues();
                values.put(KEY_ROWID, n.newsid);
                values.put("newsgroupid", n.newsgroupid);
                values.put("pretitle", n.pretitle);
                values.put("lead", n.lead);
                values.put("title", n.title);
                // A null thumbnail is stored as an empty string.
                values.put("thumbnail", n.thumbnail == null ? "" : n.thumbnail);
                values.put("state", n.state);
                return db.insert(TABLE_NAME_PREVIEW, null, values);
            }else{
                this.updatePreviewnews(
                       n
                );
            }

        }catch (Exception ex)
        {
            logger.log(getClass(), ex.getMessage());
        }
        return 0;
    }


    /**
     * Returns the new row id. When the id already exists, it updates the row through updateNews
     * and returns 0, and it also returns 0 after a logged exception. Media rows are written before
     * the news row itself.
     */
    public long insert(news n) {
        try {
            if (!Exists(Integer.toString(n.newsid))) {
                insertStatement.bindLong(1, n.newsid);
                insertStatement.bindLong(2, n.newsgroupid);
                insertStatement.bindString(3, n.pretitle);
                insertStatement.bindString(4, n.lead);
                insertStatement.bindString(5, n.title);
                // index moves through tempImageUrl only for non-null image URLs. For imageurl {a,
                // null, b}, a pairs with tempImageUrl[0] and b with [1]. tempImageUrl must hold at
                // least that many entries; otherwise the IndexOutOfBoundsException is caught and
                // logged, and 0 is returned.
                int index = 0;
                if(n.imageurl!=null) {
                    for (String imageurl : n.imageurl) {
                        if (imageurl == null)
                            continue;
                        insertMedia(n.newsid, imageurl,"image", n.tempImageUrl.get(index++));
                    }
                }
                if(n.videourl!=null) {
                    // Reset so that video links pair with tempVideoUrl from its first entry.
                    index = 0;
                    for (String videourl : n.videourl) {
                        if (videourl == null)
                            continue;
                        insertMedia(n.newsid, videourl,"video" ,n.tempVideoUrl.get(index++));
                    }
                }
                // insertMedia runs through its own statement, so positions 1 to 5 bound above are
                // still in place for the remaining binds.
                insertStatement.bindLong(6, n.rate);
                insertStatement.bindString(7, n.context);
                insertStatement.bindLong(8, n.publishdate);
                // The item's own user id; SQLite stores the decimal text as an INTEGER.
                if (n.user == null) insertStatement.bindNull(9); else insertStatement.bindString(9, n.user);
                insertStatement.bindLong(10, n.state);
                // The boolean is stored as 1 or 0, and the read methods turn it back into a
                // boolean by comparing with 1.
                insertStatement.bindLong(11,(n.privateState)?1:0);

                return insertStatement.executeInsert();
            }else{
                updateNews(
                        n
                );
            }

        }catch (Exception ex)
        {
            logger.log(getClass(), ex.getMessage());
        }
        return 0;
    }





    /**
     * "LIMIT index,count" skips index rows and returns at most count rows. For example, groupid 3,
     * index 20 and count 10 give the 21st to 30th items of group 3 by newsid. Returns an empty
     * list when nothing matches.
     */
    public List<news> selectPageing(int groupid, int index, int count) {
        List<news> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE newsgroupid = " + Integer.toString(groupid) +
                " ORDER BY newsid LIMIT " + Integer.toString(index) + "," + Integer.toString(count), null);
        if (cursor.moveToFirst()) {
            do {
                news temp = new news();
                // These column positions must match the layout of the news table created from the
                // create_news resource; change both together.
                temp.newsid = cursor.getInt(1);
                temp.newsgroupid = cursor.getInt(0);
                temp.pretitle = cursor.getString(2);
                temp.lead = cursor.getString(3);
                temp.title = cursor.getString(4);
                temp.rate = cursor.getInt(5);
                temp.context = cursor.getString(6);
                temp.publishdate = cursor.getInt(7);
                temp.user = Integer.toString(cursor.getInt(8));
                temp.state = cursor.getInt(9);
                temp.privateState=(cursor.getInt(10)==1);
                list.add(temp);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * where is appended as raw SQL right after the group condition, so it must be empty or begin
     * with a space and a conjunction such as " AND state = 0". Rows come newest first by id; for
     * example, count 10 and index 0 return the 10 highest ids.
     */
    public List<previewnewsmodel> selectPageingPreview(int groupid, int index, int count, String where)
    {
        List<previewnewsmodel> list = new ArrayList<>();
        String query="SELECT * FROM " + TABLE_NAME_PREVIEW
                + " WHERE newsgroupid = " + Integer.toString(groupid) + where+
                " ORDER BY id DESC LIMIT " + Integer.toString(count) +" OFFSET "+ Integer.toString(index);
        // The complete query text goes to the warning log on every call.
        logger.log(news_controller.class,query);
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                previewnewsmodel temp = new previewnewsmodel();
                temp.newsid = cursor.getInt(1);
                temp.newsgroupid = cursor.getInt(0);
                temp.pretitle = cursor.getString(2);
                temp.lead = cursor.getString(3);
                temp.title = cursor.getString(4);
                temp.thumbnail = cursor.getString(5);
                temp.state = cursor.getInt(6);
                list.add(temp);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns every item of the group with no ordering. Media and comments are not loaded.
     */
    public List<news> selectAll(int groupid) {
        List<news> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE newsgroupid = " + Integer.toString(groupid), null);
        if (cursor.moveToFirst()) {
            do {
                news temp = new news();
                temp.newsid = cursor.getInt(1);
                temp.newsgroupid = cursor.getInt(0);
                temp.pretitle = cursor.getString(2);
                temp.lead = cursor.getString(3);
                temp.title = cursor.getString(4);
                temp.rate = cursor.getInt(5);
                temp.context = cursor.getString(6);
                temp.publishdate = cursor.getInt(7);
                temp.user = Integer.toString(cursor.getInt(8));
                temp.state = cursor.getInt(9);
                temp.privateState=(cursor.getInt(10)==1);
                list.add(temp);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Like selectPageingPreview, but with no extra condition, paging or ordering.
     */
    public List<previewnewsmodel> selectAllPreview(int groupid) {
        List<previewnewsmodel> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_PREVIEW + " WHERE newsgroupid = " + Integer.toString(groupid), null);
        if (cursor.moveToFirst()) {
            do {
                previewnewsmodel temp = new previewnewsmodel();
                temp.newsid = cursor.getInt(1);
                temp.newsgroupid = cursor.getInt(0);
                temp.pretitle = cursor.getString(2);
                temp.lead = cursor.getString(3);
                temp.title = cursor.getString(4);
                temp.thumbnail = cursor.getString(5);
                temp.state = cursor.getInt(6);
                list.add(temp);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * index 0 collects mediaurl; any other value collects weburl. Returns null, not an empty
     * array, when the item has no media of that type.
     */
    public String[] selectMedia(int newsid,String type, int index) {
        List<String> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT mediaurl,weburl FROM " + TABLE_NAME_MEDIA +
                " WHERE newsid = " + Integer.toString(newsid) +
                " AND mediatype = '"+escape(type)+"'",null);
        if (cursor.moveToFirst()) {
            do {
                if (index == 0)
                    list.add(cursor.getString(0));
                else
                    list.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        String[] result = null;
        if (list.size() != 0) {
            result = new String[list.size()];
            list.toArray(result);
        }
        return result;
    }

    /**
     * Returns the first mediaurl whose weburl matches. Returns an empty string, not null, when
     * none matches or an exception is logged.
     */
    public String selectOnMediaUrl(int newsid, String weburl)
    {
        try
        {
            String query="select mediaurl from "+TABLE_NAME_MEDIA+
                    " where newsid = "+newsid+
                    " AND weburl = '"+escape(weburl)+"'";
            Cursor cursor=db.rawQuery(query,null);
            String mediaurl = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            if (mediaurl != null) {
                return mediaurl;
            }
        }catch (Exception ex)
        {
            logger.log(getClass(),ex.getMessage());
        }
        return "";
    }

    /**
     * Gives the same result as selectMedia with a non-zero index. It returns null when nothing
     * matches.
     */
    public String[] selectMediaWebUrl(int newsid, String type)
    {
        List<String> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT weburl FROM " + TABLE_NAME_MEDIA +
                " WHERE newsid = " + Integer.toString(newsid) +
                " AND mediatype = '"+escape(type)+"'",null);
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        String[] result = null;
        if (list.size() != 0) {
            result = new String[list.size()];
            list.toArray(result);
        }
        return result;

    }


    /**
     * Builds a complete item with its media lists and comments. Returns null when no row has this
     * id, or when an exception occurs; in that case the message is shown as a long toast.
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
                // Every media lookup uses the newsid read from column 1. insert later pairs these
                // arrays by position.
                temp.imageurl = selectMedia( cursor.getInt(1),"image",0);
                String[] items = selectMedia(cursor.getInt(1),"image",1);
                // The temp lists are always non-null, and empty when there is no media, while
                // imageurl and videourl stay null in that case.
                temp.tempImageUrl = new ArrayList<>();
                if(items!=null) {
                    for (String item : items) {
                        temp.tempImageUrl.add(item);
                    }
                    items = null;
                }

                temp.videourl=selectMedia( cursor.getInt(1),"video",0);
                items = selectMedia(cursor.getInt(1),"video",1);
                temp.tempVideoUrl = new ArrayList<>();
                if(items!=null) {
                    for (String item : items) {
                        temp.tempVideoUrl.add(item);
                    }

                }
                temp.rate = cursor.getInt(5);
                temp.context = cursor.getString(6);
                temp.publishdate = cursor.getInt(7);
                temp.user = Integer.toString(cursor.getInt(8));
                temp.state = cursor.getInt(9);
                // A new comment_controller is created, and opens the database through its own
                // helper, on every call.
                comment_controller cmCon= new comment_controller(context);
                List<comment> cmnt= cmCon.selectAll(temp.newsid);
                temp.comments=new comment[cmnt.size()];
                for (int i = 0;
                     i < cmnt.size();
                     i++) {
                    temp.comments[i]=cmnt.get(i);
                }
                temp.privateState=(cursor.getInt(10)==1);
                // The cursor is closed before the early return; the branch below closes it when no
                // row matched.
                cursor.close();
                return temp;
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Returns the highest preview id in the group, or -1 when the group has no preview rows or the
     * query fails.
     */
    public int getLastNewsId(int group)
    {
        try {
            String query="select id from previewnews where newsgroupid = "+group+" order by id desc limit 1";
            Cursor cursor = db.rawQuery(query, null);
            int last = cursor.moveToFirst() ? cursor.getInt(0) : -1;
            cursor.close();
            return last;

        }catch (Exception ex)
        {
            logger.log(getClass(),ex.getMessage());
        }
        return -1;
    }

    /**
     * _id is placed into the query as literal text; the method is true when at least one news row
     * has that id.
     */
    public boolean Exists(String _id) {
        String Query = "select 1 from " + TABLE_NAME + " where id = " + _id;
        Cursor cursor = db.rawQuery(Query, null);
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Checks the pair of newsid and mediaurl that insertMedia uses against duplicates; mediaurl is
     * escaped before use as a quoted literal.
     */
    public boolean Exists(String newsid,String mediaurl) {
        String Query = "select 1 from " + TABLE_NAME_MEDIA + " where newsid = " + newsid
                + " AND mediaurl = '"+escape(mediaurl)+"'";
        Cursor cursor = db.rawQuery(Query, null);
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Matches the row whose id equals n.newsid and returns true when a row changed. The id and
     * privatestate columns are left as they were. A NumberFormatException from a null or
     * non-numeric user reaches the caller; insert catches it.
     */
    public boolean updateNews(news n) {
        ContentValues updateValues = createContentValues(n);
        return db.update(TABLE_NAME, updateValues, KEY_ROWID + "=" + n.newsid, null) > 0;
    }

    public boolean updateStatusOfNews( int newsid,int state)
    {
        ContentValues updateValues = new ContentValues();
        updateValues.put("state",state);
        // This changes the state of the preview row, not of the news row.
        return db.update(TABLE_NAME_PREVIEW, updateValues, KEY_ROWID + "=" + newsid, null) > 0;
    }

    public boolean updatePreviewnews(previewnewsmodel pnews) {
        ContentValues updateValues = createContentValues(pnews);
        // Writes only the fields built below, so the stored thumbnail stays unchanged.
        return db.update(TABLE_NAME_PREVIEW, updateValues, KEY_ROWID + "=" + pnews.newsid, null) > 0;
    }

    private ContentValues createContentValues(news n) {
        ContentValues values = new ContentValues();
        values.put("newsgroupid", n.newsgroupid);
        values.put("pretitle", n.pretitle);
        values.put("lead", n.lead);
        values.put("title", n.title);
        values.put("rate", n.rate);
        values.put("context", n.context);
        values.put("publisheddate", n.publishdate);
        values.put("userid", Integer.parseInt(n.user));
        // Every update through updateNews sets state to 0, whatever n.state holds.
        values.put("state", 0);
        return values;
    }
    private ContentValues createContentValues(previewnewsmodel pnews) {
        ContentValues values = new ContentValues();
        values.put("newsgroupid", pnews.newsgroupid);
        values.put("pretitle", pnews.pretitle);
        values.put("lead", pnews.lead);
        values.put("title", pnews.title);
        values.put("state", pnews.state);
        return values;
    }

    /**
     * Removes only preview rows whose state is 1; news and media rows are not touched.
     */
    public void deleteAdminnews()
    {
        db.delete(TABLE_NAME_PREVIEW,"state = "+1, null);
    }
}

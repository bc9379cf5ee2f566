/*
 * Keeps a local SQLite copy of newsgroups, one row per id holding text, a new-item count and a
 * background colour. The constructor opens a writable database through databasehelper and compiles
 * the insert statement once, and insert reuses that statement on every call. insert works as an
 * upsert: it asks Exists first, then either binds a new row or hands the object to
 * updateNewsgroup. The three readers build newsgroup objects from cursor columns by position and
 * close their cursors on the normal path.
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

import ralnetra.co.ir.newsreader.models.newsgroup;

public class newsgroup_controller
{
	Context context;
	private static final String KEY_ROWID = "id";
    private static final String TABLE_NAME = "newsgroup";
	/**
	 * Placeholders are bound by position in this column order: 1 id, 2 text, 3 newcount, 4
	 * backcolor.
	 */
	private static final String insert =
	        "insert into " + TABLE_NAME + 
	        "(id,text,newcount,backcolor) " +
	        "values (?,?,?,?)";
	
	SQLiteDatabase db;
	/**
	 * All four placeholders are rebound on every insert, so no value from an earlier row carries
	 * over into the next one.
	 */
	SQLiteStatement insertStatement;
    
	public newsgroup_controller(Context ctx)
	{
		context=ctx;
		databasehelper dh = new databasehelper(ctx);
		
		db = dh.getWritableDatabase();
		insertStatement = db.compileStatement(insert);
	}
	/**
	 * Returns the new row id when the id was absent. Returns 0 when an existing row was updated
	 * instead, or after any exception, which is only logged.
	 */
	public long insert(newsgroup ng)
	{
		try 
		{
			if(!Exists(Integer.toString(ng.id)))
			{
				insertStatement.bindLong(1, ng.id);
		        // A missing text or colour is stored as NULL; selectAll shows a NULL colour as black.
		        if(ng.text==null) insertStatement.bindNull(2); else insertStatement.bindString(2,ng.text);
		        insertStatement.bindLong(3,ng.newcount);
		        if(ng.backcolor==null) insertStatement.bindNull(4); else insertStatement.bindString(4,ng.backcolor);
		        return insertStatement.executeInsert();
			}
			else
			{
				updateNewsgroup(ng);
			}
		} 
		catch (Exception ex) 
		{
			logger.log(getClass(), ex.getMessage());
		}
		return 0;
	}
	
	public List<newsgroup> selectAll()
	{
	    List<newsgroup> list = new ArrayList<newsgroup>();
	    // The four names sit in one string that becomes the SELECT column list, so cursor indexes
	    // 0 to 3 follow this order.
	    String[] columns = new String[] { "id,text,newcount,backcolor" };
	    Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null,  "id desc");
	    if (cursor.moveToFirst()) {
	        do {
	        	newsgroup temp=new newsgroup();
	        	temp.id=cursor.getInt(0);
	        	temp.text=cursor.getString(1);
	        	temp.newcount=cursor.getInt(2);
	        	String backcolor=cursor.getString(3);
	        	// Both a NULL and an empty colour fall back to black here.
	        	if(backcolor==null || backcolor.length()==0)
	        		backcolor="#000000";
	        	temp.backcolor=backcolor;
	        	list.add(temp);
	        } while (cursor.moveToNext());
	    }
	    if (cursor != null && !cursor.isClosed()) {
	        cursor.close();
	    }
	    return list;
	}
	
	public newsgroup getNewsGroup(int newsgroupid)
	{
		try 
		{
			// SELECT * is read by index, so indexes 0 to 3 assume the table's columns run id,
			// text, newcount, backcolor. The stored colour is returned unchanged, even when it is
			// NULL.
			String query = "SELECT * FROM newsgroup WHERE id = " + Integer.toString(newsgroupid);
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) 
		    {
		        newsgroup newsgroup=new newsgroup();
		        newsgroup.id=cursor.getInt(0);
		        newsgroup.text=cursor.getString(1);
		        newsgroup.newcount=cursor.getInt(2);
		        newsgroup.backcolor=cursor.getString(3);
		        cursor.close();
		        return newsgroup;
		    }
		    if (cursor != null && !cursor.isClosed()) 
		    {
		        cursor.close();
		    }
		} catch (Exception ex) {
			Toast.makeText(context,ex.getMessage(),20000).show();
		}
	    // Reached both when no row has this id and after an error that was shown as a toast.
	    return null;
	}
	
	/**
	 * ids must hold at least one value, because the trailing comma is removed by cutting the last
	 * character. For example, {4,7} builds "4,7,", which is cut to "4,7" and gives "WHERE id IN (
	 * 4,7)".
	 */
	public List<newsgroup> selectAvailabe(int[] ids)
	{
		List<newsgroup> result=new ArrayList<newsgroup>();
		StringBuilder whereClause=new StringBuilder();
		for(int id:ids)
		{
			whereClause.append(id);
			whereClause.append(",");
		}
		String query = "SELECT * FROM newsgroup WHERE id IN ( "+
				whereClause.substring(0, whereClause.toString().length()-1)+")";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) 
	    {
	        do {
	        	newsgroup temp=new newsgroup();
	        	temp.id=cursor.getInt(0);
	        	temp.text=cursor.getString(1);
	        	temp.newcount=cursor.getInt(2);
	        	// Only a NULL colour becomes black here; an empty colour is kept, unlike in
	        	// selectAll.
	        	temp.backcolor=(cursor.getString(3)==null)?"#000000":cursor.getString(3);
	        	result.add(temp);
	        } while (cursor.moveToNext());
	        
	    }
		if (cursor != null && !cursor.isClosed()) 
	    {
	        cursor.close();
	    }
		// When nothing matches, the result is null rather than an empty list, so callers must
		// check for null.
		if(result.size()==0)
			result=null;
	    return result;
	}
	
	public boolean Exists(String _id) {
	    // The id is bound as a parameter, and existence depends only on whether any row comes
	    // back.
	    Cursor cursor = db.rawQuery("select 1 from newsgroup where id = ?", new String[] { _id });
	    boolean exists = (cursor.getCount() > 0);
	    cursor.close();
	    return exists;
	}
	public boolean updateNewsgroup(newsgroup ng) {
        ContentValues updateValues = createContentValues(ng.text,
        		ng.newcount,
        		ng.backcolor);
        // The id is written straight into the WHERE clause. The result is true when at least one
        // row changed, and a null text or colour overwrites the stored value with NULL.
        return db.update(TABLE_NAME, updateValues, KEY_ROWID + "=" + ng.id, null) > 0;
    }
	
	private ContentValues createContentValues(String text, Integer newcount, String backcolor) {
        ContentValues values = new ContentValues();
        values.put("text", text);
		values.put("newcount", newcount);
		values.put("backcolor", backcolor);
   
        return values;
    }
}

/*
 * Builds each server call from the application's base URL plus an option=operation&fnname=...
 * query. Each read calls setReader, which makes a GET with code14 and leaves the body in the
 * shared json field; the read method then parses that field with Gson. Writes POST name-value
 * pairs through HttpUtil. changeCommentStatus, deleteNews, confirmNews, vetoNews and createNews
 * save an accepted reply to shared preferences, then call handShake with it. likenews and
 * createComment only test whether the reply is "1".
 */
package ralnetra.co.ir.newsreader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ralnetra.co.ir.newsreader.NewsReaderApp;
import ralnetra.co.ir.newsreader.models.Media;
import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.models.news;
import ralnetra.co.ir.newsreader.models.newsgroup;
import ralnetra.co.ir.newsreader.models.previewnewsmodel;
import ralnetra.co.ir.newsreader.models.user;

/**
 * Client for the server's operation calls. Reads return parsed models, or null on any failure.
 * Write calls send the current code14 and replace it with the new code the server returns.
 */
public class newswrapper 
{
	/**
	 * Loaded trimmed from shared preferences; each accepted write reply overwrites it both in
	 * memory and in storage.
	 */
	private String code14;
	private Gson gson=new Gson();
	private String baseUrl;
	/**
	 * Each read method parses this field right after calling setReader, so two reads on one
	 * instance must not overlap.
	 */
	private String json;
	/**
	 * Only setCode14 sets this field. Every path that reaches context needs setCode14 to run
	 * first: setReader when code14 is null, getNewsByCategory, likenews and the write calls.
	 */
	Activity context;
	
	/**
	 * Only the base URL is taken from the activity; neither code14 nor context is set here.
	 */
	public newswrapper(Activity activity)
	{
		baseUrl=((NewsReaderApp)activity.getApplication()).getBaseUrl();
	}
	
	public void setCode14(Activity activity)
	{
		// A missing stored code becomes an empty string, never null, so setReader does not reload
		// it later.
		code14=activity.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).getString("code14","").trim();
		context = activity;
	}
	
	public void setReader(String url)
	{
		// An empty URL leaves json null, and Gson parses a null string to null, so the read
		// returns null without throwing.
		if(url.equals(""))
		{
			logger.log(getClass(), "URL Equal null");
			json=null;
		}
			
		else
		{
			// This lazy load runs only when setCode14 was never called, and it reads the context
			// field.
			if(code14==null)
				code14 = context.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).getString("code14","").trim(); 
			// No extra parameter list is passed here, unlike the check call in usermanager.
			json = HttpUtil.retrieveStream(url,code14.trim(),null);
		}
	}
	
	public newsgroup[] getAllNewsGroup() 
	{				
		String url=baseUrl+"?option=operation&fnname=getallnewsgroup";
	    setReader(url);	    
	    newsgroup item[];
	    try
		{
		    item= gson.fromJson(json,newsgroup[].class);
		}
		catch(Exception ex)
		{
			logger.log(getClass(), ex.getMessage());
			item=null;
		}
	    return item;
	}
	
	public news getNews(int id)
	{
		String url=baseUrl+"?option=operation&fnname=getnewsbyid&id="+id;
	    setReader(url);
	    news item;
	    try
	    {
	    	item = gson.fromJson(json,news.class);
	    }
	    catch(Exception ex)
	    {
	    	logger.log(getClass(), ex.getMessage());
	    	item=null;
	    }
	    return item;
	}
	
	public previewnewsmodel[] getNewsByCategory(int id,int start, int count, int lastnewsid, int state)
	{
		// The login flag is 1 only when the application reports the user as authenticated.
		boolean authenticated=((NewsReaderApp)context.getApplication()).getAuthenticated();
		int isloggedin=0;
		if(authenticated==true)
			isloggedin=1;
		// count is sent twice, as both limit and key. For example, id=5, start=0, count=20,
		// state=1, lastnewsid=0 and a signed-in user give
		// "&id=5&start=0&limit=20&key=20&status=1&type=json&lastnewsreadid=0&login=1".
		String url=baseUrl+"?option=operation&fnname=getnewsbynewsgroup&id="+ 
						id + "&start="+start+"&limit="+count+"&key="+count+"&status="+state+"&type=json&lastnewsreadid="+lastnewsid +
						"&login="+isloggedin;
		previewnewsmodel[] item;
		setReader(url);

		try
	    {
	    	item = gson.fromJson(json,previewnewsmodel[].class);
	    }
	    catch(Exception ex)
	    {
	    	logger.log(getClass(), ex.getMessage());
	    	item=null;
	    }
	    return item;
	}
	
	public comment[] getCommentsByGroupId(int groupid) 
	{
		String url = baseUrl+ "?option=operation&fnname=getcomments&groupid="+groupid+"&type=json";
		setReader(url);
		comment[] item;
		try
		{
		    item= gson.fromJson(json,comment[].class);
		}
		catch(Exception ex)
		{
			logger.log(getClass(), ex.getMessage());
			item=null;
		}
	    return item;
	}
	
	public comment[] getComments(int id) 
    { 
		// Unlike the other calls, index.php sits between baseUrl and the query string.
		String url = baseUrl+ "index.php?option=operation&fnname=getnewscommentbyid&id="+id+"&type=json";
		setReader(url);
		comment[] item;
		try
		{
		    item= gson.fromJson(json,comment[].class);
		}
		catch(Exception ex)
		{
			logger.log(getClass(), ex.getMessage());
			item=null;
		}
	    return item;
    }
	
	public Boolean changeCommentStatus(int commentid, int userid, int state)
	{
		String url=baseUrl+"?option=operation&fnname=changecomment";
		Boolean result = false; 
		List<NameValuePair> data=new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("commentid",Integer.toString(commentid)));
		data.add(new BasicNameValuePair("state",Integer.toString(state)));
		// The current code goes out with the request, and the reply carries its replacement.
		data.add(new BasicNameValuePair("code", code14));
		// Only a new code replaces the field; a null, empty or "0" reply leaves the valid one.
		String reply = HttpUtil.postData(url, data);
		if(reply!=null && reply.length()!=0 && !reply.equals("0"))
		{
			code14 = reply;
			// The reply is stored untrimmed; setCode14 trims it when it is read back.
			SharedPreferences.Editor editor=context.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).edit();
			editor.putString("code14", code14);
			editor.commit(); 
			// Runs only after the new code is in code14, because handShake posts that field.
			handShake();
			result=true;
		}
		return result;
	}
	
	/**
	 * Posts to the same setusernews operation as createNews, sending the state under the comment
	 * key. The user id comes from the application's current user. The result is true only for a
	 * trimmed reply of "1".
	 */
	public Boolean likenews(int newsid, int state)
	{
	    boolean result;
	    List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(3);
	    nameValuePairs.add(new BasicNameValuePair("newsid",Integer.toString(newsid)));
	    nameValuePairs.add(new BasicNameValuePair("comment",Integer.toString(state)));
	    nameValuePairs.add(new BasicNameValuePair("userid",Integer.toString(((NewsReaderApp)context.getApplication()).getCurrentUser().userid)));
	    String url = baseUrl+"?option=operation&fnname=setusernews";
	    String res=HttpUtil.postData(url, nameValuePairs);
	    if(res==null)
	    	result = false;
	    else
	    {
	    	res=res.trim();
	    	result=res.equals("1");
	    }
	    return result;
	}
	
	public user login(String username,String password)
	{
		return null;
	}
	
	public Boolean createUser(news _news) 
    {
	     boolean result;
	     result=false;
	     return result;
    }
	
	/**
	 * deleteNews, confirmNews and vetoNews post to the same changestatus operation and differ only
	 * in the fn value: 1 here, 2 in confirmNews and 3 in vetoNews. Each keeps code14 unchanged
	 * when the reply is null, empty or "0".
	 */
	public Boolean deleteNews(int newsid, int userid)
	{
		String url=baseUrl+"?option=operation&fnname=changestatus";
		Boolean result;
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
	    nameValuePairs.add(new BasicNameValuePair("newsid",Integer.toString(newsid)));
	    nameValuePairs.add(new BasicNameValuePair("userid",Integer.toString(userid)));
	    nameValuePairs.add(new BasicNameValuePair("fn","1"));
	    nameValuePairs.add(new BasicNameValuePair("code", code14));
	    String reply = HttpUtil.postData(url, nameValuePairs);
	    if(reply!=null && reply.length()!=0 && !reply.equals("0"))
		{
			code14 = reply;
			SharedPreferences.Editor editor=context.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).edit();
			editor.putString("code14", code14);
			editor.commit(); 
			handShake();
			result=true;
		}
		else
			result=false;
		return result;
	}
	
	public Boolean confirmNews(int newsid, int userid)
	{
		String url=baseUrl+"?option=operation&fnname=changestatus";
		Boolean result;
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
	    nameValuePairs.add(new BasicNameValuePair("newsid",Integer.toString(newsid)));
	    nameValuePairs.add(new BasicNameValuePair("userid",Integer.toString(userid)));
	    nameValuePairs.add(new BasicNameValuePair("fn","2"));
	    nameValuePairs.add(new BasicNameValuePair("code", code14));
	    String reply = HttpUtil.postData(url, nameValuePairs);
	    if(reply!=null && reply.length()!=0 && !reply.equals("0"))
		{
			code14 = reply;
			SharedPreferences.Editor editor=context.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).edit();
			editor.putString("code14", code14);
			editor.commit(); 
			handShake();
			result=true;
		}
		else
			result=false;
		return result;

	}
	
	public Boolean vetoNews(int newsid,int userid)
	{
		String url=baseUrl+"?option=operation&fnname=changestatus";
		Boolean result;
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
	    nameValuePairs.add(new BasicNameValuePair("newsid",Integer.toString(newsid)));
	    nameValuePairs.add(new BasicNameValuePair("userid",Integer.toString(userid)));
	    nameValuePairs.add(new BasicNameValuePair("fn","3"));
	    nameValuePairs.add(new BasicNameValuePair("code", code14));
	    String reply = HttpUtil.postData(url, nameValuePairs);
	    if(reply!=null && reply.length()!=0 && !reply.equals("0"))
		{
			code14 = reply;
			SharedPreferences.Editor editor=context.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).edit();
			editor.putString("code14", code14);
			editor.commit(); 
			handShake();
			result=true;
		}
		else
			result=false;
		return result;
	}
	
	/**
	 * The comment body is read from cmnt.context, and the user id comes from the application's
	 * current user. code14 is sent, but the reply is only compared with "1" and is never stored as
	 * a new code.
	 */
	public Boolean createComment(comment cmnt)
	{
		boolean result;
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("newsid", Integer.toString(cmnt.newsid)));
		nameValuePairs.add(new BasicNameValuePair("comment", cmnt.context));
		user currentuser=((NewsReaderApp)context.getApplication()).getCurrentUser();
		nameValuePairs.add(new BasicNameValuePair("userid", Integer.toString(currentuser.userid)));
		nameValuePairs.add(new BasicNameValuePair("code", code14));
		String url=baseUrl+"?option=operation&fnname=setusercomment";
		String res=HttpUtil.postData(url, nameValuePairs);
		if(res==null || res.length()==0)
			result=false;
		else
			result=res.trim().equals("1");
		return result; 
	}
	
	/**
	 * Text fields and media files go in one multipart request built by HttpUtil with the activity.
	 * The title is sent under the news key and privateState as 1 or 0. A reply other than null,
	 * empty or "0" becomes the new code14, as in the status calls.
	 */
	public Boolean createNews(news _news,List<Media> files ) 
    {
	    String url=baseUrl+ "?option=operation&fnname=setusernews";
	     
	    List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(6);
	    nameValuePairs.add(new BasicNameValuePair("newsgroupid", Integer.toString(_news.newsgroupid)));
	    nameValuePairs.add(new BasicNameValuePair("pretitle", _news.pretitle));
	    nameValuePairs.add(new BasicNameValuePair("lead", _news.lead));
	    nameValuePairs.add(new BasicNameValuePair("context", _news.context));
	    nameValuePairs.add(new BasicNameValuePair("news", _news.title));
	    nameValuePairs.add(new BasicNameValuePair("userid", _news.user));
	    nameValuePairs.add(new BasicNameValuePair("code",code14));
	    nameValuePairs.add(new BasicNameValuePair("newsid",Integer.toString(_news.newsid)));
	    int pstate=0;
	    if(_news.privateState)
	    	pstate=1;
	    nameValuePairs.add(new BasicNameValuePair("privateState", Integer.toString(pstate)));

	    	String reply=HttpUtil.postMultipartEntity(context, nameValuePairs, url, files);
		Boolean result;
		if(reply!=null && reply.length()!=0 && !reply.equals("0"))
		{
			code14 = reply;
			SharedPreferences.Editor editor=context.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).edit();
			editor.putString("code14", code14);
			editor.commit(); 
			handShake();
			result=true;
		}
		else
			result=false;
		return result;
    }
	
	/**
	 * Posts the just-saved code to the hs operation. Its reply is ignored, so the calling write
	 * reports success either way.
	 */
	private void handShake()
	{
		String url=baseUrl+"?option=operation&fnname=hs";
		List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("code",code14));
		HttpUtil.postData(url, nameValuePairs);
	}
}

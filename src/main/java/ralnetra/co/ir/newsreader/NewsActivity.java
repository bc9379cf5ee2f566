/*
 * Shows one news item, loaded from a remote service or from the local database, and lets the
 * reader rate it, comment on it, share it by SMS or e-mail, and open its images and videos.
 * onCreate wires the buttons and calls getNews, which picks the connection mode and the news id
 * and starts the GetNews background task. GetNews.onPostExecute then fills the views and wires the
 * media buttons. The background tasks share the progressDialog field: the caller shows it before
 * starting a task, and the task's onPostExecute dismisses it and sets it to null. The reader's
 * like status lives in likeStatus and is sent by LikeNews only when back is pressed.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ghasemkiani.util.DateFields;
import com.ghasemkiani.util.SimplePersianCalendar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.models.mimetype;
import ralnetra.co.ir.newsreader.models.news;
import ralnetra.co.ir.newsreader.utils.HttpUtil;
import ralnetra.co.ir.newsreader.utils.comment_controller;
import ralnetra.co.ir.newsreader.utils.news_controller;
import ralnetra.co.ir.newsreader.utils.newswrapper;

/*
 * Read detailed news information from web service or local database based on user's connection mode.
 * Show details of news and allow user to send sms, e-mail, download images and comment.  
 */
public class NewsActivity extends BaseActivity {
	/**
	 * Id of the news shown. It is set by getNews from the "newsid" intent extra or from the
	 * application's current news id, and is read by the share, comment and like code.
	 */
	Integer newsId;
	ListView lv;
	/**
	 * Replaced as a whole each time GetComments finishes.
	 */
	CommentsAdapter adapter;
	/**
	 * Inflater and dialog builder kept for the whole activity. The SMS and refresh dialogs reuse
	 * the same builder, setting title, view and buttons again before each show.
	 */
	LayoutInflater factory;
	AlertDialog.Builder alert;
	/**
	 * Progress dialog shared by all background tasks. The code that starts a task shows it, and
	 * the task dismisses it and nulls it so a later dismiss check skips it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Spinner inside the SMS dialog. onActivityResult fills it with the picked contact's phone
	 * numbers.
	 */
	Spinner number;
	/**
	 * Reader's own vote: 0 none, 1 like, 2 dislike. The flag tap cycles it, showLikeStatus draws
	 * it, and LikeNews sends it on leaving.
	 */
	Integer likeStatus = 0;
	ImageView image;
	/**
	 * Connection mode in effect, "online" or "offline". getNews sets it before GetNews starts, and
	 * GetNews.doInBackground reads it to choose the data source.
	 */
	String mode = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);

        // Must run before getNews and before any click handler that inflates the SMS dialog or the
        // refresh alert.
        factory = LayoutInflater.from(this);
        alert = new AlertDialog.Builder(this);
        Button createComment = (Button)findViewById(R.id.createComment);
		createComment.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh local inflater and builder, so the comment dialog never keeps buttons or
				// views left over from the shared builder.
				LayoutInflater factory = LayoutInflater.from(NewsActivity.this);
		    	AlertDialog.Builder alert = new AlertDialog.Builder(NewsActivity.this);
		    	alert.setTitle(NewsActivity.this.getResources().getString(R.string.createComment));
		    	final View textEntryView = factory.inflate(R.layout.createcomment, null);
		        alert.setView(textEntryView);
		    	alert.setPositiveButton(NewsActivity.this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			NewsActivity.this.progressDialog = 
		    						ProgressDialog.show(NewsActivity.this, 
		    								NewsActivity.this.getString(R.string.loading), 
		    								NewsActivity.this.getString(R.string.loading), true, true );		
		    			// The dialog is opened cancelable and then locked, so a back press cannot
		    			// hide it while the comment is being sent.
		    			NewsActivity.this.progressDialog.setCancelable(false);
		    			PostComment postComment = new PostComment();
		    			comment cmnt = new comment();
		    			EditText text = (EditText)textEntryView.findViewById(R.id.comment_contxt);
		    			cmnt.context = text.getEditableText().toString(); 
		    			// An empty comment is never sent. The progress dialog is dismissed and
		    			// nulled at once and a toast is shown instead.
		    			if(cmnt.context.length()!=0)
		    			{
		    				// The comment is tied to the current news before PostComment sends it,
		    				// and PostComment dismisses the dialog when it returns.
		    				cmnt.newsid = newsId;
		    				postComment.execute(cmnt);
		    			} else {
		    				NewsActivity.this.progressDialog.dismiss();
		    				NewsActivity.this.progressDialog = null;
		    				Toast.makeText(NewsActivity.this, "متن نظر خالی می‌باشد", Toast.LENGTH_LONG).show();
		    			}
		    		}
		    	});

		    	alert.setNegativeButton(NewsActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    		    	// Canceled.
		    		  	}
		    	});
		    	alert.show();			
			}
		});
        // Starts loading with a null mode, so getNews falls back to the application's stored mode.
        getNews(null);

		LinearLayout sharelayout = (LinearLayout)findViewById(R.id.sharelayout);
		image = (ImageView)sharelayout.findViewById(R.id.opinionflag);
		image.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap moves the status one step: 0 to 1 to 2, and from 2 wraps to 3, which is
				// reset to 0 just below.
				likeStatus++;
				TextView tv = (TextView)findViewById(R.id.rate);
				int rate = 0;
				try{
					// The base rate is read from the tag that GetNews set. If the tag is missing
					// or not a number, the base stays 0.
					rate = Integer.parseInt(tv.getTag().toString());
				}catch(Exception e){}
				if(likeStatus==3)
					likeStatus = 0;
				// The shown rate is the base plus the vote. With base 10, taps show 11 (like), 9
				// (dislike), then 10 (none). The base itself never changes.
				switch(likeStatus)
				{
					case 0:
						image.setImageResource(R.drawable.nothing);
						break;
					case 1:
						image.setImageResource(R.drawable.like);
						rate++;
						break;
					case 2:
						image.setImageResource(R.drawable.dislike);
						rate--;
						break;
					default:
						break;
				}
				
				tv.setText(getResources().getString(R.string.newsRate) + " " +  Integer.toString(rate)  );	
			}
		});
		
		ImageView sendSMS = (ImageView)sharelayout.findViewById(R.id.share);
		sendSMS.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share text is the base URL, the news path with the id, a line break, then the
				// title. With id 42 it starts "<base>fa/news-details/42/".
				String context = ((NewsReaderApp)getApplication()).getBaseUrl() + "fa/news-details/" + Integer.toString(newsId) + "/\n\r" + 
				((TextView)findViewById(R.id.title)).getText().toString();			

				View sendSMS = factory.inflate(R.layout.sendsms, null);
				Button btn = (Button)sendSMS.findViewById(R.id.button1);
				btn.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// Opens the contact picker with request code 1. onActivityResult then
						// fills the number spinner from the chosen contact.
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, 1);
					}
				});	
				
		    	number = (Spinner) sendSMS.findViewById(R.id.contacts);
		    	final EditText txtMessage = (EditText)sendSMS.findViewById(R.id.txtMessage);
		    	txtMessage.setText(context);
		
		    	alert.setTitle(R.string.setting);
		    	alert.setView(sendSMS);
		    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {	
			    	    // The spinner may be empty if no contact was picked, so a null selection
			    	    // becomes an empty string and fails the check below.
			    	    Object selected = number.getSelectedItem();
			    	    String phoneNo = selected == null ? "" : selected.toString();
			    	    String message = txtMessage.getText().toString(); 
			            if (phoneNo.length()>0 && message.length()>0)                
			                sendSMS(phoneNo, message);                
			            else
			                Toast.makeText(getBaseContext(), "Please enter both phone number and message.", Toast.LENGTH_SHORT).show();
		    		}
		    	});
	
		    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    		}
		    	});
	
		    	alert.show();			
			}
		});
		
		ImageView sendmail = (ImageView)sharelayout.findViewById(R.id.email);
		sendmail.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
	            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"سامانه اطلاع رسانی سراج");
	            emailIntent.setType("text/plain");  
	            // Builds the same link-plus-title text as the SMS share.
	            String context = ((NewsReaderApp)getApplication()).getBaseUrl() + "fa/news-details/" + Integer.toString(newsId) + "/\n\r" + 
	            ((TextView)findViewById(R.id.title)).getText().toString();			
	            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context);  
	            startActivity(emailIntent);		
			}
		});		
		
	}
    
	/**
	 * Hands the message to the system SMS app through an sms: URI with the body in the "sms_body"
	 * extra. The phone number is appended to the URI exactly as given.
	 */
	private void sendSMS(String phoneNumber, String message) {                     
	    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    Uri uri = Uri.parse("sms:" + phoneNumber);
	    sendIntent.putExtra("sms_body", message);
	    sendIntent.setType("vnd.android-dir/mms-sms");
	    sendIntent.setData(uri);
	    startActivity(sendIntent);   
	} 

	/**
	 * Returns the last path segment of the URL, but only if it holds a dot. "/pics/photo.v2.jpg"
	 * splits into "photo", "v2" and "jpg", the name is rebuilt as "photo.v2", and the result is
	 * "photo.v2.jpg". A segment with no dot, such as "/pics/photo", gives "".
	 */
	private static String getFileName(URL extUrl){
        //URL "http://example.com/image.png"
        //will return "image.png"
        String filename = "";
        //get all the text after the last /
        String[] pathContents = extUrl.getPath().split("[\\\\/]");
        if(pathContents != null){
                int pathContentsLength = pathContents.length;
                String[] lastPartContents = pathContents[pathContentsLength-1].split("\\.");
                if(lastPartContents != null && lastPartContents.length > 1){
                        int lastPartContentLength = lastPartContents.length;
                        //filename if extention is something.jpg
                        String name = "";
                        // Joins every part but the last, putting a dot between parts and none
                        // after the final one, so inner dots in the name are kept.
                        for(int i = 0; i < lastPartContentLength; i++ ){
                                if(i < (lastPartContents.length - 1)){
                                        name += (lastPartContents[i]);
                                        if(i < (lastPartContentLength -2)){
                                                name += ".";
                                        }
                                }
                        }
                        String extension = lastPartContents[lastPartContentLength -1];
                        filename = name + "." + extension;
                }
        }
        return filename;
}
	
	/**
	 * Downloads the images of a news item to external storage, then opens the first saved JPEG in
	 * an image viewer, or shows an alert if none is found.
	 */
	class DownloadImages extends AsyncTask<news, Void, Boolean> {
    	int newsid;
    	@Override
    	protected Boolean doInBackground(news... params) {
    		// The id is kept in a field because onPostExecute needs it to build the folder path.
    		newsid  = params[0].newsid;
			int savedCount = 0;
    		// Uses the original remote URLs that GetNews kept in tempImageUrl, not the rewritten
    		// local names. Each file is saved under the name getFileName derives from its URL.
    		for (String imageurl : params[0].tempImageUrl) { 
				try {
					if(HttpUtil.saveImage(imageurl, params[0].newsid, mimetype.image, getFileName(new URL(imageurl)) ))
						savedCount++;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
    		}
    		// A media rescan is requested only when at least two images were saved. A failed
    		// rescan is logged and does not stop the task.
    		if(savedCount>=2)
    			try {
					rescanSdcard("");
				} catch (Exception e) {
					e.printStackTrace();
				}
    		return false;
    	}

    	/**
    	 * Asks the system to rescan external storage by sending a media-mounted broadcast for its
    	 * root, so saved images show up in gallery apps. The path argument is not used.
    	 */
    	private void rescanSdcard(String path) throws Exception{
    	    IntentFilter filter=new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
    	    filter.addDataScheme("file");

    	    NewsActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
    	       Uri.parse("file://" + Environment.getExternalStorageDirectory())));
    	}
    	
    	protected void onPostExecute(Boolean result) {
    		if ( NewsActivity.this.progressDialog != null ) { 
    			NewsActivity.this.progressDialog.dismiss();
    			NewsActivity.this.progressDialog = null;
    		}  
    		
    		
    		// The per-news folder that HttpUtil.saveImage is expected to write into, keyed by the
    		// news id.
    		String basePath = Environment.getExternalStorageDirectory() +
    				"/seraj/" + newsid + "/";
    		
    		File root = new File(basePath);
    		String loadFile = null;
    		for (File file : root.listFiles())
    		{
    			// Opens the first file whose name ends in "jpg", in the order listFiles returns
    			// them. If none exists, an information alert reports that the download failed.
    			if(file.getName().endsWith("jpg")) {
    				loadFile = file.getPath();
    				break;
    			}
    		}
    		if(loadFile!=null)
    		{
    	        Intent intent1 = new Intent();
    	        intent1.setAction(android.content.Intent.ACTION_VIEW);
    	        intent1.setDataAndType(Uri.fromFile(new File(loadFile)), "image/*");
    	        startActivity(intent1);
    		} else {
    	    	AlertDialog dialog = new AlertDialog.Builder(NewsActivity.this)
    	    		.setIcon(android.R.drawable.ic_dialog_alert)	
    	    			.setTitle(R.string.info_alert)
    	    			.setMessage(R.string.cannotdownload)
    	    			.setPositiveButton(R.string.confirm,
    	    					new DialogInterface.OnClickListener(){
    	    						public void onClick(DialogInterface dialog, int which) { 
    	    						}
    	    			})
    	    			.show();
    	    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    	    				@Override
    	    				public void onDismiss(DialogInterface dialog) {
    	    				}
    	    	});
    		} 
    	}
	}	
	
    /**
     * Shown when no news could be loaded. Pressing OK reloads in forced "online" mode, which still
     * drops to offline if there is no connection.
     */
    private void createAlertForRefresh()
	    {
			View refresh = factory.inflate(R.layout.refresh, null);
			TextView tView = (TextView)refresh.findViewById(R.id.errorView);
			tView.setText(getString(R.string.errorNewsNotExist));
			
	    	alert.setTitle(R.string.setting);
	    	alert.setView(refresh);
	    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			getNews("online");
	    		}
	    	});
	    		
	    	alert.show();			    	
	    }	
    
	private void getNews(String _mode)
    {
	    // This dialog is cancelable, and cancelling it closes the whole activity, since the screen
	    // has nothing to show without the news.
	    progressDialog = ProgressDialog.show(NewsActivity.this, 
	    		getString(R.string.loading), 
	    		getString(R.string.loading), true, true );
		
	    progressDialog.setOnCancelListener(new OnCancelListener() {
	    	public void onCancel(DialogInterface dialog) {
	    		NewsActivity.this.finish();
	    	}
    	});

		
		// An explicit mode wins. Otherwise the application's stored mode is used.
		if(_mode == null)
			mode = ((NewsReaderApp)getApplication()).getMode();
		else
			mode = _mode;
		// Online mode without a connection falls back to the local database and shows a toast.
		if(mode.equals("online") && !(HttpUtil.isOnline(NewsActivity.this)))
		{
			Toast.makeText(NewsActivity.this, getString(R.string.error_internetConnection), Toast.LENGTH_LONG).show();
			mode = "offline";
		}
		GetNews getNews = new GetNews();
		// The intent extra is a string, so it is parsed. If it is absent, the application's
		// current news id is used.
		String fromIntent = getIntent().getStringExtra("newsid");
		if(fromIntent==null)
			newsId = ((NewsReaderApp)getApplication()).getCurrentNewsId();
		else
			newsId = Integer.valueOf(fromIntent);
		getNews.execute(newsId);
    }
	

	/**
	 * The like status is sent on leaving, under a progress dialog; LikeNews.onPostExecute finishes
	 * the screen once the request returns.
	 */
	@Override
	public void onBackPressed() {
		progressDialog = ProgressDialog.show(NewsActivity.this, 
									getString(R.string.loading), 
									getString(R.string.loading), true, true );
		// Back is not passed to the superclass here. The screen closes only when LikeNews
		// finishes.
		new LikeNews().execute(newsId);
	}
	
	class LikeNews extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... args) {
			newswrapper wrapper = new newswrapper(NewsActivity.this);
			wrapper.setCode14(NewsActivity.this);
			// Sends the activity's newsId and current likeStatus. The task argument is not read.
			return wrapper.likenews(newsId, likeStatus);
		}		
		
		@Override
		protected void onPostExecute(Boolean result) {
			if ( progressDialog != null ) { 
				progressDialog.dismiss();
				progressDialog = null;
			}  
			// Finishes whatever the request returned, so a failed like never keeps the reader on
			// the screen.
			finish();
		}
	}
	
	/**
	 * Loads the news in the background, picking local data, remote data, or a mix based on mode.
	 * The UI is then filled from the result.
	 */
	class GetNews extends AsyncTask<Integer, Void, news> {
		
		@Override
		  protected news doInBackground(Integer... args) {
    		news loadedNews = null;   		
    		if(mode.equals("online"))
    		{
    			news_controller nController = new news_controller(NewsActivity.this);
    			// In online mode a locally stored news item is reused, and only its comments are
    			// fetched again from the service.
    			if(nController.Exists(Integer.toString(args[0])))
    			{
        			loadedNews = nController.selectNews(args[0]);
        	    	newswrapper wrapper = new newswrapper(NewsActivity.this);
        	    	wrapper.setCode14(NewsActivity.this);
        			loadedNews.comments = wrapper.getComments(args[0]);
        			// A failed comment fetch becomes an empty array, so later code can loop over
        			// and measure it without a null check.
        			if(loadedNews.comments==null)
        				loadedNews.comments = new comment[0];
    			} else {
	    	    	newswrapper wrapper = new newswrapper(NewsActivity.this);
	    	    	wrapper.setCode14(NewsActivity.this);
	    			// Not stored locally, so the news is fetched remotely. On a null result,
	    			// loadedNews stays null and the activity shows the refresh alert.
	    			loadedNews = wrapper.getNews(args[0]);
	    			if(loadedNews!=null)
	    			{
	    				loadedNews.comments = wrapper.getComments(args[0]);
	    				if(loadedNews.comments==null)
	    					loadedNews.comments = new comment[0];
	        			loadedNews.tempImageUrl = new ArrayList<String>();
	        			loadedNews.tempVideoUrl = new ArrayList<String>();
	    				int index=0;
	    				for(String item : loadedNews.imageurl) {
	    					try {
	    						// The remote URL is kept in tempImageUrl before the array entry is
	    						// rewritten to a local name. For news 42 and ".../a.jpg" the entry
	    						// becomes "images-news-42-a.jpg". A malformed URL is still kept in
	    						// the temp list, but its array entry stays unchanged.
	    						loadedNews.tempImageUrl.add(item);
								loadedNews.imageurl[index] = "images-news-" + loadedNews.newsid + "-" + getFileName(new URL(item));
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
	    					index++;
	    				}
	    				index=0;
	    				for(String item : loadedNews.videourl) {
	    					try {
	    						loadedNews.tempVideoUrl.add(item);
								// Video entries are rewritten the same way with a "videoes-news-"
								// prefix, and their remote URLs are kept in tempVideoUrl for the
								// video list screen.
								loadedNews.videourl[index] = "videoes-news-" + loadedNews.newsid + "-" + getFileName(new URL(item));
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
	    					index++;
	    				}
	    				
	    				// Null text fields become empty strings before the item is saved locally
	    				// and displayed.
	    				if(loadedNews.pretitle == null) {
	    					loadedNews.pretitle = "";
	    				}
	    				if(loadedNews.lead == null) {
	    					loadedNews.lead = "";
	    				}
	    				if(loadedNews.context == null) {
	    					loadedNews.context = "";
	    				}
	    				if(loadedNews.title == null) {
	    					loadedNews.title = "";
	    				}
				        // The fetched news and each of its comments are saved, so a later offline
				        // or online open finds them through the local path.
				        new news_controller(NewsActivity.this).insert(loadedNews);
				        for(comment cmnt : loadedNews.comments)
				        {
				        	new comment_controller(NewsActivity.this).insert(cmnt);
				        }
				        return loadedNews;
	    			}
    			}
    		} else {
    			news_controller nController = new news_controller(NewsActivity.this);
    			// Offline mode reads only the local database. A missing item gives null, which
    			// leads to the refresh alert.
    			loadedNews = nController.selectNews(args[0]);
    		}
    		return loadedNews;
		  }
		
		@Override
		protected void onPostExecute(news result) {
			// onPostExecute already runs on the UI thread, so this Runnable runs at once.
			NewsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( progressDialog != null ) { 
						progressDialog.dismiss();
						progressDialog = null;
					}  
					if (result == null)
					{
						createAlertForRefresh();
					} else {
						// The flag shows the reader's own like status (none until tapped); the rate
						// is only the base the shown rate is worked out from.
						showLikeStatus();
						String thumbnail = getIntent().getStringExtra("thumbnail");					
						TextView newsRate = (TextView)findViewById(R.id.rate);
						newsRate.setGravity(Gravity.RIGHT);
				 		newsRate.setText(getResources().getString(R.string.newsRate) + " " +  Integer.toString(result.rate)  );			        
				 		// The raw rate is stored in the tag so the flag tap can recompute the
				 		// shown rate from it.
				 		newsRate.setTag(result.rate);
				        ImageView imageView = (ImageView) findViewById(R.id.thumbnail);
				        // Without a "thumbnail" extra the app icon is shown. If the named
				        // thumbnail file cannot be decoded, the image view is left as it was.
				        if(thumbnail == null) {
				            imageView.setImageResource(R.drawable.icon);
				        } else {
				        	Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/seraj/thumbs/" + thumbnail);   
				        	if(bmp!=null)
				        		imageView.setImageBitmap(bmp);
				        }  
				        
				        TextView context = (TextView)findViewById(R.id.news_context);     
				        Typeface context_font = Typeface.createFromAsset(getAssets(), "context.ttf");
				        context.setTypeface(context_font);               
				        
				        SharedPreferences setting = getSharedPreferences("azure3bt.com", MODE_PRIVATE);    
				        
				        context.setText(result.context);
				        // The saved font size defaults to the view's current text size. The
				        // pretitle and title sizes are derived from it below.
				        float fontsize = setting.getFloat("fontsize", context.getTextSize());
				        context.setTextSize(fontsize);
				        // The stored ARGB int is turned into hex and parsed back. White gives
				        // "ffffffff", which becomes "#FFFFFFFF". The text defaults to white and
				        // the background to black.
				        int color = Color.parseColor("#" + Integer.toHexString(setting.getInt("fontcolor", Color.WHITE)).toUpperCase());
				        context.setTextColor(color);
				        color = Color.parseColor("#" + Integer.toHexString(setting.getInt("background", Color.BLACK)).toUpperCase());
				        LinearLayout root = (LinearLayout)findViewById(R.id.root);
				        root.setBackgroundColor(color);

				        TextView pretitle = (TextView)findViewById(R.id.pretitle);
				        pretitle.setText(result.pretitle);
				        Typeface pretitle_font = Typeface.createFromAsset(getAssets(), "pretitle.ttf");
				        // Pretitle is 11/12 of the body size and title is 13/12, both rounded
				        // down. A size of 15 gives pretitle 13 (13.75) and title 16 (16.25).
				        pretitle.setTextSize((float)Math.floor(fontsize*11.0/12.0));
				        pretitle.setTypeface(pretitle_font);
				        
				        TextView title = (TextView)findViewById(R.id.title);
				        title.setText(result.title);
				        Typeface title_font = Typeface.createFromAsset(getAssets(), "title.ttf");
				        title.setTypeface(title_font);
				        title.setTextSize((float)Math.floor(fontsize*13.0/12.0));
				        title.setTextColor(Color.GREEN);
				        
				        TextView publishDate = (TextView)findViewById(R.id.publishDate);
				        // publishdate is in seconds and Date takes milliseconds, so 1000 seconds
				        // becomes 1,000,000 ms. The date is then shown in the Persian calendar.
				        Date date = new Date(result.publishdate*1000L);
				        SimplePersianCalendar localSimplePersianCalendar = new SimplePersianCalendar();
				        localSimplePersianCalendar.setTime(date);
				        DateFields localDateFields = localSimplePersianCalendar
				            .getDateFields();
				        publishDate.setText(localDateFields.toString());
				        
				        
						// Comments are added as rows to a linear layout, not to the list view. The
						// label and container are made visible only when at least one comment
						// exists.
						if(result.comments.length > 0)
						{
							TextView tv = (TextView) findViewById(R.id.commentsLabel);
			        		tv.setVisibility(View.VISIBLE);
			            	LayoutInflater vi = (LayoutInflater)NewsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			            	LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout1);
							ll.setVisibility(View.VISIBLE);
							int index = 0;
			        		for(comment cmnt: result.comments)
			        		{
								View view = vi.inflate(R.layout.comments_item, null);	
								// Rows alternate backgrounds starting with gray: the 1st, 3rd and
								// 5th rows are gray, the others black.
								if(index%2==0)	
									view.setBackgroundColor(Color.GRAY);
								else
									view.setBackgroundColor(Color.BLACK);
								index++;
								TextView _postedBy = (TextView)view.findViewById(R.id.postedBy);
								TextView _context = (TextView)view.findViewById(R.id.context);
								_postedBy.setText(cmnt.postedBy);
								_context.setText(cmnt.context);	
								
								view.setTag(cmnt.context);
								ll.addView(view);
								// Each displayed comment is saved to the local database again,
								// whichever source it came from.
								new comment_controller(NewsActivity.this).insert(cmnt);
			        		}						
			        	}
						
					
				        Button button = (Button)findViewById(R.id.button1); 
				        
				        button.setOnClickListener(new OnClickListener(){
				            @Override
				            public void onClick(View v) {
				            	String basePath = Environment.getExternalStorageDirectory() +
				        				"/seraj/" + result.newsid + "/";
				            	
				        		File root = new File(basePath);
				        		// The news folder is created if missing, so the listing below has
				        		// a directory to read.
				        		if(!root.isDirectory())
				        			Log.d("Directory created!", Boolean.toString(root.mkdirs()));
				        		String loadFile = null;
				        		for (File file : root.listFiles())
				        		{
				        			// Skips files whose names start with "thumb" and opens the
				        			// first other JPEG found. If there is none, DownloadImages
				        			// fetches the images under a non-cancelable progress dialog.
				        			if(file.getName().endsWith("jpg") && !file.getName().startsWith("thumb")) {
				        				loadFile = file.getPath();
				        				break;
				        			}
				        		}
				        		if(loadFile!=null)
				        		{
					                Intent intent1 = new Intent();
					                intent1.setAction(android.content.Intent.ACTION_VIEW);
					                intent1.setDataAndType(Uri.fromFile(new File(loadFile)), "image/*");
					                startActivity(intent1);

				        		} else {
				            		progressDialog = ProgressDialog.show(NewsActivity.this, 
				            				getString(R.string.loading), 
				            				getString(R.string.loading), true, true );		
				        			progressDialog.setCancelable(false);           		
				                	new DownloadImages().execute(result);
				        		}
				                
				            }
				        });

				        // The image and video buttons are shown only when the news has at least
				        // one image or video URL.
				        if(result.imageurl != null && result.imageurl.length != 0)
				        {
				        	button.setVisibility(View.VISIBLE);
				        }				

				        Button button2 = (Button)findViewById(R.id.button2); 
				        if(result.videourl != null && result.videourl.length != 0)
				        {
				        	button2.setVisibility(View.VISIBLE);
				        }	

				        button2.setOnClickListener(new OnClickListener(){
				            @Override
				            public void onClick(View v) {
				                Intent intent = new Intent(NewsActivity.this, ShowAudioList.class);
				                // Passes the original remote video URLs, not the rewritten local
				                // names, along with the news id and a "video" type to the list
				                // screen.
				                String[] videoUrls = new String[result.tempVideoUrl.size()];
				                result.tempVideoUrl.toArray(videoUrls);
				            	intent.putExtra("newsid", result.newsid);
				          		intent.putExtra("videos", videoUrls);
				          		intent.putExtra("type", "video");
				          		startActivity(intent);
				            }
				         });						
					}
				}
			});
		}
	}
	
	/**
	 * Draws the flag for the current likeStatus without changing the rate text. Any value outside
	 * 0 to 2 leaves the image as it is.
	 */
	public void showLikeStatus()
	{
		switch(likeStatus)
		{
			case 0:
				image.setImageResource(R.drawable.nothing);
				break;
			case 1:
				image.setImageResource(R.drawable.like);
				break;
			case 2:
				image.setImageResource(R.drawable.dislike);
				break;
			default:
				break;
		}
	}
    
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	  super.onActivityResult(reqCode, resultCode, data);
	  if (resultCode == Activity.RESULT_OK) {
	    try {
	      Uri contactData = data.getData();
	      Cursor cur = managedQuery(contactData, null, null, null, null);
	      ContentResolver contect_resolver = getContentResolver();
	      List<String> list = new ArrayList<String>();
    	  if (cur.moveToFirst()) {
    		  // The contact id is the key used to query that contact's phone rows below.
    		  String id = cur.getString(cur
	            .getColumnIndexOrThrow(ContactsContract.Contacts._ID));
    		  ArrayAdapter<String> localArrayAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, new ArrayList<String>() );
    		  number.setAdapter(localArrayAdapter);
    		  Cursor phoneCur = contect_resolver.query(
    				  ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
    				  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
    				  new String[] { id }, null);
    		  // Each number is appended to the adapter, so the spinner lists them in query order
    		  // with the first one selected.
    		  while (phoneCur.moveToNext()) {
    			  String no = phoneCur.getString(phoneCur
    					  .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    			  list.add(no);
    			  localArrayAdapter.add(no);
    			  localArrayAdapter.notifyDataSetChanged();
    		  }
    		  phoneCur.close();

    	  }
	     } 
	    catch (IllegalArgumentException e) {
	      e.printStackTrace();
	      Log.e("IllegalArgumentException :: ", e.toString());
	    } 
	    catch (Exception e) {
	        e.printStackTrace();
	        Log.e("Error :: ", e.toString());
	      }
	  }
	}	
	
	/**
	 * Loads comments for newsId into the list view: remote first, falling back to the local
	 * database when the service returns null.
	 */
	class GetComments extends AsyncTask<Integer, Void, ArrayList<comment>> {
		@Override
		protected ArrayList<comment> doInBackground(Integer... args) {	
			
		    newswrapper wrapper = new newswrapper(NewsActivity.this);
		    wrapper.setCode14(NewsActivity.this);
		    comment[] cmnts = wrapper.getComments(newsId);
		    ArrayList<comment> comments = new ArrayList<comment>();
		    if(cmnts == null)
		    {
		    	comment_controller cController = new comment_controller(NewsActivity.this);
		    	// Local comments are inserted again while being collected, the same way the remote
		    	// comments are in the other branch.
		    	for(comment cmnt : cController.selectAll(newsId))
		    	{
		    		cController.insert(cmnt);
		    		comments.add(cmnt);
		    	}
		    	return comments;
		    }
		    else
		    {
		    	comment_controller cController = new comment_controller(NewsActivity.this);
		    	for(comment cmnt : cmnts)
		    	{
		    		cController.insert(cmnt);
		    		comments.add(cmnt);
		    	}
		    	return comments;
		    }
		}

		@Override
		protected void onPostExecute(ArrayList<comment> result) {
			if ( progressDialog != null ) { 
				progressDialog.dismiss();
				progressDialog = null;
			}  
			if(result!=null )
			{
				// The result is copied into a new list, which becomes both the adapter's backing
				// list and its comments field.
				ArrayList<comment> comments = new ArrayList<comment>();
				for( comment cmnt : result)
					comments.add(cmnt);
				
				adapter = null;
			    adapter = new CommentsAdapter(NewsActivity.this, 0,  comments);
			    adapter.comments = comments;
			    lv.setAdapter(adapter);				
			}

		}
	}	
	
	/**
	 * Sends one comment to the service. On success a toast confirms it; on failure the dialog is
	 * only dismissed.
	 */
	class PostComment extends AsyncTask<comment, Void, Boolean> {
		comment cmnt;
		
		@Override
		protected Boolean doInBackground(comment... args) {	
			
		    newswrapper wrapper = new newswrapper(NewsActivity.this);
		    wrapper.setCode14(NewsActivity.this);
		    // The comment is kept in a field after it is read from the task argument.
		    cmnt = args[0];
		    return wrapper.createComment(cmnt);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if ( progressDialog != null ) { 
				progressDialog.dismiss();
				progressDialog = null;
			}  
			if(result)
			{
				Toast.makeText(NewsActivity.this, getString(R.string.createCommentSuccess), Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	/**
	 * Renders each comment as a comments_item row, with the poster and the text in a font loaded
	 * from the assets.
	 */
	class CommentsAdapter extends ArrayAdapter<comment> {
		Activity context;
		ArrayList<comment> comments;

		public CommentsAdapter(NewsActivity newsActivity, int textViewResourceId, ArrayList<comment> comments) {
			super(newsActivity, textViewResourceId,  comments);
			context = newsActivity;
			this.comments = comments;
		}

		/**
		 * Inflates a new row on every call and ignores convertView. The text is also stored as the
		 * row's tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View view = inflater.inflate(R.layout.comments_item, null);
			comment cmnt = comments.get(position);
			TextView postedBy = (TextView)view.findViewById(R.id.postedBy);
			TextView context = (TextView)view.findViewById(R.id.context);			 
	        Typeface comment_font = Typeface.createFromAsset(getAssets(), "comment.ttf");
	        context.setTypeface(comment_font);    
			postedBy.setText(cmnt.postedBy);
			context.setText(cmnt.context);
			view.setTag(cmnt.context);
			// Logs the row's measured height, which is read before the row has been laid out by
			// the list.
			Log.d("Size", Integer.toString(view.getMeasuredHeight()));
			return view;
		}
	}

}

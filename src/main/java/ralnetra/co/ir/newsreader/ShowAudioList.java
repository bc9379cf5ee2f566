/*
 * Lists the media URLs handed over by a news item. For videos, it downloads each one on request
 * into external storage under seraj/<newsid>/, or opens the file in an external player once it
 * exists. Each list row is a media object whose toString gives both the shown label and the local
 * file name, built through getFileName and generateLocation. Downloads are tracked in downloadlist
 * by row id, so a second tap on a running download offers to cancel it. startDownload and
 * cancelDownload change that map only after the user confirms a dialog.
 */
package ralnetra.co.ir.newsreader;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ralnetra.co.ir.newsreader.models.mimetype;
import ralnetra.co.ir.newsreader.utils.DownloadBase;
import ralnetra.co.ir.newsreader.utils.DownloadMovie;
import ralnetra.co.ir.newsreader.utils.DownloadTask;

public class ShowAudioList extends ListActivity
{
	String type;
	int newsid;
	/**
	 * Keyed by media.id. An entry is added only when a download is confirmed and removed only when
	 * it is cancelled, so entries for finished downloads stay in it.
	 */
	Hashtable<Integer,downloadQueueItem> downloadlist=new Hashtable<Integer,downloadQueueItem>();
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		try
		{
			List<media> audioes=new ArrayList<media>();
			String[] filename=(String[])getIntent().getSerializableExtra("videos");
			type=this.getIntent().getExtras().getString("type");
			newsid=this.getIntent().getExtras().getInt("newsid"); 
			// Ids start at newsid*1000 and count up by one per file, so news 7 gives 7000, 7001,
			// 7002. These ids are the keys of downloadlist.
			int index=newsid*1000;
			for (String file : filename) 
			{
				media m=new media();
				m.id=index++;
    			m.filename=file;
    			audioes.add(m);
			}			
			media[] audioFiles=new media[audioes.size()];
			audioes.toArray(audioFiles);
			// Rows show media.toString, which is the same name the click handler looks for on
			// disk.
			setListAdapter(new ArrayAdapter<media>(this,R.layout.media_item,audioFiles));	
			}
		catch(Exception ex)
		{
			// Any failure here, such as a missing extra, ends as a toast, and the list is left
			// without an adapter.
			Toast.makeText(this, ex.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
		
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
	{
        super.onListItemClick(l, v, position, id);
		media m=(media)l.getItemAtPosition(position);
		String file=Environment.getExternalStorageDirectory()+"/seraj/"+Integer.toString(newsid)+"/"+m.toString();
		if(type.equals("video"))
		{
			File _file=new File(file);		
			// A tap on an item that is already queued offers to cancel it rather than starting it
			// again; a finished download no longer counts as queued.
			if(!downloadlist.containsKey(m.id) || downloadlist.get(m.id).downloadTask.getStatus()==AsyncTask.Status.FINISHED)
			{
				if(!_file.exists())
				{
					String videourl=m.filename;
					try 
					{
						// The name given to DownloadMovie is only the URL's last path segment,
						// e.g. clip.mp4, not the prefixed row label.
						DownloadMovie movieDownload=new DownloadMovie(this,videourl,newsid,mimetype.video,getFileName(new URL(videourl)));
						downloadQueueItem item=new downloadQueueItem();
						item.isdownload=true;
						item.download=movieDownload;
						// The tapped row view is kept so its text colour can show the download
						// state.
						item.button=v;
						item.id=m.id;
						item.filename=m.filename;
						startDownload(item);
					} 
					catch (MalformedURLException e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					Intent intent=new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(file)),"video/*");
					startActivity(intent);
				}
			} 
			else
			{
				cancelDownload(m.id);
			}
		}
		else if(type.equals("audio"))
		{
			// Audio rows open the local path directly, with no existence check and no download.
			Intent intent=new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(file)),"audio/*");
			startActivity(intent);
		}
    }
	
	/**
	 * Asks before downloading. setCancelable(false) stops Back from dismissing the dialog, and
	 * only the confirm button changes any state.
	 */
	private void startDownload(final downloadQueueItem item)
	{				
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.downloadtitle)
		.setCancelable(false)
		.setMessage(getResources().getString(R.string.download))
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The item is registered before its task starts, so a later tap on the row finds
				// it and offers cancellation.
				downloadlist.put(item.id,item);
				((TextView)item.button).setTextColor(Color.GREEN);
				// The task gets the row view so it can act on that row. The green text set just
				// above marks the download as running.
				item.downloadTask=new DownloadTask(ShowAudioList.this,item.id,"در حال دانلود فایل می‌باشد",newsid);
				item.downloadTask.view=item.button;
				item.download();			
			}
		})
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		})
		.show();
	}		
	
	/**
	 * On confirm, this resets the row text to white, cancels the download and its task, and
	 * removes the entry. It expects id to be present in downloadlist.
	 */
	public void cancelDownload(final int id)
	{
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.downloadtitle)
		.setMessage(R.string.alreadydownloads)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{											
				downloadQueueItem item=downloadlist.get(id);				
				if(item.button!=null)
					((TextView)item.button).setTextColor(Color.WHITE);
				item.cancelDownload();
				downloadlist.remove(id);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		})		
		.show();
	}
	
	/**
	 * Takes the last segment of the URL path, splitting on forward or back slashes, and rebuilds
	 * it from its dot-separated parts. For /v/a.b.mp4 the parts are a, b and mp4, the name becomes
	 * a.b and the result is a.b.mp4. A last segment with no dot gives the empty string.
	 */
	private static String getFileName(URL extUrl)
	{
		String filename = "";		
		String path = extUrl.getPath();		
		String[] pathContents = path.split("[\\\\/]");		
		if (pathContents != null) 
		{			
			int pathContentsLength = pathContents.length;
			String[] lastPartContents = pathContents[pathContentsLength - 1].split("\\.");			
			if (lastPartContents != null && lastPartContents.length > 1)
			{				
				int lastPartContentLength = lastPartContents.length;				
				String name = "";				
				for (int i = 0; i < lastPartContentLength; i++) 
				{
					if (i < (lastPartContents.length - 1))
					{
						name += lastPartContents[i];
						// A dot goes between name parts but not after the last one, because the
						// extension adds its own dot.
						if(i < (lastPartContentLength - 2))
							name += ".";
					}
				}
				String extension = lastPartContents[lastPartContentLength - 1];												
				filename += name + "." + extension;
			}
		}
		return filename;
	}
	
	/**
	 * Prefixes the file name with a per-type tag and the news id, e.g. video, 7 and clip.mp4 give
	 * videoes-news-7-clip.mp4. Any other mimetype returns null.
	 */
	private String generateLocation(mimetype type,String filename)
	{
		String targetFileName=null;
		try 
		{
			if(type==mimetype.video)
	        	targetFileName="videoes-news-"+newsid+"-"+filename;
	        else if(type==mimetype.image)
	        	targetFileName="images-news-"+newsid+"-"+filename;
	        else if(type==mimetype.audio)
	        	targetFileName="audio-news-"+newsid+"-"+filename;
		}
		catch (Exception e) 
		{			
			targetFileName=null;
		}
		return targetFileName;
	}
	
	/**
	 * One list row: id is its download key and filename holds the source URL.
	 */
	class media
	{
		public int id;
		public String filename;
		
		public String toString()
		{
			String s=null;
			try 
			{
				// Always builds the video-style name, whatever the activity's type. A malformed
				// URL falls back to the raw string.
				s=generateLocation(mimetype.video,getFileName(new URL(filename)));
			} 
			catch (MalformedURLException e) 
			{
				s=filename;
				e.printStackTrace();
			}
			return s;
		}
	}
	
	/**
	 * Ties a confirmed download to its task and its row view, so both can be reached again when
	 * cancelling.
	 */
	class downloadQueueItem
	{
		public int id;
		public boolean isdownload;
		public DownloadBase download;
		public View button;
		public DownloadTask downloadTask;
		public String filename;

		public void download()
		{
			// Runs the task with the download object as its only argument. An AsyncTask runs once
			// only, which is why startDownload creates a fresh task for each confirmed download.
			this.downloadTask.execute(this.download);
		}
		
		public void cancelDownload()
		{
			// The cancel flag on the download is set before the task itself is cancelled.
			this.download.iscancel=true;
			this.downloadTask.cancel();
		}
	}	
}

/*
 * Provides the screen for writing a new news item or editing one loaded by id, then uploading it
 * with its chosen media. onCreate reads the extras and, for a positive newsid, runs GetNews, which
 * fills the form and adds a row for each image and video of that item; otherwise the form starts
 * blank. Media picked through the system chooser arrives in onActivityResult, and checkboxes move
 * each Media in or out of mediafornews, which CreateNews stores locally and uploads together with
 * the form fields. The draft text is written to shared preferences in onPause, read back in
 * onResume, and cleared after a successful upload. The async tasks share progressDialog, newsid,
 * newsgroupid, mediafornews and downloadlist with the activity.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ralnetra.co.ir.newsreader.models.Media;
import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.models.mimetype;
import ralnetra.co.ir.newsreader.models.news;
import ralnetra.co.ir.newsreader.models.newsgroup;
import ralnetra.co.ir.newsreader.models.previewnewsmodel;
import ralnetra.co.ir.newsreader.models.user;
import ralnetra.co.ir.newsreader.utils.CancelTaskOnCancelListener;
import ralnetra.co.ir.newsreader.utils.DownloadBase;
import ralnetra.co.ir.newsreader.utils.DownloadMovie;
import ralnetra.co.ir.newsreader.utils.DownloadTask;
import ralnetra.co.ir.newsreader.utils.HttpUtil;
import ralnetra.co.ir.newsreader.utils.comment_controller;
import ralnetra.co.ir.newsreader.utils.news_controller;
import ralnetra.co.ir.newsreader.utils.newsgroup_controller;
import ralnetra.co.ir.newsreader.utils.newswrapper;

public class CreateNewsActivity extends BaseActivity {

	/**
	 * Shared by every async path: each show replaces this reference, and the matching
	 * onPostExecute dismisses it and sets it back to null.
	 */
	ProgressDialog progressDialog;
	/**
	 * Stays -1 for a new item. A positive value makes onCreate load that item, and it is also sent
	 * as the news id and used in local media file names.
	 */
	int newsid = -1;
	/**
	 * Starts from the extras (-1 when absent) and is then kept equal to the spinner's selected
	 * group by MyOnItemSelectedListener.
	 */
	int newsgroupid = -1;
	/**
	 * Only "online" lets GetNews fetch from the remote wrapper; any other value reads the local
	 * store alone.
	 */
	public String mode;

	/**
	 * Everything passed to createNews for upload: the resources whose checkboxes are ticked, plus
	 * the thumbnail, which update adds directly.
	 */
	List<Media> mediafornews = new ArrayList<Media>();
	/**
	 * Keyed by the video button id m.id; an entry means the user confirmed a download that has not
	 * been cancelled yet.
	 */
	Hashtable<Integer, downloadQueueItem> downloadlist = new Hashtable<Integer, downloadQueueItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_news);
		mode = ((NewsReaderApp) getApplication()).getMode();
		// Falling back to offline affects only how GetNews loads; the create button checks
		// connectivity again when tapped.
		if (mode.equals("online") && !HttpUtil.isOnline(CreateNewsActivity.this)) {
			Toast.makeText(this, getString(R.string.error_internetConnection), Toast.LENGTH_LONG).show();
			mode = "offline";
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Bundle.getInt returns 0 for a missing key, so extras without "newsid" give 0, which
			// fails the newsid > 0 test and leads to a blank form.
			newsid = bundle.getInt("newsid");
			newsgroupid = bundle.getInt("newsgroupid", -1);
		}
		final Button selecthumb = (Button) findViewById(R.id.thumb);
		selecthumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("image/*");
				// Request code 4 tells onActivityResult that this pick is the thumbnail rather
				// than a resource.
				startActivityForResult(mediaChooser, 4);
			}
		});
		if (newsid > 0) {

			// The two true flags make the dialog indeterminate and cancelable, so the user can
			// back out of a slow load.
			progressDialog = ProgressDialog.show(CreateNewsActivity.this, getString(R.string.loading), getString(R.string.reterivingData), true, true);
			GetNews getnews = new GetNews();

			// Cancelling the dialog hands control to a listener that holds the GetNews task.
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(getnews));

			getnews.execute(newsid);

		} else {
			// The thumbnail picker is shown only for new items.
			selecthumb.setVisibility(View.VISIBLE);
			((EditText) findViewById(R.id.title_news)).setText("");
			((EditText) findViewById(R.id.pretitle_news)).setText("");
			((EditText) findViewById(R.id.context_news)).setText("");
			((EditText) findViewById(R.id.lead_news)).setText("");
			((CheckBox) findViewById(R.id.privateState)).setChecked(false);
		}
		final Button button = (Button) findViewById(R.id.create_news);

		Button clearForm = (Button) findViewById(R.id.clearForm);
		clearForm.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.title_news)).setText("");
				((EditText) findViewById(R.id.pretitle_news)).setText("");
				((EditText) findViewById(R.id.context_news)).setText("");
				((EditText) findViewById(R.id.lead_news)).setText("");
				((CheckBox) findViewById(R.id.privateState)).setChecked(false);
			}
		});

		Button browse = (Button) findViewById(R.id.browseresource);
		browse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The position chosen in this list (0 image, 1 audio, 2 video) becomes the request
				// code that onActivityResult switches on.
				final CharSequence[] items = { "عکس", "صدا", "فیلم" };

				AlertDialog.Builder builder = new AlertDialog.Builder(CreateNewsActivity.this);
				builder.setTitle(getResources().getString(R.string.operations));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
						switch (item) {

						case 0:
							mediaChooser.setType("image/*");
							startActivityForResult(mediaChooser, 0);
							break;
						case 1:
							mediaChooser.setType("audio/*");
							startActivityForResult(mediaChooser, 1);
							break;
						case 2:
							mediaChooser.setType("video/*");
							startActivityForResult(mediaChooser, 2);
							break;
						default:
							break;
						}
					}

				});
				builder.create().show();

			}
		});

		newsgroup_controller gController = new newsgroup_controller(this);
		final user _currentUser = ((NewsReaderApp) getApplication()).getCurrentUser();
		// The spinner offers only the groups listed as available for insert by the current user.
		List<newsgroup> data = gController.selectAvailabe(_currentUser.newsgroupAvailableForInsert);

		ArrayAdapter<newsgroup> adapter = new ArrayAdapter<newsgroup>(this, android.R.layout.simple_spinner_dropdown_item, data);
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		spinner.setAdapter(adapter);
		// Starts on the group the screen was opened for, when the user may insert into it.
		for (int i = 0; i < data.size(); i++)
			if (data.get(i).id == newsgroupid)
				spinner.setSelection(i);
		// The listener is attached after the preselection loop. From then on it keeps newsgroupid
		// equal to whichever group the spinner shows.
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog is shown before the connectivity check, so the offline branch below
				// must dismiss it itself.
				progressDialog = ProgressDialog.show(CreateNewsActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.reterivingData), true, true);
				CreateNews createNews = new CreateNews();
				progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(createNews));

				// For a new item newsid is still -1 here. The user id is stored as a string.
				news _news = new news();
				_news.title = ((EditText) findViewById(R.id.title_news)).getText().toString();
				_news.pretitle = ((EditText) findViewById(R.id.pretitle_news)).getText().toString();
				_news.context = ((EditText) findViewById(R.id.context_news)).getText().toString();
				_news.lead = ((EditText) findViewById(R.id.lead_news)).getText().toString();
				_news.title = ((EditText) findViewById(R.id.title_news)).getText().toString();
				_news.privateState = ((CheckBox) findViewById(R.id.privateState)).isChecked();
				_news.newsgroupid = newsgroupid;
				_news.user = Integer.toString(((NewsReaderApp) (getApplication())).getCurrentUser().userid);
				_news.newsid = newsid;

				// Connectivity is checked at tap time, independent of mode, because the upload
				// always needs the network.
				if (!HttpUtil.isOnline(CreateNewsActivity.this)) {
					progressDialog.dismiss();
					Toast.makeText(CreateNewsActivity.this, getString(R.string.error_internetConnection), 200000).show();
				} else

					createNews.execute(_news);

			}

		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// commit writes synchronously, so the draft is on disk before onPause returns.
		SharedPreferences.Editor prefEditor = getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).edit();
		if (currentnews == null)
			currentnews = new news();

		currentnews.title = ((EditText) findViewById(R.id.title_news)).getText().toString();
		currentnews.pretitle = ((EditText) findViewById(R.id.pretitle_news)).getText().toString();
		currentnews.context = ((EditText) findViewById(R.id.context_news)).getText().toString();
		currentnews.lead = ((EditText) findViewById(R.id.lead_news)).getText().toString();
		currentnews.newsgroupid = newsgroupid;
		currentnews.user = Integer.toString(((NewsReaderApp) (getApplication())).getCurrentUser().userid);
		currentnews.newsid = newsid;

		currentnews.privateState = ((CheckBox) findViewById(R.id.privateState)).isChecked();

		prefEditor.putString("title", currentnews.title);
		prefEditor.putString("pretitle", currentnews.pretitle);
		prefEditor.putString("context", currentnews.context);
		prefEditor.putString("lead", currentnews.lead);
		prefEditor.putBoolean("privatestate", currentnews.privateState);
		prefEditor.commit();

	}

	@Override
	public void onResume() {
		// onResume runs after onCreate on every start, so the saved draft replaces the blank
		// values set there. A running GetNews sets the fields again when it finishes.
		super.onResume();

		SharedPreferences _newstemp = getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE);
		((EditText) findViewById(R.id.title_news)).setText(_newstemp.getString("title", ""));
		((EditText) findViewById(R.id.pretitle_news)).setText(_newstemp.getString("pretitle", ""));
		((EditText) findViewById(R.id.context_news)).setText(_newstemp.getString("context", ""));
		((EditText) findViewById(R.id.lead_news)).setText(_newstemp.getString("lead", ""));
		((CheckBox) findViewById(R.id.privateState)).setChecked(_newstemp.getBoolean("privatestate", false));

	}

	/**
	 * Matches entries by id. A match only has its path replaced; otherwise the Media is appended.
	 * Because the thumbnail always uses the id R.id.thumb, picking a second thumbnail replaces the
	 * first one's path instead of adding a second entry.
	 */
	private void update(Media m) {
		boolean updated = false;
		for (Media media : mediafornews) {
			if (media.id == m.id) {
				media.path = m.path;
				updated = true;
				break;
			}
		}
		if (updated == false) {
			mediafornews.add(m);
		}
	}
	
	
	/**
	 * Takes the last segment of the URL path (split on / or \) and rebuilds it from its
	 * dot-separated parts. "/a/b/photo.v2.jpg" gives parts [photo, v2, jpg], name "photo.v2",
	 * result "photo.v2.jpg". A last segment with no dot gives "".
	 */
	private  static String getFileName(URL extUrl) {
        String filename = "";
        String[] pathContents = extUrl.getPath().split("[\\\\/]");
        if (pathContents != null) {
            int pathContentsLength = pathContents.length;
            String[] lastPartContents = pathContents[pathContentsLength - 1].split("\\.");
            if (lastPartContents != null && lastPartContents.length > 1) {
                int lastPartContentLength = lastPartContents.length;
                String name = "";
                for (int i = 0; i < lastPartContentLength; i++) {
                    if (i < lastPartContents.length - 1) {
                        name += lastPartContents[i];
                        if (i < (lastPartContentLength - 2)) {
                            name += ".";
                        }
                    }
                }
                String extension = lastPartContents[lastPartContentLength - 1];
                filename += name + "." + extension;
            }
        }
        return filename;
    }

	// Request codes 0-2 pick an image, audio or video resource; 4 picks the thumbnail.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker usually returns no data, so nothing is added. resultCode itself is
		// not checked.
		if (data == null)
			return;
		super.onActivityResult(requestCode, resultCode, data);

		Uri selectedUri = data.getData();
		// The images DATA column is queried for every pick, including audio and video, to get a
		// file path.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		// A pick that resolves to no path (no cursor, no row or no DATA column) adds nothing.
		Cursor cursor = getContentResolver().query(selectedUri, filePathColumn, null, null, null);
		if (cursor == null)
			return;
		String filePath = null;
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		if (cursor.moveToFirst() && columnIndex >= 0)
			filePath = cursor.getString(columnIndex);
		cursor.close();
		if (filePath == null)
			return;
		// For request codes outside 0–4, media stays null and the row below gets no tag.
		Media media = null;
		switch (requestCode) {
		case 0:
			media = new Media();
			media.type = mimetype.image;
			media.path = filePath;
			break;
		case 1:

			media = new Media();
			media.type = mimetype.audio;
			media.path = filePath;
			break;
		case 2:
			media = new Media();
			media.type = mimetype.video;
			media.path = filePath;
			break;
		case 4:

			// The thumbnail goes straight into mediafornews through update, with no row or
			// checkbox, so it is always uploaded.
			Media thumbnail = new Media();
			thumbnail.id = R.id.thumb;
			thumbnail.path = filePath;
			thumbnail.type = mimetype.image;
			update(thumbnail);

			return;
		default:
			break;
		}
		// Each picked resource gets its own row under news_resources, but it reaches mediafornews
		// only when its checkbox is ticked.
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout) findViewById(R.id.news_resources);
		ll.setVisibility(View.VISIBLE);
		View view = vi.inflate(R.layout.news_resource_item, null);
		Button resouce = (Button) view.findViewById(R.id.resouce);
		final CheckBox chckBox = (CheckBox) view.findViewById(R.id.accept);
		if (media != null) {
			resouce.setTag(media);
			chckBox.setTag(media);
		}
		// Opens the local file in an external viewer chosen by the Media type stored in the button
		// tag.
		resouce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Media _media = (Media) v.getTag();
				String dataType = "";
				if (_media.type == mimetype.audio)
					dataType = "audio/*";
				else if (_media.type == mimetype.image)
					dataType = "image/*";
				else if (_media.type == mimetype.video)
					dataType = "video/*";
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(_media.path)), dataType);
				startActivity(intent);

			}
		});
		// The checkbox tag holds the same Media object as the button, so ticking and unticking add
		// and remove that very object.
		chckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Media currentMedia = (Media) chckBox.getTag();
				if (isChecked)
					mediafornews.add(currentMedia);
				else
					mediafornews.remove(currentMedia);

			}
		});

		ll.addView(view);

	}

	/**
	 * Asks for confirmation before a video download. On confirm, the item enters downloadlist
	 * before it starts, so the next tap on the same button sees it as queued and offers to cancel.
	 * The button text turns green while the download is active.
	 */
	private void startDownload(final downloadQueueItem item) {
		new AlertDialog.Builder(CreateNewsActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.downloadtitle).setCancelable(false)
				.setMessage(getResources().getString(R.string.download)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadlist.put(item.id, item);
						((TextView) item.button).setTextColor(Color.GREEN);
						item.downloadTask = new DownloadTask(CreateNewsActivity.this, item.id, "در حال دانلود فایل می‌باشد", newsid);
						item.downloadTask.view = item.button;
						item.downloadTask.blackcolor = true;
						// downloadTask must be assigned before download() is called, because
						// download() executes it.
						item.download();

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}

	/**
	 * On confirm, restores the button colour, cancels both the download and its task, and drops
	 * the entry, so the next tap can start a fresh download.
	 */
	public void cancelDownload(final int id) {

		new AlertDialog.Builder(CreateNewsActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.downloadtitle).setMessage(R.string.alreadydownloads)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadQueueItem item = downloadlist.get(id);
						if (item.button != null)
							((TextView) item.button).setTextColor(Color.BLACK);
						item.cancelDownload();
						downloadlist.remove(id);

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}
	
	/**
	 * Fetches one image on demand. params[0] is the news id as a string and params[1] is the
	 * remote URL. The result is the local file name, or null when saving fails or the URL is
	 * malformed.
	 */
	class DownloadImages extends AsyncTask<String, Void, String> {
		int newsid;
		@Override
		protected String doInBackground(String... params) {
			newsid = Integer.parseInt(params[0]);
			String imageurl = params[1];
			try {
				boolean imageSaved = HttpUtil.saveImage(imageurl, newsid, mimetype.image, getFileName(new URL(imageurl)));
				if (imageSaved == true) {
					try {
						// Builds the same "images-news-<id>-<name>" form as GetNews and the image
						// button, so later taps find the saved file without downloading again.
						return "images-news-" + newsid + "-" + getFileName(new URL(imageurl));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(final String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// Files live under external storage in seraj/<newsid>/. The path is used only when
			// result is non-null.
			String basePath = Environment.getExternalStorageDirectory() + "/seraj/" + newsid + "/";
			String path = basePath + result;
			if (result != null) {
				Intent intent1 = new Intent();
				intent1.setAction(android.content.Intent.ACTION_VIEW);
				intent1.setDataAndType(Uri.fromFile(new File(path)), "image/*");
				startActivity(intent1);

			} else {

				// A failed image download only shows this alert; nothing is retried.
				AlertDialog dialog = new AlertDialog.Builder(CreateNewsActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.info_alert)
						.setMessage(R.string.cannotdownload).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
		

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
			}
		}
	}
	
	/**
	 * Maps a media type to its local file name prefix. A type other than video, image or audio
	 * yields null.
	 */
	private String generateLocation(mimetype type, String filename) {
		try {
			String targetFileName = null;
			if (type == mimetype.video)
				targetFileName = "videoes-news-" + newsid + "-" + filename;
			else if (type == mimetype.image)
				targetFileName = "images-news-" + newsid + "-" + filename;
			else if (type == mimetype.audio)
				targetFileName = "audio-news-" + newsid + "-" + filename;

		
			return targetFileName;
		} catch (Exception ex) {
			return null;
		}
	}


	/**
	 * Pairs a remote video URL with its button id. toString gives the local video file name, or
	 * the raw URL when it is malformed.
	 */
	class media {
		public String filename;
		public int id;

		@Override
		public String toString() {
			try {
				return CreateNewsActivity.this.generateLocation(mimetype.video, CreateNewsActivity.getFileName(new URL(filename)));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return filename;
		}

	}

	/**
	 * Joins the DownloadBase that does the transfer with the DownloadTask that runs it and the
	 * button that shows its state.
	 */
	class downloadQueueItem {
		public View button;
		public DownloadBase download;
		public DownloadTask downloadTask;
		public String filename;
		public int id;
		public boolean isdownload;

		public void download() {
			downloadTask.execute(new DownloadBase[] { download });
		}

		public void cancelDownload() {
			// Sets the flag on the DownloadBase before cancelling the task, so both the transfer
			// object and its runner are told to stop.
			download.iscancel = true;
			downloadTask.cancel();
		}
	}

	/**
	 * Saves the news and a preview row locally first, then uploads it with mediafornews. The local
	 * insert happens whether or not the upload succeeds. The result is the Boolean from
	 * createNews.
	 */
	class CreateNews extends AsyncTask<news, Void, Boolean> {

		@Override
		protected Boolean doInBackground(news... args) {
			newswrapper wrapper = new newswrapper(CreateNewsActivity.this);
			wrapper.setCode14(CreateNewsActivity.this);
			news_controller ncontroller = new news_controller(CreateNewsActivity.this);
			news _news = args[0];
			ncontroller.insert(_news);
			// The preview copies only the list fields: ids, lead, pretitle, state and title.
			previewnewsmodel pmodel = new previewnewsmodel();
			pmodel.newsid = _news.newsid;
			pmodel.newsgroupid = _news.newsgroupid;
			pmodel.lead = _news.lead;
			pmodel.pretitle = _news.pretitle;
			pmodel.state = _news.state;
			pmodel.title = _news.title;
			new news_controller(CreateNewsActivity.this).insertPreview(pmodel);
			return wrapper.createNews(args[0], mediafornews);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
			// once.
			CreateNewsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					((NewsReaderApp) getApplication()).clearButton();
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					// A failed upload keeps the form and its draft. After a successful one the draft is
					// cleared so the next form starts empty.
					if (!result) {
						Toast.makeText(CreateNewsActivity.this, getString(R.string.fatalError), Toast.LENGTH_LONG).show();
						return;
					}
					SharedPreferences.Editor prefEditor = getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).edit();
					prefEditor.putString("title", "");
					prefEditor.putString("pretitle", "");
					prefEditor.putString("context", "");
					prefEditor.putString("lead", "");
					prefEditor.putBoolean("privatestate", false);
					prefEditor.commit();

					// After success, finishes this screen and opens the group list in online mode,
					// also setting it as the result.
					Intent intent = new Intent(CreateNewsActivity.this, NewsGroupListActivity.class);
					intent.putExtra("mode", "online");
					setResult(Activity.RESULT_OK, intent);
					finish();
					startActivity(intent);
				}
			});

		}
	}

	/**
	 * In offline mode, reads only the local store and may return null. In online mode, a locally
	 * cached item is used as is; otherwise the item is fetched, its media URLs are rewritten to
	 * local names, and it is cached together with its comments.
	 */
	class GetNews extends AsyncTask<Integer, Void, news> {

		@Override
		protected news doInBackground(Integer... args) {
			if (mode.equals("online")) {
				news_controller nController = new news_controller(CreateNewsActivity.this);
				news tempnews = null;
				if (nController.Exists(Integer.toString(args[0]))) {
					tempnews = nController.selectNews(args[0]);

				} else {
					newswrapper wrapper = new newswrapper(CreateNewsActivity.this);
					wrapper.setCode14(CreateNewsActivity.this);
					tempnews = wrapper.getNews(args[0]);

					if (tempnews != null) {
						int index = 0;
						tempnews.tempImageUrl = new ArrayList<String>();
						tempnews.tempVideoUrl = new ArrayList<String>();
						for (String item : tempnews.imageurl) {
							try {
								tempnews.tempImageUrl.add(item);
								tempnews.imageurl[index] = "images-news-" + tempnews.newsid + "-" + getFileName(new URL(item));
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							index++;
						}
						index = 0;
						for (String item : tempnews.videourl) {
							try {
								tempnews.tempVideoUrl.add(item);
								tempnews.videourl[index] = "videoes-news-" + tempnews.newsid + "-" + getFileName(new URL(item));
							} catch (MalformedURLException e) {
								e.printStackTrace();
							}
							index++;
						}
						// Null text fields become empty before the local insert and before they
						// are shown in the form.
						if (tempnews.pretitle == null)
							tempnews.pretitle = "";
						if (tempnews.lead == null)
							tempnews.lead = "";
						if (tempnews.context == null)
							tempnews.context = "";
						if (tempnews.title == null)
							tempnews.title = "";

						// The item is cached before comments are fetched, so a later open finds it
						// through Exists.
						new news_controller(CreateNewsActivity.this).insert(tempnews);
						tempnews.comments = wrapper.getComments(args[0]);
						for (comment cmnt : tempnews.comments) {
							new comment_controller(CreateNewsActivity.this).insert(cmnt);
						}
					} else
						runOnUiThread(() -> Toast.makeText(CreateNewsActivity.this, "امکان بازیابی خبر وجود ندارد لطفا دوباره تلاش کنید", Toast.LENGTH_SHORT).show());

				}
				return tempnews;
			} else {
				return new news_controller(CreateNewsActivity.this).selectNews(args[0]);
			}
		}

		@Override
		protected void onPostExecute(final news result) {
			CreateNewsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (result != null) {
						((EditText) findViewById(R.id.title_news)).setText(result.title);
						((EditText) findViewById(R.id.pretitle_news)).setText(result.pretitle);
						((EditText) findViewById(R.id.context_news)).setText(result.context);
						((EditText) findViewById(R.id.lead_news)).setText(result.lead);
						((EditText) findViewById(R.id.pretitle_news)).setText(result.pretitle);
						((CheckBox) findViewById(R.id.privateState)).setChecked(result.privateState);
						// Editing an existing item hides the picker for new resources.
						findViewById(R.id.browseresource).setVisibility(View.GONE);

						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						int indexImage = 0;
						// Image ids start at 0, video ids at 3 or after the last image id. Both kinds
						// share the application's button registry and the downloadlist keys.
						int indexVideo = 3;
						if (result.imageurl != null) {
							for (final String image : result.tempImageUrl) {
								((NewsReaderApp) getApplication()).addToButtons(indexImage, image);
								final Media media = new Media();
								media.path = image;
								media.type = mimetype.image;

								View row = vi.inflate(R.layout.resource_choose, null);
								LinearLayout root = (LinearLayout) findViewById(R.id.createnews_root);
								root.addView(row);
								Button resource = (Button) row.findViewById(R.id.showresource);
								final CheckBox chkBox = (CheckBox) row.findViewById(R.id.confirmItem);
								chkBox.setTag(indexImage);
								chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										int tag = Integer.parseInt(chkBox.getTag().toString());
										if (!isChecked) {
											mediafornews.remove(media);
											((NewsReaderApp) getApplication()).removeFromButtons(tag);
										} else {
											mediafornews.add(media);
											((NewsReaderApp) getApplication()).addToButtons(tag, image);
										}

									}
								});
								resource.setText(image);
								resource.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Prefers the local name recorded for this URL. Otherwise
										// it builds the same name that DownloadImages uses, so
										// both paths point to the same file.
										String _image = new news_controller(CreateNewsActivity.this).selectOnMediaUrl(result.newsid, image);
										if (_image == null || _image.length() == 0) {
											try {
												_image= "images-news-" + result.newsid + "-" + getFileName(new URL(image));
											} catch (MalformedURLException e) {
												e.printStackTrace();
											}
										}
										String path = Environment.getExternalStorageDirectory() + "/seraj/" + result.newsid + "/" + _image;
										final File file = new File(path);
										if (!file.exists()) {
											// A missing file is downloaded first. DownloadImages
											// then opens it and dismisses this dialog.
											progressDialog = ProgressDialog.show(CreateNewsActivity.this, CreateNewsActivity.this.getString(R.string.loading),
													CreateNewsActivity.this.getString(R.string.loading), true, true);
											// Calling setCancelable(false) after show keeps the
											// dialog up until DownloadImages finishes.
											progressDialog.setCancelable(false);
											new DownloadImages().execute(Integer.toString(result.newsid), image);
										} else {
											Intent intent1 = new Intent();
											intent1.setAction(android.content.Intent.ACTION_VIEW);
											intent1.setDataAndType(Uri.fromFile(new File(path)), "image/*");
											startActivity(intent1);
										}

									}
								});
								indexImage++;
							}
						}
						// Video ids start after the images: with 5 images they start at 5, and
						// with 2 images they start at 3.
						indexVideo = Math.max(indexVideo, indexImage);
						if (result.videourl != null) {
							for (final String video : result.tempVideoUrl) {
								((NewsReaderApp) getApplication()).addToButtons(indexVideo, video);
								final Media media = new Media();
								media.path = video;
								media.type = mimetype.video;

								View row = vi.inflate(R.layout.resource_choose, null);
								LinearLayout root = (LinearLayout) findViewById(R.id.createnews_root);
								root.addView(row);
								Button resource = (Button) row.findViewById(R.id.showresource);
								final CheckBox chkBox = (CheckBox) row.findViewById(R.id.confirmItem);
								chkBox.setTag(indexVideo);
								chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										int tag = Integer.parseInt(chkBox.getTag().toString());
										if (!isChecked) {
											((NewsReaderApp) getApplication()).removeFromButtons(tag);
											mediafornews.remove(media);

										} else {
											((NewsReaderApp) getApplication()).addToButtons(tag, video);
											mediafornews.add(media);
										}

									}
								});
								resource.setText(video);
								final media m = new media();
								// m.id takes the current counter before it is incremented here and
								// again at the end of the loop. With no images, the first video
								// uses 3 and the next uses 5.
								m.id = indexVideo++;
								m.filename = video;
								resource.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										String _video = new news_controller(CreateNewsActivity.this).selectOnMediaUrl(result.newsid, video);
										if (_video == null || _video.length() == 0) {
											try {
												_video = "videoes-news-" + result.newsid + "-" + getFileName(new URL(video));
											} catch (MalformedURLException e) {
												e.printStackTrace();
											}
										}
										String path = Environment.getExternalStorageDirectory() + "/seraj/" + result.newsid + "/" + _video;
										
										final File _file = new File(path);
										// An id in downloadlist means a download was confirmed and
										// has not been cancelled. Tapping the button again then
										// offers to cancel instead of starting a second download;
										// a finished download no longer counts as queued.
										if (!downloadlist.containsKey(m.id) || downloadlist.get(m.id).downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
											// A file already on disk is opened directly; otherwise
											// a download is offered.
											if (!_file.exists()) {
												String videourl = m.filename;

												try {
													// A malformed URL throws before the queue item is
													// built, so nothing is offered or queued.
													DownloadMovie movieDownload = new DownloadMovie(CreateNewsActivity.this, videourl, result.newsid, mimetype.video, getFileName(new URL(videourl)));
													downloadQueueItem item = new downloadQueueItem();
													item.isdownload = true;
													item.download = movieDownload;
													// The tapped button is kept so startDownload and
													// cancelDownload can recolour it.
													item.button = v;
													item.id = m.id;
													item.filename = m.filename;
													startDownload(item);

												} catch (MalformedURLException e) {
													e.printStackTrace();
												}
											}

											else {
												Intent intent = new Intent();
												intent.setAction(android.content.Intent.ACTION_VIEW);
												intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
												startActivity(intent);
											}
										} else {
											cancelDownload(m.id);

										}

									}
								});
								indexVideo++;
							}
						}
					}
				}
			});

		}
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			newsgroup ng = (newsgroup) parent.getItemAtPosition(pos);
			// The group id read here is used by the create button and saved with the draft in
			// onPause.
			newsgroupid = ng.id;
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Created on first use in onPause and written only there, as a copy of the form.
	 */
	news currentnews;
}

/*
 * Shows one news group as a paged list of previews, with admin actions to confirm, veto or delete
 * items. GetNews fetches a page from the server when the mode is online and stores each preview
 * through news_controller. It then reads the page back from the local store, so the list always
 * shows local data. NewsAdapter renders each row. The back and next buttons move firstIndex by one
 * page and start GetNews again, and ChangeStatusOfNews sends a status change and then reloads the
 * page. The tasks share firstIndex, the page size, mode, state, end and progressDialog with the
 * activity.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ralnetra.co.ir.newsreader.models.mimetype;
import ralnetra.co.ir.newsreader.models.previewnewsmodel;
import ralnetra.co.ir.newsreader.utils.CancelTaskOnCancelListener;
import ralnetra.co.ir.newsreader.utils.HttpUtil;
import ralnetra.co.ir.newsreader.utils.comment_controller;
import ralnetra.co.ir.newsreader.utils.logger;
import ralnetra.co.ir.newsreader.utils.news_controller;
import ralnetra.co.ir.newsreader.utils.newswrapper;

public class NewsListActivity extends BaseListActivity {
	/**
	 * Created when still null in onCreate and changeListViewModel; GetNews.doInBackground uses it
	 * without a null check, so it must exist before any GetNews runs.
	 */
	news_controller nController = null;
	comment_controller cController;
	ImageView imageView;
	ProgressDialog progressDialog;
	NewsAdapter adapter;
	/**
	 * Parsed from the "groupid" string extra; stays 0 when the activity starts without extras.
	 */
	int newsgroupid;
	/**
	 * Either "online" or "offline". Every GetNews run leaves it "offline", so later reloads read
	 * the local store until changeListViewModel fetches the mode from the application again.
	 */
	String mode = null;
	/**
	 * Offset of the first row of the current page. With a page size of 5 it steps 0, 5, 10.
	 */
	int firstIndex = 0;
	/**
	 * Page size; onCreate replaces it with the "pagin" preference, which defaults to 5.
	 */
	int NUMBER_OF_ITEMS_IN_COLUMN = 5;
	/**
	 * Set by GetNews.getData when a page comes back empty; while true, the next button does
	 * nothing until back clears it.
	 */
	boolean end = false;
	LinearLayout admin;
	/**
	 * News state filter taken from the "state" extra; -1 means no filter, otherwise getData adds a
	 * state clause to the local query.
	 */
	int state = -1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		intent = new Intent(this, NewsGroupListActivity.class).putExtra("mode", "online");
		Bundle bundle = getIntent().getExtras();
		NUMBER_OF_ITEMS_IN_COLUMN = getSharedPreferences("azure3bt.com",
				MODE_PRIVATE).getInt("pagin", 5);
		if (bundle != null) {
			state = bundle.getInt("state");
			// Integer.valueOf throws if the "groupid" extra is absent or not numeric.
			newsgroupid = Integer.valueOf(bundle.getString("groupid"));
		}

		if (nController == null)
			nController = new news_controller(NewsListActivity.this);
		if (cController == null)
			cController = new comment_controller(NewsListActivity.this);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing end lets next work again. From the first page, firstIndex 0 minus 5
				// gives -5, which changeListViewModel ignores.
				end = false;
				changeListViewModel(firstIndex - NUMBER_OF_ITEMS_IN_COLUMN);
			}
		});

		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!end)
					changeListViewModel(firstIndex + NUMBER_OF_ITEMS_IN_COLUMN);
			}
		});

		GetNews getData = new GetNews();
		// The dialog can be cancelled, and cancelling it is routed to the task through
		// CancelTaskOnCancelListener.
		progressDialog = ProgressDialog.show(NewsListActivity.this,
				getString(R.string.loading),
				getString(R.string.reterivingData), true, true);
		progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(
				getData));
		mode = ((NewsReaderApp) getApplication()).getMode();
		// Without a connection, this first load reads only the local store.
		if (mode.equals("online"))
			if (!HttpUtil.isOnline(NewsListActivity.this)) {
				Toast.makeText(NewsListActivity.this,
						getString(R.string.error_internetConnection),
						Toast.LENGTH_LONG).show();
				mode = "offline";
			}
		// Started only after mode is settled, because doInBackground reads mode.
		getData.execute(newsgroupid);

	}

	boolean addedHeader = false;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// When a header row takes a list position, shift back by one so the position indexes the
		// adapter.
		if (addedHeader)
			position = position - 1;
		super.onListItemClick(l, v, position, id);
		previewnewsmodel _news = adapter.getItem(position);
		Intent intent = new Intent(NewsListActivity.this, NewsActivity.class);
		if (!_news.thumbnail.equals(""))
			intent.putExtra("thumbnail", _news.thumbnail);
		// Ids go as strings, matching how onCreate reads "groupid" with getString.
		intent.putExtra("newsid", Integer.toString(_news.newsid));
		intent.putExtra("groupid", Integer.toString(_news.newsgroupid));
		startActivity(intent);

	}

	/**
	 * Negative starts are ignored, so back on the first page is a no-op. Each valid call reloads
	 * mode from the application, so a page change can go to the server again.
	 */
	private void changeListViewModel(int startingIndex) {
		if (startingIndex >= 0) {
			if (nController == null)
				nController = new news_controller(NewsListActivity.this);
			firstIndex = startingIndex;
			progressDialog = ProgressDialog.show(NewsListActivity.this,
					getString(R.string.loading),
					getString(R.string.reterivingData), true, true);
			mode = ((NewsReaderApp) getApplication()).getMode();
			GetNews getData = new GetNews();
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(
					getData));
			getData.execute(newsgroupid);
		}
	}

	/**
	 * Expects params in the order action code, news id, current user id.
	 */
	class ChangeStatusOfNews extends AsyncTask<Integer, Void, Boolean> {
		int action, newsid;

		@Override
		protected Boolean doInBackground(Integer... params) {
			newswrapper wrapper = new newswrapper(NewsListActivity.this);
			wrapper.setCode14(NewsListActivity.this);
			// Any other action code leaves result false, so onPostExecute changes nothing but
			// still reloads.
			Boolean result = false;
			action = params[0];
			newsid = params[1];
			// 1 = delete, 2 = confirm, 3 = veto
			switch (params[0]) {
			case 1:
				result = wrapper.deleteNews(params[1], params[2]);
				break;
			case 2:
				result = wrapper.confirmNews(params[1], params[2]);
				break;
			case 3:
				result = wrapper.vetoNews(params[1], params[2]);
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					try {
						// On success the local copy gets the matching state: delete sets 3,
						// confirm sets 1 and veto sets 2, the same codes NewsAdapter turns into
						// status labels.
						switch (action) {
						case 1:
							if (result) {
								new news_controller(NewsListActivity.this)
										.updateStatusOfNews(newsid, 3);
								Toast.makeText(
										NewsListActivity.this,
										"خبر مورد نظر با موفقیت حذف گردید",
										Toast.LENGTH_LONG).show();
							}
							break;
						case 2:
							if (result) {
								new news_controller(NewsListActivity.this)
										.updateStatusOfNews(newsid, 1);
								Toast.makeText(
										NewsListActivity.this,
										"خبر مورد نظر با موفقیت تایید گردید",
										Toast.LENGTH_LONG).show();
							}
							break;
						case 3:
							if (result) {
								new news_controller(NewsListActivity.this)
										.updateStatusOfNews(newsid, 2);
								Toast.makeText(
										NewsListActivity.this,
										"خبر مورد نظر با موفقیت رد گردید",
										Toast.LENGTH_LONG).show();
							}
							break;
						}
					} catch (Exception ex) {
						logger.log(getClass(), ex.getMessage());
					} finally {
						// The finally block runs whether or not the change worked. Mode is not
						// reloaded here, so the refresh reads the local store that the last
						// GetNews left in offline mode.
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						new GetNews().execute(newsgroupid);
					}
				}
			});
		}
	}

	class GetNews extends AsyncTask<Integer, Void, previewnewsmodel[]> {
		List<previewnewsmodel> temp;

		@Override
		protected previewnewsmodel[] doInBackground(Integer... params) {
			// The newest locally stored news id for the group is sent along with the page request.
			int lastid = nController.getLastNewsId(params[0]);
			temp = new ArrayList<previewnewsmodel>();
			if (mode.equals("online")) {
				newswrapper wrapper = new newswrapper(NewsListActivity.this);
				wrapper.setCode14(NewsListActivity.this);
				previewnewsmodel[] result = wrapper.getNewsByCategory(params[0],
						firstIndex, NUMBER_OF_ITEMS_IN_COLUMN, lastid, state);
				// A null server result is treated as a failed fetch, and the page is read from the
				// local store instead.
				if (result == null) {
					mode = "offline";
					return getData(params[0]);
				}
				for (previewnewsmodel n : result) {
					n.newsgroupid = params[0];
					// Only when the image saves is thumbnail replaced by the local file name. That
					// name is later joined to the thumbs directory in NewsAdapter; for example,
					// newsid 42 becomes "thumb-images-news-42.jpg". Otherwise the server value is
					// stored unchanged.
					if (n.thumbnail != null
							&& HttpUtil.saveImage(n.thumbnail, n.newsid,
									mimetype.thumb, ""))
					{
						logger.log(NewsListActivity.class, "Download image");
						n.thumbnail = "thumb-images-news-" + n.newsid + ".jpg";
					}
					// Each preview is stored before the page is read back, so online and offline
					// loads display the same local rows.
					nController.insertPreview(n);
				}
				// Later GetNews runs without changeListViewModel, such as the reload after a
				// status change, skip the server.
				mode = "offline";
			}
			return getData(params[0]);
		}

		private previewnewsmodel[] getData(int newsgroupid) {
			String where = "";
			// For example, state 1 gives the fragment " AND state = 1", which selectPageingPreview
			// receives as its where argument.
			if (state != -1)
				where = " AND state = " + state;
			List<previewnewsmodel> result = nController.selectPageingPreview(
					newsgroupid, firstIndex, NUMBER_OF_ITEMS_IN_COLUMN, where);
			result.addAll(temp);
			previewnewsmodel[] data = new previewnewsmodel[result.size()];
			result.toArray(data);
			// An empty page sets end, which blocks the next button.
			if (result.size() == 0)
				end = true;
			else
				end = false;
			return data;
		}

		@Override
		protected void onPostExecute(final previewnewsmodel[] result) {
			// run in gui thread
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					try {
						boolean canInsert = ((NewsReaderApp) getApplication())
								.getAvailableforInsert(newsgroupid);
						boolean adminAuth = ((NewsReaderApp) getApplication())
								.getAvailableforAdminpanel(newsgroupid);
						// The create-news header appears only for users who may insert in this
						// group but lack the admin panel for it; the click also checks that the
						// user is signed in.
						if (canInsert && !adminAuth) {
							LinearLayout ll = (LinearLayout) findViewById(R.id.headerListView);
							ll.setVisibility(View.VISIBLE);
							Button createnews = (Button) ll
									.findViewById(R.id.createnews);
							createnews
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											boolean authenticate = ((NewsReaderApp) getApplication())
													.getAuthenticated();
											if (!authenticate) {
												Toast.makeText(
														NewsListActivity.this,
														getString(R.string.isnotAuthenticated),
														Toast.LENGTH_LONG)
														.show();
												return;
											}
											Intent _intent = new Intent(
													NewsListActivity.this,
													CreateNewsActivity.class);
											_intent.putExtra("newsgroupid",
													newsgroupid);
											startActivity(_intent);
										}
									});
						}
						// An empty page past the first steps back one page, for example from 10 to
						// 5. Because that reload can also come back empty, it keeps stepping back
						// until a page has rows or firstIndex reaches 0.
						if ((result == null || result.length == 0)
								&& firstIndex != 0) {
							changeListViewModel(firstIndex
									- NUMBER_OF_ITEMS_IN_COLUMN);
							return;
						}
						if (nController == null) {
							nController = new news_controller(
									NewsListActivity.this);
						}
						ArrayList<previewnewsmodel> previews = new ArrayList<previewnewsmodel>();
						for (previewnewsmodel preview : result)
							previews.add(preview);
						// A new adapter is built on every load, replacing the previous one.
						adapter = new NewsAdapter(NewsListActivity.this, 0,
								previews);
						adapter.newses = previews;
						setListAdapter(adapter);
					} catch (Exception ex) {
						logger.log(getClass(), ex.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Builds every row from scratch instead of reusing convertView, and loads three fonts from
	 * assets for each row.
	 */
	class NewsAdapter extends ArrayAdapter<previewnewsmodel> {
		Activity context;
		ArrayList<previewnewsmodel> newses;

		public NewsAdapter(NewsListActivity newsListActivity,
				int textViewResourceId, ArrayList<previewnewsmodel> previews) {
			super(newsListActivity, textViewResourceId, previews);
			context = newsListActivity;
			newses = previews;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.news_item, null);
			final previewnewsmodel temp = newses.get(position);
			int count = 0;
			// The lead is cut to at most 100 characters; a 250-character lead shows its first 100,
			// and a 40-character lead shows in full.
			if (temp.lead.length() > 100) {
				count = 100;
			} else {
				count = temp.lead.length();
			}
			// Thumbnails are looked up under the external storage directory, in seraj/thumbs/,
			// joined with the preview's thumbnail field.
			String basePath = Environment.getExternalStorageDirectory() + "/seraj/thumbs/";
			TextView pretitle = (TextView) view.findViewById(R.id.pretitle);
			Typeface pretitle_font = Typeface.createFromAsset(getAssets(),
					"pretitle.ttf");
			pretitle.setTextSize(11);
			pretitle.setTypeface(pretitle_font);
			// An empty pretitle shows "Newsroom"; the title below follows the same rule.
			pretitle.setText("".equals(temp.pretitle) ? "Newsroom" : temp.pretitle);
			LinearLayout adminpanel = (LinearLayout) view
					.findViewById(R.id.adminpanel);
			boolean adminAuth = ((NewsReaderApp) getApplication())
					.getAvailableforAdminpanel(temp.newsgroupid);
			// The admin panel shows only for users with admin rights on this row's group.
			if (!adminAuth) {
				adminpanel.setVisibility(View.GONE);
			} else {
				adminpanel.setVisibility(View.VISIBLE);
			}
			Button operation = (Button) adminpanel.findViewById(R.id.operation);
			TextView newsstatus = (TextView) adminpanel
					.findViewById(R.id.status);
			// States 0 to 3 map to unconfirmed, confirmed, vetoed and deleted. Other values keep
			// the status text from the layout.
			switch (temp.state) {
			case 0:
				newsstatus.setText(getResources().getString(
						R.string.unconfirmNews));
				newsstatus.setTextColor(Color.RED);
				break;
			case 1:
				newsstatus.setText(getResources()
						.getString(R.string.confirmNews));
				newsstatus.setTextColor(Color.GREEN);
				break;
			case 2:
				newsstatus.setText(getResources().getString(R.string.vetoNews));
				newsstatus.setTextColor(Color.BLUE);
				break;
			case 3:
				newsstatus.setText(getResources().getString(R.string.deletNew));
				newsstatus.setTextColor(Color.GREEN);
				break;
			}

			if (operation != null) {
				operation.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Menu positions map to show, edit, veto, confirm and delete. The switch
						// below sends action code 3 for veto, 2 for confirm and 1 for delete.
						final CharSequence[] items = { "نمایش",
								"ویرایش کردن", "رد کردن", "تایید کردن",
								"حذف کردن" };
						// The current user's id becomes the third task parameter and is passed to
						// the wrapper call.
						final int currentuserid = ((NewsReaderApp) getApplication())
								.getCurrentUser().userid;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								NewsListActivity.this);
						builder.setTitle(getResources().getString(
								R.string.operations));
						builder.setItems(items,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int item) {

										switch (item) {
										case 0:
											Intent shownews = new Intent(
													NewsListActivity.this,
													NewsActivity.class);
											// Matches onListItemClick: the thumbnail is passed
											// only when it is not empty, and the ids go as
											// strings.
											if (!temp.thumbnail.equals(""))
												shownews.putExtra("thumbnail",
														temp.thumbnail);
											shownews.putExtra("newsid",
													Integer.toString(temp.newsid));
											shownews.putExtra("groupid",
													Integer.toString(temp.newsgroupid));
											startActivity(shownews);
											break;
										case 1:
											Intent editnews = new Intent(
													NewsListActivity.this,
													CreateNewsActivity.class);
											// For editing, the ids go as ints, unlike the string
											// extras NewsActivity receives.
											editnews.putExtra("newsgroupid",
													temp.newsgroupid);
											editnews.putExtra("newsid",
													temp.newsid);
											startActivity(editnews);
											break;
										case 2:
											// Each status action reuses the shared progressDialog
											// field, which ChangeStatusOfNews dismisses and clears
											// when it finishes.
											progressDialog = ProgressDialog
													.show(NewsListActivity.this,
															getString(R.string.loading),
															getString(R.string.reterivingData),
															true, true);
											ChangeStatusOfNews vetonews = new ChangeStatusOfNews();
											progressDialog
													.setOnCancelListener(new CancelTaskOnCancelListener(
															vetonews));
											vetonews.execute(
													3,
													temp.newsid, currentuserid);
											break;
										case 3:
											progressDialog = ProgressDialog
													.show(NewsListActivity.this,
															getString(R.string.loading),
															getString(R.string.reterivingData),
															true, true);
											ChangeStatusOfNews confirmnews = new ChangeStatusOfNews();
											progressDialog
													.setOnCancelListener(new CancelTaskOnCancelListener(
															confirmnews));
											confirmnews
													.execute(
															2,
															temp.newsid,
															currentuserid);
											break;
										case 4:
											progressDialog = ProgressDialog
													.show(NewsListActivity.this,
															getString(R.string.loading),
															getString(R.string.reterivingData),
															true, true);
											ChangeStatusOfNews deletenews = new ChangeStatusOfNews();
											progressDialog
													.setOnCancelListener(new CancelTaskOnCancelListener(
															deletenews));
											deletenews
													.execute(
															1,
															temp.newsid,
															currentuserid);
											break;
										}

									}

								});
						builder.create().show();
					}
				});
			}
			TextView title = (TextView) view.findViewById(R.id.title);
			Typeface title_font = Typeface.createFromAsset(getAssets(),
					"title.ttf");
			title.setTextSize(14);
			title.setTypeface(title_font);
			title.setText("".equals(temp.title) ? "Newsroom" : temp.title);
			TextView lead = (TextView) view.findViewById(R.id.lead);
			Typeface lead_font = Typeface
					.createFromAsset(getAssets(), "lead.ttf");
			lead.setTypeface(lead_font);
			lead.setText(temp.lead.substring(0, count));
			ImageView thumbnail = (ImageView) view.findViewById(R.id.image);
			String pathImage = basePath + temp.thumbnail;
			logger.log(NewsListActivity.class,
					Boolean.toString(new File(pathImage).exists()));
			// decodeFile returns null when the file is missing or cannot be decoded; the image
			// view then keeps the visibility set by the layout.
			Bitmap bmp = BitmapFactory.decodeFile(pathImage);
			if (bmp != null) {
				thumbnail.setImageBitmap(bmp);
				thumbnail.setVisibility(View.VISIBLE);
			}
			return view;

		}

	}

}

/*
 * Shows the app's news groups as a grid of colored buttons and lets the user log in from the
 * options menu. onCreate needs a stored mobile number before it starts the GetGroups task, which
 * fetches groups from the server in online mode, caches them through ngController, and fills the
 * grid from the local store. The Login task authenticates through usermanager, records the result
 * on NewsReaderApp, and then always starts GetGroups again. Each flow that starts a task replaces
 * the shared progressDialog field. GetGroups and Login dismiss it and set it to null when they
 * finish, except that GetGroups leaves it open when it gets no groups.
 */
package ralnetra.co.ir.newsreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ralnetra.co.ir.newsreader.models.newsgroup;
import ralnetra.co.ir.newsreader.models.user;
import ralnetra.co.ir.newsreader.utils.CancelTaskOnCancelListener;
import ralnetra.co.ir.newsreader.utils.HttpUtil;
import ralnetra.co.ir.newsreader.utils.logger;
import ralnetra.co.ir.newsreader.utils.newsgroup_controller;
import ralnetra.co.ir.newsreader.utils.newswrapper;
import ralnetra.co.ir.newsreader.utils.usermanager;

public class NewsGroupListActivity extends BaseActivity {
	GridView gridview;
	NewsGroupsAdapter adapter;
	Intent intent;
	Button loginButton;
	/**
	 * Holds "online" or another value read from the intent. It can drop to "offline" below, after
	 * the requested value has already been passed to NewsReaderApp.setMode.
	 */
	String mode;
	/**
	 * Shared by every loading flow: each new task gets a fresh dialog here, and the task's
	 * onPostExecute dismisses the one current at that moment.
	 */
	ProgressDialog progressDialog;
	newsgroup_controller ngController;
	/**
	 * Set when the server answers a login with error 5, so the next Login run creates and stores a
	 * new unique code before it tries again.
	 */
	boolean flagRetryLogin = false;
	user currentUser = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridlayout);
		// The last two arguments make the dialog indeterminate and cancelable, so the back key
		// cancels it and the listener attached below cancels the task.
		progressDialog = ProgressDialog.show(this,
				getString(R.string.loading),
				getString(R.string.reterivingData), true, true);
		ngController = new newsgroup_controller(this);
		// Any value other than "online" makes GetGroups skip the server and read only the local
		// store.
		mode = this.getIntent().getStringExtra("mode");
		((NewsReaderApp) getApplication()).setMode(mode);
		if (mode.equals("online")) {
			// Without a connection the activity continues in offline mode, so the grid shows only
			// groups cached by earlier online loads.
			if (!HttpUtil.isOnline(this)) {
				Toast.makeText(this,
						getString(R.string.error_internetConnection),
						Toast.LENGTH_LONG).show();
				mode = "offline";
			}
		}

		gridview = (GridView) findViewById(R.id.gridview);
		// Get or load News Group Items

		final SharedPreferences sharedPrefrences = getSharedPreferences(
				"azure3bt.com", MODE_PRIVATE);
		// The group load waits for a mobile number. On first run the number must be entered before
		// anything is fetched.
		final String mobileNo = sharedPrefrences.getString("mobileno", null);
		if (mobileNo == null) {
			LayoutInflater factory = LayoutInflater.from(this);
			final Dialog alert = new Dialog(this);
			final View entermobile = factory.inflate(R.layout.entermobileno,
					null);
			alert.setTitle(R.string.setting);
			alert.setContentView(entermobile);
			Button btn = (Button) entermobile.findViewById(R.id.confirmMobile);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText edt = (EditText) entermobile
							.findViewById(R.id.mobileno);
					// An empty entry does nothing, and because the dialog cannot be cancelled it
					// stays up until a number is typed.
					if (!edt.getText().toString().equals("")) {
						sharedPrefrences.edit()
								.putString("mobileno", edt.getText().toString())
								.commit();
						alert.dismiss();
						GetGroups getData = new GetGroups();

						// The cancel listener is attached before execute, so cancelling the
						// progress dialog stops this load.
						progressDialog
						.setOnCancelListener(new CancelTaskOnCancelListener(
								getData));
						getData.execute();
					}
				}

			});
			alert.setCancelable(false);
			alert.show();
		} else {
			GetGroups getData = new GetGroups();
			progressDialog
					.setOnCancelListener(new CancelTaskOnCancelListener(
							getData));
			getData.execute();
		}

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();

		}
	}
	/**
	 * Builds a login dialog with three exits. Cancel and back-key dismissal reload the groups with
	 * a fresh progress dialog, Confirm reloads them once the Login task finishes, and Register
	 * opens RegisterActivity without reloading.
	 */
	private void login() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.login));

		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.login, null);

		alert.setView(textEntryView);

		alert.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText edit_userName;
						EditText edit_password;
						boolean error = false;
						edit_userName = (EditText) textEntryView
								.findViewById(R.id.editText1);
						String userName = edit_userName.getText().toString();
						// Usernames must be 1 to 12 characters and the password non-empty. Each
						// failure shows a toast, and Android closes the dialog without starting
						// Login.
						if (userName.equals("")) {
							Toast.makeText(
									NewsGroupListActivity.this,
									getResources().getString(
											R.string.mustEnterUsername),
									Toast.LENGTH_LONG).show();
							error = true;
						} else if (userName.length() > 12) {
							Toast.makeText(
									NewsGroupListActivity.this,
									getResources().getString(
											R.string.tooMuchLengthofUsername),
									Toast.LENGTH_LONG).show();
							error = true;
						} else {
							edit_password = (EditText) textEntryView
									.findViewById(R.id.editText2);
							String password = edit_password.getText().toString();
							if (password.equals("")) {
								Toast.makeText(
										NewsGroupListActivity.this,
										getResources().getString(
												R.string.mustEnterPassword),
										Toast.LENGTH_LONG).show();
								error = true;
							} else if (!error) {
								Login login = new Login();
								// A new progress dialog replaces the field so Login can dismiss
								// it, and cancelling it cancels the login task.
								progressDialog = ProgressDialog.show(
										NewsGroupListActivity.this,
										getString(R.string.loading),
										getString(R.string.login), true, true);
								progressDialog
										.setOnCancelListener(new CancelTaskOnCancelListener(
												login));
								logger.log(getClass(), "Login try!");
								// Arguments go in the order username, password; Login reads them
								// by index and trims both.
								login.execute(userName, password);
								logger.log(getClass(), "Login loading!!");
							}
						}
					}
				});

		alert.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog = ProgressDialog.show(
								NewsGroupListActivity.this,
								getString(R.string.loading),
								getString(R.string.reterivingData), true, true);
						GetGroups getData = new GetGroups();
						// Call Cancel Listener
						progressDialog
								.setOnCancelListener(new CancelTaskOnCancelListener(
										getData));
						getData.execute();
					}
				});
		// Registration leaves this activity's grid as it was and does not reload groups.
		alert.setNeutralButton(getString(R.string.register),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(NewsGroupListActivity.this,
								RegisterActivity.class));
					}
				});
		// Leaving the dialog with the back key behaves the same as the Cancel button.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				progressDialog = ProgressDialog.show(NewsGroupListActivity.this,
						getString(R.string.loading),
						getString(R.string.reterivingData), true, true);
				GetGroups getData = new GetGroups();
				// Call Cancel Listener
				progressDialog
						.setOnCancelListener(new CancelTaskOnCancelListener(
								getData));
				getData.execute();
			}
		});
		alert.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.login:
			login();
			break;
		}
		return super.onOptionsItemSelected(item);

	}
	/**
	 * Shown when an online load returns no groups. Confirm asks usermanager for a new unique code,
	 * stores it under "code14" only when it is not blank, and loads again. Cancel leaves through
	 * onBackPressed.
	 */
	public void refresh() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.authenticated)
				.setMessage(R.string.checkuniquecodeerror)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								usermanager userManager = new usermanager(
										NewsGroupListActivity.this);
								SharedPreferences setting = NewsGroupListActivity.this
										.getSharedPreferences("azure3bt.com", MODE_PRIVATE);
								String uniqueCode = userManager
										.setUniqueCode(NewsGroupListActivity.this);
								if (uniqueCode != null
										&& uniqueCode.trim().length() != 0) {
									SharedPreferences.Editor editor = setting
											.edit();
									editor.putString("code14",
											uniqueCode.trim());
									editor.commit();
								}
								// No new progress dialog is made here. The one from the failed
								// load is still showing and is dismissed when this load returns
								// groups.
								new GetGroups().execute();

							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								NewsGroupListActivity.this.onBackPressed();
							}
						}).show();
	}
	/**
	 * Loads groups off the UI thread and builds the grid adapter from them in onPostExecute.
	 */
	class GetGroups extends AsyncTask<Void, Void, newsgroup[]> {

		@Override
		protected newsgroup[] doInBackground(Void... params) {
			newsgroup[] data;
			// Online mode fetches from the server. A null answer falls back to the local store,
			// and a non-null one is inserted group by group first. Either way the task returns
			// what selectAll gives, not the server array itself.
			if (mode.equals("online")) {
				newswrapper wrapper = new newswrapper(NewsGroupListActivity.this);
				wrapper.setCode14(NewsGroupListActivity.this);
				data = wrapper.getAllNewsGroup();
				if (data == null) {
					List<newsgroup> result = ngController.selectAll();
					data = new newsgroup[result.size()];
					result.toArray(data);
					return data;
				} else {
					for (newsgroup ng : data) {
						ngController.insert(ng);
					}
				}
			}
			List<newsgroup> result = ngController.selectAll();
			data = new newsgroup[result.size()];
			result.toArray(data);
			return data;
		}

		@Override
		protected void onPostExecute(final newsgroup[] result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
			// once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// With no groups in offline mode nothing happens, and the progress dialog
					// stays until the user cancels it. In online mode the user is offered a new
					// unique code.
					if (result == null || result.length == 0) {
						if (mode.equals("online"))
							refresh();
					} else {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						if (result != null) {
							ArrayList<newsgroup> groups = new ArrayList<newsgroup>();
							if (ngController == null)
								ngController = new newsgroup_controller(
										NewsGroupListActivity.this);
							// Each group is copied into the adapter's list and inserted into the
							// local store again.
							for (newsgroup ng : result) {
								groups.add(ng);
								ngController.insert(ng);
							}
							adapter = new NewsGroupsAdapter(
									NewsGroupListActivity.this, groups);
							adapter.newsgroups = groups;
							gridview.setAdapter(adapter);
						}
					}
				}
			});
		}
	}
	/**
	 * Logs in with a username and password, then records the outcome on NewsReaderApp and reloads
	 * the groups whatever the result.
	 */
	class Login extends AsyncTask<String, Void, user> {

		@Override
		protected user doInBackground(String... args) {
			// After an error-5 answer a new unique code is stored before logging in. Unlike
			// refresh, this stores it even when the trimmed code is empty.
			if (flagRetryLogin) {
				usermanager userManager = new usermanager(NewsGroupListActivity.this);
				SharedPreferences setting = NewsGroupListActivity.this
						.getSharedPreferences("azure3bt.com", MODE_PRIVATE);
				String uniqueCode = userManager.setUniqueCode(NewsGroupListActivity.this);
				if (uniqueCode != null) {
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("code14", uniqueCode.trim());
					editor.commit();
				}
			}
			String username = args[0].toString().trim();
			String password = args[1].toString().trim();
			return new usermanager(NewsGroupListActivity.this).login(username, password);
		}

		@Override
		protected void onPostExecute(user result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// A null user counts as a failed login. Authentication is cleared and the fatal-error
			// toast is shown before groups are reloaded.
			if (result == null) {
				((NewsReaderApp) getApplication()).setAuthenticated(false);
				((NewsReaderApp) getApplication()).setCurrentUser(result);
				Toast.makeText(NewsGroupListActivity.this,
						getResources().getString(R.string.fatalError),
						Toast.LENGTH_LONG).show();
				progressDialog = ProgressDialog.show(
						NewsGroupListActivity.this,
						getString(R.string.loading),
						getString(R.string.reterivingData), true, true);
				GetGroups getData = new GetGroups();
				// Call Cancel Listener
				progressDialog
						.setOnCancelListener(new CancelTaskOnCancelListener(
								getData));
				getData.execute();
			} else {
				// Only error codes 0 and 4 log the user in; any other answer leaves no current user.
				currentUser = result;
				boolean loggedIn = result.error == 0 || result.error == 4;
				((NewsReaderApp) getApplication()).setAuthenticated(loggedIn);
				((NewsReaderApp) getApplication()).setCurrentUser(loggedIn ? result : null);
				// Error 0 greets a logged-in user, and error 4 reports a successful configuration.
				// Both clear the retry flag.
				if (result.error == 0 || result.error == 4) {
					if (currentUser.error == 0) {
						Toast.makeText(
								NewsGroupListActivity.this,
								getResources().getString(R.string.welcomMessage),
								Toast.LENGTH_LONG).show();
					} else if (currentUser.error == 4) {
						Toast.makeText(
								NewsGroupListActivity.this,
								getResources().getString(
										R.string.successConfiguration),
								Toast.LENGTH_LONG).show();
					}
					flagRetryLogin = false;
				} else {
					// Codes 1, 2, 3 and 5 each get their own toast, and any other code shows none.
					// For example, error 5 shows the broken-connection message and sets
					// flagRetryLogin, so the next login first renews the unique code.
					switch (result.error) {
					case 1:
						Toast.makeText(NewsGroupListActivity.this,
								getResources().getString(R.string.fatalError),
								Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(
								NewsGroupListActivity.this,
								getResources().getString(
										R.string.invalidUserAndPassword),
								Toast.LENGTH_LONG).show();
						break;
					case 3:
						Toast.makeText(NewsGroupListActivity.this,
								getResources().getString(R.string.invalidDevice),
								Toast.LENGTH_LONG).show();
						break;
					case 5:
						Toast.makeText(
								NewsGroupListActivity.this,
								getResources().getString(
										R.string.connectionBroken),
								Toast.LENGTH_LONG).show();
						flagRetryLogin = true;
						break;
					}
				}
				// Every non-null outcome, success or failure, ends by reloading the groups under a
				// fresh cancelable progress dialog.
				progressDialog = ProgressDialog.show(
						NewsGroupListActivity.this,
						getString(R.string.loading),
						getString(R.string.reterivingData), true, true);
				GetGroups getData = new GetGroups();
				// Call Cancel Listener
				progressDialog
						.setOnCancelListener(new CancelTaskOnCancelListener(
								getData));
				getData.execute();
			}
		}
	}
	/**
	 * Supplies one styled button per news group to the grid. Tapping a button opens that group's
	 * screen.
	 */
	class NewsGroupsAdapter extends BaseAdapter {
		Context context;
		ArrayList<newsgroup> newsgroups;
		public NewsGroupsAdapter(Context c, ArrayList<newsgroup> groups) {
			context = c;
			newsgroups = groups;
		}

		@Override
		public int getCount() {
			return newsgroups.size();
		}

		@Override
		public Object getItem(int position) {
			return newsgroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every position reports id 0, so item ids cannot tell groups apart.
			return 0;
		}

		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			final newsgroup item = newsgroups.get(position);
			Button groupButton;
			// Only a newly created button is styled. A recycled one keeps its font, size and
			// width, and the later CENTER gravity overrides the earlier RIGHT.
			if (convertView == null) {
				groupButton = new Button(context);
				groupButton.setPadding(8, 8, 8, 8);
				// The typeface is loaded from the assets folder again for each new button.
				groupButton.setTypeface(Typeface.createFromAsset(getAssets(),
						"bferdosi.ttf"));
				groupButton.setTextSize(25);
				groupButton.setTextColor(Color.parseColor("#FFFFFFFF"));
				groupButton.setWidth(200);
				groupButton.setGravity(Gravity.RIGHT);
				groupButton.setMaxLines(1);
				groupButton.setGravity(Gravity.CENTER);
			} else {
				groupButton = (Button) convertView;
			}
			// A recycled button takes the label of the group now at this position.
			groupButton.setText(item.text);
			// The listener is replaced on every bind, so a recycled button always opens the group
			// now at its position.
			groupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Groups that NewsReaderApp reports as available for the admin panel open
					// TabViewPageActivity. Others open NewsListActivity with state 1. Both get the
					// group id as a string extra.
					boolean hasAdmin = ((NewsReaderApp) getApplication()).getAvailableforAdminpanel(item.id);
					Intent intent;
					if(hasAdmin){
						intent = new Intent(NewsGroupListActivity.this, TabViewPageActivity.class);
					}
					else{
						intent = new Intent(NewsGroupListActivity.this,
								NewsListActivity.class);
						intent.putExtra("state", 1);
					}
					intent.putExtra("groupid", Integer.toString(item.id));
					startActivity(intent);
				}
			});
			Log.e("Color", item.backcolor);
			// backcolor must be a string Color.parseColor accepts, such as "#RRGGBB"; any other
			// value makes it throw IllegalArgumentException.
			groupButton.setBackgroundColor(Color.parseColor(item.backcolor));
			return groupButton;
		}
	}
}

/*
 * Start screen of the reader. On first launch it asks once for a mobile number and saves it in
 * private shared preferences. It then wires three tagged buttons to one click listener, which
 * either opens the news group list directly, shows a login dialog, or asks to quit. The login
 * dialog checks its fields and runs the Login background task, whose result sets the application's
 * user and authentication state and, on success, starts the same news group list intent. The
 * intent field carries the chosen mode as an extra and is created in onCreate before any button
 * can be pressed.
 */
package ralnetra.co.ir.newsreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ralnetra.co.ir.newsreader.models.user;
import ralnetra.co.ir.newsreader.utils.CancelTaskOnCancelListener;
import ralnetra.co.ir.newsreader.utils.HttpUtil;
import ralnetra.co.ir.newsreader.utils.logger;
import ralnetra.co.ir.newsreader.utils.thumbnailGenerator;
import ralnetra.co.ir.newsreader.utils.usermanager;

public class NewsReaderActivity extends BaseActivity {

	Button loginButton;
	Intent intent;
	String mode;
	ProgressDialog progressDialog;
	/**
	 * Dispatches on the view's tag, which Init sets. Online starts the list with mode online.
	 * Login falls back to offline mode when there is no connection and otherwise opens the login
	 * dialog. Synchmode goes through the quit confirmation. Any other tag does nothing.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mode = (String) v.getTag();
			if (mode.toLowerCase().equals("online")) {
				intent.putExtra("mode", "online");
				redirect();
			} else if (mode.toLowerCase().equals("login")) {
				if (!HttpUtil.isOnline(NewsReaderActivity.this)) {
					Toast.makeText(
							NewsReaderActivity.this,
							getString(R.string.error_internetConnection),
							Toast.LENGTH_LONG).show();
					// Without a connection the user still gets in, but with the offline mode extra
					// and no login attempt.
					intent.putExtra("mode", "offline");
					redirect();
				} else {

					intent.putExtra("mode", "online");
					login();
				}

			} else if (mode.toLowerCase().equals("synchmode")) {
				NewsReaderActivity.this.onBackPressed();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// Makes sure the external storage folder exists; mkdir creates only this one level.
		File seraj = new File(Environment.getExternalStorageDirectory()
				+ "/seraj/");
		if (!seraj.exists()) {
			seraj.mkdir();
		}
		intent = new Intent(this, NewsGroupListActivity.class);
		
		thumbnailGenerator.generateThumbnail(this,
				Environment.getExternalStorageDirectory()
						+ "/bluetooth/alex.jpg");

		final SharedPreferences sharedPrefrences = this.getSharedPreferences(
				"azure3bt.com", MODE_PRIVATE);
		String mobileNo = sharedPrefrences.getString("mobileno", null);

		// A missing stored number means first run: a non-cancelable dialog covers the screen until
		// a number is saved.
		if (mobileNo == null) {
			final View entermobile = LayoutInflater.from(this).inflate(R.layout.entermobileno,
					null);

			final Dialog alert = new Dialog(this);
			alert.setTitle(R.string.setting);
			alert.setContentView(entermobile);

			Button btn = (Button) entermobile.findViewById(R.id.confirmMobile);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final EditText editText = (EditText) entermobile
							.findViewById(R.id.mobileno);

					// Empty input leaves the dialog open, because it cannot be cancelled and is
					// dismissed only here after the commit.
					if (!editText.getText().toString().equals("")) {
						sharedPrefrences.edit()
								.putString("mobileno",
										editText.getText().toString()).commit();
						alert.dismiss();

					}

				}
			});
			alert.setCancelable(false);
			alert.show();
		}
		// Init runs without waiting for the number, since Dialog.show returns at once, so the
		// buttons are wired underneath the dialog.
		Init();
	}

	/**
	 * The tags set here are the keys the shared click listener compares in lower case. The
	 * register button bypasses that listener and opens registration directly.
	 */
	private void Init() {
		Button enterNewsButton = (Button) findViewById(R.id.offlineButton);
		Button quitButton = (Button) findViewById(R.id.synchMode);
		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewsReaderActivity.this.startActivity(new Intent(
						NewsReaderActivity.this, RegisterActivity.class));
			}
		});
		enterNewsButton.setTag("online");
		quitButton.setTag("synchmode");

		loginButton = (Button) findViewById(R.id.logginButton);
		loginButton.setTag("login");
		enterNewsButton.setOnClickListener(click);
		quitButton.setOnClickListener(click);
		loginButton.setOnClickListener(click);
		
		((TextView)findViewById(R.id.textView1)).setGravity(Gravity.RIGHT);

	}

	/**
	 * Builds the login dialog. The confirm handler checks the username is non-empty, then that it
	 * has at most 12 characters, then that the password is non-empty, and starts the task only
	 * when all pass. A 13-character username shows the length toast before the password is read. A
	 * failed check only shows a toast, and the dialog still closes, as AlertDialog buttons dismiss
	 * it.
	 */
	private void login() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.login));

		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.login, null);

		alert.setView(textEntryView);

		alert.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean error = false;
						EditText usernameEdit = (EditText) textEntryView
								.findViewById(R.id.editText1);
						String username = usernameEdit.getText().toString();
						if (username.equals("")) {
							Toast.makeText(
									NewsReaderActivity.this,
									getResources().getString(
											R.string.mustEnterUsername),
									Toast.LENGTH_LONG).show();
						} else if (username.length() > 12) {
							Toast.makeText(
									NewsReaderActivity.this,
									getResources().getString(
											R.string.tooMuchLengthofUsername),
									Toast.LENGTH_LONG).show();
						} else {
							EditText passwordEdit = (EditText) textEntryView
									.findViewById(R.id.editText2);
							String password = passwordEdit.getText().toString();
							if (password.equals("")) {
								Toast.makeText(
										NewsReaderActivity.this,
										getResources().getString(
												R.string.mustEnterPassword),
										Toast.LENGTH_LONG).show();
							}

							else if (!error) {
								Login login = new Login();
								// The progress dialog is indeterminate and cancelable, and its
								// cancel listener is given the task; onPostExecute dismisses it
								// and clears this field.
								progressDialog = ProgressDialog
										.show(NewsReaderActivity.this,
												getString(R.string.loading),
												getString(R.string.login),
												true, true);
								progressDialog
										.setOnCancelListener(new CancelTaskOnCancelListener(
												login));
								logger.log(this.getClass(), "Login try!");
								login.execute(username, password);
								logger.log(this.getClass(), "Login loading!!");
							}
						}

					}
				});

		alert.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert.setNeutralButton(getString(R.string.register),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						NewsReaderActivity.this.startActivity(new Intent(
								NewsReaderActivity.this, RegisterActivity.class));

					}
				});

		alert.show();
	}

	/**
	 * Starts the news group list with whatever mode extra the last click or selection put on the
	 * shared intent.
	 */
	private void redirect() {
		startActivity(intent);
	}

	/**
	 * Back never leaves directly: it asks for confirmation, and only the confirm button calls
	 * exit.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.quit)
				.setMessage(R.string.really_quit)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								exit();
							}

						}).setNegativeButton(R.string.cancel, null).show();

	}

	@Override
	public void exit() {
		super.onBackPressed();
		((NewsReaderApp) getApplication()).setCurrentUser(null);
		try {

			this.deleteDatabase("seraj.db");
			this.DeleteRecursive(new File(Environment
					.getExternalStorageDirectory() + "/seraj/"));
		} catch (Exception ex) {

		}
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		this.finishActivity(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs the login off the UI thread and hands the user object from the user manager to
	 * onPostExecute. A null result, or the error code inside it, decides what the user sees.
	 */
	class Login extends AsyncTask<String, Void, user> {

		@Override
		protected user doInBackground(String... args) {
			// Only after an earlier attempt ended with code 5 does this ask the user manager for a
			// unique code. If one comes back, it is stored trimmed under the code14 key before
			// logging in again.
			if(flagRetryLogin)
			{
				usermanager userManager = new usermanager(NewsReaderActivity.this);
				SharedPreferences setting = NewsReaderActivity.this.getSharedPreferences("azure3bt.com", MODE_PRIVATE);
				
				String uniqueCode_ = userManager.setUniqueCode(NewsReaderActivity.this);
				if(uniqueCode_!=null){
					SharedPreferences.Editor editor = setting.edit();
					editor.putString("code14", uniqueCode_.trim());
					editor.commit();
				}
				
				
				
			}
			// The dialog checked the untrimmed text, so trimming here can still give an empty
			// value; for example, a username of three spaces arrives as empty.
			String username = args[0].toString().trim();
			String password = args[1].toString().trim();
			usermanager _manager = new usermanager(NewsReaderActivity.this);
			// Authenticate the user
			return _manager.login(username, password);

		}

		@Override
		protected void onPostExecute(final user result) {
			// onPostExecute already runs on the UI thread, so runOnUiThread executes this block at
			// once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					// A null result is shown as a fatal error and leaves the application
					// unauthenticated.
					if (result == null) {
						((NewsReaderApp) NewsReaderActivity.this
								.getApplication()).setAuthenticated(false);
						((NewsReaderApp) NewsReaderActivity.this
								.getApplication()).setCurrentUser(result);
						Toast.makeText(
								NewsReaderActivity.this,
								getResources().getString(R.string.fatalError),
								Toast.LENGTH_LONG).show();
					} else {
						// Codes 0 and 4 both count as success and differ only in their toast; both
						// clear the retry flag before starting the list. Any other code clears the
						// user. Codes 1, 2, 3 and 5 each show their own message, and other codes
						// show nothing.
						if (result.error == 0 || result.error == 4) {
							((NewsReaderApp) NewsReaderActivity.this
									.getApplication()).setAuthenticated(true);
							((NewsReaderApp) NewsReaderActivity.this
									.getApplication()).setCurrentUser(result);
							if (result.error == 0) {
								Toast.makeText(
										NewsReaderActivity.this,
										getResources().getString(
												R.string.welcomMessage),
										Toast.LENGTH_LONG).show();
							} else if (result.error == 4) {
								Toast.makeText(
										NewsReaderActivity.this,
										getResources().getString(
												R.string.successConfiguration),
										Toast.LENGTH_LONG).show();
							}
							
							flagRetryLogin=false;
							redirect();
						} else {
							((NewsReaderApp) NewsReaderActivity.this
									.getApplication()).setAuthenticated(false);
							((NewsReaderApp) NewsReaderActivity.this
									.getApplication()).setCurrentUser(null);
							switch (result.error) {
							case 1:
								// Fatal error
								Toast.makeText(
										NewsReaderActivity.this,
										getResources().getString(
												R.string.fatalError),
										Toast.LENGTH_LONG).show();
								break;

							case 2:
								// Username and password invalid
								Toast.makeText(
										NewsReaderActivity.this,
										getResources().getString(
												R.string.invalidUserAndPassword),
										Toast.LENGTH_LONG).show();
								break;
							case 3:
								// Invalid device
								Toast.makeText(
										NewsReaderActivity.this,
										getResources().getString(
												R.string.invalidDevice),
										Toast.LENGTH_LONG).show();
								break;

							case 5:
								// connection broken
								Toast.makeText(
										NewsReaderActivity.this,
										getResources().getString(
												R.string.connectionBroken),
										Toast.LENGTH_LONG).show();

								// This makes the next Login task refresh the stored unique code
								// before it authenticates.
								flagRetryLogin = true;

								break;

							}
						}
					}

				}

			});
		}

	}

	@Override
	void DeleteRecursive(File dir) {
		Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + dir.getPath());
		if (dir.isDirectory()) {

			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(dir, children[i]);
				if (temp.isDirectory()) {
					Log.d("DeleteRecursive", "Recursive Call" + temp.getPath());
					DeleteRecursive(temp);
				} else {
					Log.d("DeleteRecursive", "Delete File" + temp.getPath());
					if (temp.delete() == false) {
						Log.d("DeleteRecursive", "DELETE FAIL");
					}
				}

			}
			dir.delete();
		}

	}

	/**
	 * Shared between Login runs: code 5 sets it, codes 0 and 4 clear it, and doInBackground reads
	 * it.
	 */
	boolean flagRetryLogin = false;

	/**
	 * Selection handler that maps the selected item's text to a mode extra on the shared intent
	 * and relabels the login button. Offline shows Enter; login and synchmode show Login.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			mode = parent.getItemAtPosition(pos).toString();
			if (mode.toLowerCase().equals("offline")) {
				intent.putExtra("mode", "offline");
				loginButton.setText("Enter");
			} else if (mode.toLowerCase().equals("login")) {

				intent.putExtra("mode", "online");
				loginButton.setText("Login");

			} else if (mode.toLowerCase().equals("synchmode")) {

				intent.putExtra("mode", "synchmode");
				loginButton.setText("Login");

			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

}

/*
 * Base screen for the app's list activities that supplies the shared options menu: a login dialog,
 * a settings dialog, navigation back to the news group list, and a confirmed quit that wipes local
 * data. The login dialog checks the input and starts the background Login task. Login's result
 * sets the application's authentication state and current user on the UI thread and, on success,
 * starts the Intent held in the intent field. Settings are loaded from the setting model and the
 * shared preferences file, edited in a dialog, written back to both, and the pin is sent through
 * usermanager. The flagRetryLogin field links successive logins: a broken-connection result sets
 * it, so the next attempt first refreshes the stored device code.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ralnetra.co.ir.newsreader.models.imagesize;
import ralnetra.co.ir.newsreader.models.setting;
import ralnetra.co.ir.newsreader.models.size;
import ralnetra.co.ir.newsreader.models.user;
import ralnetra.co.ir.newsreader.utils.CancelTaskOnCancelListener;
import ralnetra.co.ir.newsreader.utils.ColorPickerDialog;
import ralnetra.co.ir.newsreader.utils.logger;
import ralnetra.co.ir.newsreader.utils.usermanager;

public class BaseListActivity extends ListActivity {
    
    ActivityManager am;
    String mode;
    /**
     * Target started by redirect() after a successful login; it must be assigned before a login
     * returns code 0 or 4.
     */
    Intent intent;
    Button loginButton;
    /**
     * Shared between login(), which shows it, and Login.onPostExecute, which dismisses it and sets
     * it to null so a later result does not dismiss it again.
     */
    ProgressDialog progressDialog;
    /**
     * Set only by a result with code 5 and cleared by codes 0 and 4; Login.doInBackground reads it
     * on the next attempt.
     */
    boolean flagRetryLogin=false;
 
   
  
    /**
     * Shared by the font and background color buttons. The picked color goes into the clicked
     * button's tag, where the settings confirm handler reads it back, and is shown as the button's
     * background and as a hex label, so 0xFFFF0000 becomes #FFFF0000.
     */
    View.OnClickListener chooiseColor = new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {            

                ColorPickerDialog colorpicker = new ColorPickerDialog(BaseListActivity.this,                             
                        new ColorPickerDialog.OnColorChangedListener() {

                            @Override
                            public void colorChanged(String key, int color) {
                                v.setTag(color);
                                v.setBackgroundColor(color);
                                ((Button)v).setText("#" + Integer.toHexString(color).toUpperCase());
                                
                            }
                        }, "Red", 224411, 556622);
                
                colorpicker.show();
                
            }
        };
        /**
         * Runs usermanager.login off the UI thread with the username and password as its two
         * arguments, then reports the outcome; a new instance is made for each confirm press
         * because an AsyncTask can execute only once.
         */
        class Login extends AsyncTask<String, Void, user> {
            
            /**
             * Trims both arguments before the call, so " bob " is sent as "bob"; args must hold at
             * least two strings.
             */
            @Override
            protected user doInBackground(String... args) {
                // after a broken connection, refresh the stored device code before retrying
                if(flagRetryLogin==true){
                    usermanager tempManager=new usermanager(BaseListActivity.this);
                    // The refreshed code is stored under code14, the same key the settings dialog
                    // reads when sending the pin; a null code leaves the old stored value in
                    // place.
                    SharedPreferences preferences = getSharedPreferences("azure3bt.com", MODE_PRIVATE);
                    String uniqueCode=tempManager.setUniqueCode(BaseListActivity.this);
                    if(uniqueCode!=null){                        
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("code14",uniqueCode.trim());
                        // commit() writes synchronously, so the new code is persisted before
                        // manager.login runs below.
                        editor.commit();
                    }
                }
                
                String username = args[0].toString().trim();
                String password = args[1].toString().trim();
                usermanager manager = new usermanager(BaseListActivity.this);
                return manager.login(username, password);
            }
            

            
            /**
             * A null result is treated as a fatal error and clears authentication; otherwise the
             * result's error code picks the message and whether to redirect.
             */
            @Override
            protected void onPostExecute(final user result) {
                BaseListActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // progressDialog is null when a previous result already dismissed it,
                        // hence the check.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (result == null) {
                            
                            ((NewsReaderApp)getApplication()).setAuthenticated(false);
                            ((NewsReaderApp)getApplication()).setCurrentUser(result);
                            Toast.makeText(
                                    BaseListActivity.this,
                                    getResources().getString(R.string.fatalError),
                                    Toast.LENGTH_LONG).show();
                        }
                        else{
                            // Only codes 0 and 4 log the user in and redirect; any other code
                            // leaves no current user, and only code 5 arms the retry.
                            boolean loggedIn = result.error == 0 || result.error == 4;
                            ((NewsReaderApp)getApplication()).setAuthenticated(loggedIn);
                            ((NewsReaderApp)getApplication()).setCurrentUser(loggedIn ? result : null);
                            // Codes 1, 2 and 3 only show a message and leave flagRetryLogin
                            // unchanged; any other unlisted code shows nothing.
                            switch (result.error) {
                                case 0:
                                    Toast.makeText(
                                            BaseListActivity.this,
                                            getResources().getString(R.string.welcomMessage),
                                            Toast.LENGTH_LONG).show();                                
                                    flagRetryLogin=false;
                                    redirect();
                                    break;
                                case 1:
                                    Toast.makeText(
                                            BaseListActivity.this,
                                            getResources().getString(R.string.fatalError),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                case 2:
                                    Toast.makeText(
                                            BaseListActivity.this,
                                            getResources().getString(R.string.invalidUserAndPassword),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                case 3:
                                    Toast.makeText(
                                            BaseListActivity.this,
                                            getResources().getString(R.string.invalidDevice),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                case 4:
                                    Toast.makeText(
                                            BaseListActivity.this,
                                            getResources().getString(R.string.successConfiguration),
                                            Toast.LENGTH_LONG).show();
                                    flagRetryLogin=false;
                                    redirect();
                                    
                                    break;
                                // A broken connection arms the retry, so the next Login first
                                // regenerates and stores the device code.
                                case 5:
                                    Toast.makeText(
                                            BaseListActivity.this,
                                            getResources().getString(R.string.connectionBroken),
                                            Toast.LENGTH_LONG).show();
                                    flagRetryLogin=true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        
                    }                
                });
                
            }
        }

    /**
     * Builds the login dialog from R.layout.login; input is checked in the confirm handler. A
     * dialog button press closes the dialog even when the check fails, so the user has to reopen
     * it from the menu.
     */
    private void login() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.login));
        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.login, null);

        alert.setView(textEntryView);

        alert.setPositiveButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean error = false;

                        String username = ((EditText) textEntryView
                                .findViewById(R.id.editText1)).getText()
                                .toString();
                        // Checks run in order and stop at the first failure: empty username, then
                        // a length over 12 (a 13-character name is rejected), then an empty
                        // password. The length is measured before the trim done in Login.
                        if (username.equals("")) {
                            error = true;
                            Toast.makeText(
                                    BaseListActivity.this,
                                    getResources().getString(R.string.mustEnterUsername),
                                    Toast.LENGTH_LONG).show();
                        }
                        else if(username.length()>12){
                            error=true;
                            Toast.makeText(
                                    BaseListActivity.this,
                                    getResources().getString(R.string.tooMuchLengthofUsername),
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            String password = ((EditText) textEntryView
                                    .findViewById(R.id.editText2)).getText()
                                    .toString();
                            if (password.equals("")) {
                                error = true;
                                Toast.makeText(
                                        BaseListActivity.this,
                                        getResources().getString(R.string.mustEnterPassword),
                                        Toast.LENGTH_LONG).show();
                            }

                            else if (!error) {
                                Login login = new Login();
                                // Indeterminate and cancelable; the listener is given this Login
                                // task. The dialog is kept in the field so onPostExecute can
                                // dismiss it.
                                progressDialog = ProgressDialog.show(
                                        BaseListActivity.this,
                                        getString(R.string.loading),
                                        getString(R.string.login), true, true);

                                progressDialog
                                        .setOnCancelListener(new CancelTaskOnCancelListener(
                                                login));
                                logger.log(getClass(), "Login try!");
                                login.execute(username, password);
                                logger.log(getClass(), "Login loading!!");

                            }
                        }

                    }
                });

        alert.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        

                    }
                });
        // The neutral button skips login and opens registration instead.
        alert.setNeutralButton(getString(R.string.register),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(BaseListActivity.this,RegisterActivity.class));
                        
                    }
                });
        alert.show();

    }

    private void redirect() {
        startActivity(intent);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        // Menu items come from R.layout.menu; onOptionsItemSelected handles each id.
        getMenuInflater().inflate(R.layout.menu, menu);
        return true;
    }


    /**
     * Dispatches on the item id; every branch ends by returning false, and the help item does
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LayoutInflater factory = LayoutInflater.from(this);
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (item.getItemId() == R.id.setting) {
            final View settingView = factory.inflate(R.layout.setting, null);
            Button fontColor = (Button) settingView.findViewById(R.id.fontColor);
            Button backGround =(Button) settingView.findViewById(R.id.backgroundColor);
            
            Spinner spinner = (Spinner) settingView.findViewById(R.id.screen_res);
            // Resolution choices come from imagesize.getSizes(); the confirm handler casts the
            // selected item to size.
            ArrayAdapter<?> adapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, new imagesize().getSizes());
            spinner.setAdapter(adapter);

            // Items-per-page choices are held as strings and parsed back on confirm, so "21"
            // becomes a Pagin of 21.
            List<String> items = new ArrayList<String>();
            items.add("7");
            items.add("21");
            items.add("56");
            items.add("70");
            items.add("105");
            Spinner pagin = (Spinner) settingView.findViewById(R.id.numberofitem);
            ArrayAdapter<?> paginadapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, items);
            pagin.setAdapter(paginadapter);            
            
            fontColor.setOnClickListener(chooiseColor);
            backGround.setOnClickListener(chooiseColor);
            
            // Values from setting.read are replaced by shared preferences, with defaults black
            // background, white font, empty pin, limit 50 and font size 10 when a key is absent.
            // Each color button shows its value in hex and keeps it in its tag; Color.WHITE is
            // shown as #FFFFFFFF.
            final setting appSetting = setting.read(this);
            SharedPreferences preferences = getSharedPreferences("azure3bt.com", MODE_PRIVATE);
            
            appSetting.Background = preferences.getInt("background", Color.BLACK);
            appSetting.FontColor = preferences.getInt("fontcolor", Color.WHITE);
            appSetting.Pin = preferences.getString("pincode", "");
            appSetting.Limit = preferences.getInt("limit", 50);
            appSetting.FontSize = preferences.getFloat("fontsize", 10);
            ((Button) settingView.findViewById(R.id.fontColor)).setText("#"
                    + Integer.toHexString(appSetting.FontColor).toUpperCase());
            ((Button) settingView.findViewById(R.id.fontColor)).setTextColor(appSetting.FontColor);
            ((Button) settingView.findViewById(R.id.fontColor)).setTag(Integer.valueOf(appSetting.FontColor));


            ((SeekBar) settingView.findViewById(R.id.azuresize)).setProgress((int)appSetting.FontSize);
            ((Button) settingView.findViewById(R.id.backgroundColor)).setText("#"
                    + Integer.toHexString(appSetting.Background).toUpperCase());
            ((Button) settingView.findViewById(R.id.backgroundColor)).setTextColor(appSetting.Background);
            ((Button) settingView.findViewById(R.id.backgroundColor)).setTag(Integer.valueOf(appSetting.Background));
            ((EditText)settingView.findViewById(R.id.pin)).setText(appSetting.Pin);
            ((EditText)settingView.findViewById(R.id.limit)).setText(Integer.toString(appSetting.Limit));
            alert.setTitle(R.string.setting);

            alert.setView(settingView);

            alert.setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        	 // A null tag falls back to white for the font, and below to black for
                        	 // the background.
                        	 Object FontColorValue =   ((Button) settingView.findViewById(R.id.fontColor)).getTag();  
                        	
                        	 Spinner spinner = (Spinner) settingView.findViewById(R.id.screen_res);
     						 size selectedSize = (size) spinner.getSelectedItem();
                           
     						 // 640x480 is used when the spinner has no selection; otherwise the
     						 // chosen size's width and height are used.
     						 int width =640;
     						 int height =480;
     						 
     						if (selectedSize!=null){
     							height =selectedSize.height;
     							width = selectedSize.width;
     						}
                              
                        	 appSetting.FontColor = FontColorValue == null ? Color.WHITE : (Integer)FontColorValue;
                             
                             float fontsize=10;
                             try{
                                 
                                 // SeekBar progress is an int, raised to at least 10: progress 6
                                 // saves 10, progress 18 saves 18.
                                 fontsize = ((SeekBar)settingView.findViewById(R.id.azuresize)).getProgress();
                                 if(fontsize<10){
                                     fontsize=10;
                                 }

                             	}
                             catch(NumberFormatException ex){
                             	
                             }
                         
                             appSetting.FontSize=fontsize;
                             
                        	
                             Object BackGroundValue = ((Button) settingView.findViewById(R.id.backgroundColor)).getTag(); 
                             appSetting.Background = BackGroundValue == null ? Color.BLACK : (Integer)BackGroundValue;
                        	
                             // An empty or non-numeric limit field gives 10, so "abc" gives 10 and
                             // "30" gives 30; this default differs from the 50 used when reading
                             // preferences.
                             int limit = 10;
                             try{
                             	limit = Integer.parseInt(((EditText)settingView.findViewById(R.id.limit)).getText().toString());
                             }
                             catch(NumberFormatException ex){                            	 
                             	limit=10;
                             }
                             Spinner pagin = (Spinner) settingView.findViewById(R.id.numberofitem);
                             String  paginText =pagin.getSelectedItem().toString();
                             
                             
                             appSetting.Limit = limit;
                             appSetting.Pin = ((EditText)settingView.findViewById(R.id.pin)).getText().toString();
                             appSetting.Height = height;
                             appSetting.Width = width;
                             appSetting.Pagin = Integer.parseInt(paginText);
                             // Settings are saved through the model and mirrored into the
                             // preference keys read when the dialog next opens; height, width and
                             // pagin are written but not read back by this dialog.
                             appSetting.save(appSetting, BaseListActivity.this);
                             SharedPreferences preferences = getSharedPreferences("azure3bt.com", MODE_PRIVATE);
                             SharedPreferences.Editor editor = preferences.edit();
                             editor.putFloat("fontsize", appSetting.FontSize);
                             editor.putInt("fontcolor", appSetting.FontColor);
                             editor.putInt("background", appSetting.Background);
                             editor.putString("pincode", appSetting.Pin);
                             editor.putInt("limit", appSetting.Limit);
                             editor.putInt("height", height);
                             editor.putInt("width", width);
                             editor.putInt("pagin", appSetting.Pagin);
                             // Sends the pin with the device code stored under code14, or an empty
                             // string if none is stored, before the preference edits are
                             // committed.
                             new usermanager(BaseListActivity.this).sendPinCode(appSetting.Pin, getSharedPreferences("azure3bt.com", MODE_PRIVATE).getString("code14", ""));
                             editor.commit();

                        }
                    });

            alert.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           
                        }
                    });
            alert.show();
        }
        else if(item.getItemId()==R.id.help){
            
        }
        else if(item.getItemId()==R.id.info){ 
        	
        	startActivity(new Intent(this,RegisterActivity.class));
        	
        }
        else if(item.getItemId()==R.id.exit){    
        	// finishActivity(0) finishes any activity this one started for result with request
        	// code 0. The news group list is then started with CLEAR_TOP, which removes the
        	// activities above it in the task, and it is given the application's mode.
        	this.finishActivity(0);
        	Intent intent = new Intent(this, NewsGroupListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("mode", ((NewsReaderApp) getApplication()).getMode());
			startActivity(intent);
        }
        else if(item.getItemId()==R.id.login){
           this.login();
            
        }
        else if(item.getItemId()==R.id.quite){
            this.exit();
           

         }
        return false;
    }
    
	/**
	 * Finishes each ancestor in current's getParent() chain; current itself is not finished, and
	 * nothing happens when it has no parent.
	 */
	public static void closeAllBelowActivities(Activity current) {
		Activity below = null;        

		boolean flag = true;

		below = current.getParent();

		if (below != null) {
			System.out.println("Below Parent: " + below.getClass());

			// walks up the parent chain; stops once getParent() fails on a null parent
			while (flag) {
				// The parent is read before finish() so the chain can still be followed; every
				// non-null ancestor, the topmost included, is finished before the loop ends.
				Activity temp = below;
				try {
					below = temp.getParent();
					temp.finish();
				} catch (Exception e) {
					flag = false;
				}
			}
		}
	}
    /**
     * Asks first; only confirming runs the cleanup in quit().
     */
    public void exit(){
        
        new AlertDialog.Builder(this).setIcon(
                android.R.drawable.ic_dialog_alert).setTitle(R.string.quit)
                .setMessage(R.string.really_quit).setPositiveButton(
                        R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                              quit();

                            }
                        }).setNegativeButton(R.string.cancel, null)
    			.show();
    }

    /**
     * Leaves through onBackPressed, clears the current user, deletes the seraj.db database and the
     * seraj folder on external storage, then kills the app's own process. Deletion failures are
     * ignored, so the process is killed either way.
     */
    void quit(){
    	super.onBackPressed();
        ((NewsReaderApp)getApplication()).setCurrentUser(null);
        try{
        	deleteDatabase("seraj.db");
        	DeleteRecursive(new File(Environment.getExternalStorageDirectory()+"/seraj/"));
        } catch (Exception  e) {
		}
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		this.finishActivity(0);
    }
    /**
     * Depth first: each child directory is emptied through a recursive call and each file is
     * deleted, with failed file deletes only logged. The directory itself is deleted after its
     * contents, and a path that is not a directory is left untouched.
     */
    void DeleteRecursive(File dir){
        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + dir.getPath());
        if (dir.isDirectory())  
        {
          String[] children = dir.list();
          for (int i = 0; i < children.length; i++) 
          {
             File temp = new File(dir, children[i]);
             if(temp.isDirectory()){
                Log.d("DeleteRecursive", "Recursive Call" + temp.getPath());
                DeleteRecursive(temp);
                }
             else{
                 Log.d("DeleteRecursive", "Delete File" + temp.getPath());
                 if(temp.delete() == false){
                     Log.d("DeleteRecursive", "DELETE FAIL");
                     }
             }
          }
          // Runs after the loop because a directory can only be deleted once it is empty.
          dir.delete();
        }
      }
     

    
}

/*
 * Runs the account sign-up screen: the button handler reads seven form fields, checks the username
 * and password locally, then starts the Register task with them. Register posts them in the
 * background, together with a freshly generated unique code, the device IMEI, the SIM id and the
 * saved phone number, to the app's base URL. Its onPostExecute parses the JSON reply into a user,
 * sets the app's authenticated flag and current user, and either opens NewsGroupListActivity or
 * shows an error toast. A server code of 5 sets flagRetryLogin, so the next attempt first stores a
 * new code14 in preferences.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ralnetra.co.ir.newsreader.models.user;
import ralnetra.co.ir.newsreader.utils.CancelTaskOnCancelListener;
import ralnetra.co.ir.newsreader.utils.HttpUtil;
import ralnetra.co.ir.newsreader.utils.logger;
import ralnetra.co.ir.newsreader.utils.usermanager;

public class RegisterActivity extends Activity {
	ProgressDialog progressDialog; 
	/**
	 * Set to true only when the server answers with code 5, and never reset afterwards, so every
	 * later attempt in this activity rewrites code14 in preferences before sending.
	 */
	boolean flagRetryLogin = false;
	/**
	 * Loaded from preferences in onCreate, but doInBackground overwrites it on the worker thread
	 * with a new setUniqueCode result, and that new value is the one sent.
	 */
	String code14;
	@Override
	public void onCreate (Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		SharedPreferences settingPref  = getSharedPreferences("azure3bt.com", MODE_PRIVATE);
    	// A missing key yields an empty string, so code14 is never null here.
    	code14 = (settingPref.getString("code14","")).trim();
		
		Button registerButton = (Button) findViewById(R.id.register);

		registerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// All checks run before the flag is read, so several toasts can show at once; an
				// empty username with mismatched passwords gives two.
				boolean errorOccured=false;
				
				String firstname = ((EditText )findViewById(R.id.firstname)).getText().toString();
				
				String lastname = ((EditText )findViewById(R.id.lastname)).getText().toString();
				
				
				String username = ((EditText )findViewById(R.id.username)).getText().toString();
				
				String password = ((EditText )findViewById(R.id.password)).getText().toString();

				String confirmpassword = ((EditText )findViewById(R.id.confirmpassword)).getText().toString();
				
				String email = ((EditText )findViewById(R.id.email)).getText().toString();
				
				String pin = ((EditText )findViewById(R.id.pin)).getText().toString();
				
				if(username.equals(""))
				{
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.mustEnterUsername),Toast.LENGTH_LONG).show();
					errorOccured=true;
				}
				
				// A 12-character username passes and a 13-character one is rejected.
				if(username.length()>12){
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.tooMuchLengthofUsername),Toast.LENGTH_LONG).show();
					errorOccured=true;
				}
				
				if(!password.equals(confirmpassword)){
					Toast.makeText(RegisterActivity.this, getString(R.string.passwordNotMatch),Toast.LENGTH_LONG).show();
					errorOccured=true;
				}
				
				if (errorOccured==false){
					// The last argument makes the dialog cancelable, and the listener set below
					// cancels the task when the user dismisses it.
					progressDialog = ProgressDialog.show(RegisterActivity.this, getString(R.string.loading), getString(R.string.register), true, true);
					Register register = new Register();
					progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(register));
					// The order here fixes the indices used in doInBackground: 0 first name, 1
					// last name, 2 username, 3 password, 4 email, 5 pin.
					register.execute(firstname,lastname,username,password,email,pin);
				}
			}
		});
	}
	
	class Register extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			if (flagRetryLogin)
			{
				usermanager userMan = new usermanager(RegisterActivity.this);
				SharedPreferences savePreferences = RegisterActivity.this.getSharedPreferences("azure3bt.com", MODE_PRIVATE);
		    	String code = userMan.setUniqueCode(RegisterActivity.this);
		    	// A null code leaves the stored code14 unchanged.
		    	if (code!=null)
		    	{
			    	SharedPreferences.Editor edt = savePreferences.edit();
		    		edt.putString("code14", code.trim());
		    		edt.commit();
		    	}
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			usermanager userMan = new usermanager(RegisterActivity.this);
			code14 = userMan.setUniqueCode(RegisterActivity.this);
			nameValuePairs.add(new BasicNameValuePair("name", params[0]));
			nameValuePairs.add(new BasicNameValuePair("family", params[1]));
			nameValuePairs.add(new BasicNameValuePair("username", params[2]));
			nameValuePairs.add(new BasicNameValuePair("password", params[3]));
			nameValuePairs.add(new BasicNameValuePair("email", params[4]));
			nameValuePairs.add(new BasicNameValuePair("pin", params[5]));
			nameValuePairs.add(new BasicNameValuePair("code", code14));
			String imei= ((NewsReaderApp)RegisterActivity.this.getApplication()).getIMEI();
	    	String simcardi= ((NewsReaderApp)RegisterActivity.this.getApplication()).getSimCardId();
	    	
	    	nameValuePairs.add(new BasicNameValuePair("imei", imei));
	    	nameValuePairs.add(new BasicNameValuePair("simid", simcardi));
	    	
	    	SharedPreferences savedPreference = RegisterActivity.this.getSharedPreferences("azure3bt.com", MODE_PRIVATE);
	    	// Without a saved number the phone field is sent as an empty string.
	    	String mobileno = savedPreference.getString("mobileno", "");
	    	nameValuePairs.add(new BasicNameValuePair("phone", mobileno));
	    	
			return HttpUtil.register(((NewsReaderApp)RegisterActivity.this.getApplication()).getBaseUrl() + "?option=operation&fnname=mobileregister", nameValuePairs);
		}

        @Override
        protected void onPostExecute(final String result) {

			// onPostExecute already runs on the UI thread, so runOnUiThread executes this block
			// immediately.
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog!=null){
		        		progressDialog.dismiss();
		        		// Clearing the field keeps the next attempt from dismissing an old dialog.
		        		progressDialog=null;
		        	}
				  
					user currentuser = null;
					try{
						Gson json = new Gson();
						currentuser = json.fromJson(result, user.class);
					}
					catch(Exception ex){
						// A parse failure leaves currentuser null, which is handled below as a
						// fatal error.
						logger.log(getClass(),ex.getMessage());
					}
					// Only codes 0, 4 and 6 (an account was made) log the user in; any other code,
					// or an unparsable response, leaves no current user.
					if (currentuser == null){
						((NewsReaderApp)getApplication()).setAuthenticated(false);
						((NewsReaderApp)getApplication()).setCurrentUser(currentuser);
						Toast.makeText(RegisterActivity.this,getResources().getString(R.string.fatalError), Toast.LENGTH_LONG).show();
	         		}		         	
		         	else
		         	{
		         		boolean loggedIn = currentuser.error == 0 || currentuser.error == 4 || currentuser.error == 6;
		         		((NewsReaderApp)getApplication()).setAuthenticated(loggedIn);
		         		((NewsReaderApp)getApplication()).setCurrentUser(loggedIn ? currentuser : null);
		         		Intent intent = new Intent(RegisterActivity.this , NewsGroupListActivity.class);
		         		if (currentuser!=null)
		         		{
		         			if ((currentuser.error == 0) || (currentuser.error == 4))
		         			{
		         				
		         				if (currentuser.error == 0){
		         					Toast.makeText(RegisterActivity.this,getResources().getString(R.string.welcomMessage), Toast.LENGTH_LONG).show();
		         				}
		         				else if (currentuser.error == 4){
		         					Toast.makeText(RegisterActivity.this,getResources().getString(R.string.successConfiguration), Toast.LENGTH_LONG).show();
		         				}
		         				// These extras go both to NewsGroupListActivity and back to the
		         				// caller through setResult.
		         				intent.putExtra("registered", true);
		         				intent.putExtra("mode", "online");
								setResult(RESULT_OK, intent);
								
								// Finishing before starting the list keeps this screen off the
								// back stack, so Back from the list does not return here.
								finish();
		             			RegisterActivity.this.startActivity(intent);
		         				
		         			}
		         			else
		         			switch (currentuser.error)
		         			{
			         			// Codes 1, 2 and 3 only show a toast and keep the screen open for
			         			// another try; a code with no case, such as 7, shows nothing.
			         			case 1:
									Toast.makeText(RegisterActivity.this,getResources().getString(R.string.fatalError), Toast.LENGTH_LONG).show();
									break;
			         			case 2:
									Toast.makeText(RegisterActivity.this,getResources().getString(R.string.invalidUserAndPassword), Toast.LENGTH_LONG).show();
			         				
			         				break;
			         			case 3:
									Toast.makeText(RegisterActivity.this,getResources().getString(R.string.invalidDevice), Toast.LENGTH_LONG).show();
			         				break;
			         			case 5:
			         				Toast.makeText(RegisterActivity.this,getResources().getString(R.string.connectionBroken), Toast.LENGTH_LONG).show();
			         				// Causes the next submission to store a fresh code14 in
			         				// preferences before it builds the request.
			         				flagRetryLogin=true;
				         			break;
								// The account still counts as created, so navigation matches codes
								// 0 and 4, with only the toast differing.
								case 6:     //Invalid pin
									Toast.makeText(RegisterActivity.this,getResources().getString(R.string.invalidPin), Toast.LENGTH_LONG).show();
					         		intent.putExtra("registered", true);
					         		intent.putExtra("mode", "online");
	            					setResult(RESULT_OK, intent);

	            					finish();
					         		RegisterActivity.this.startActivity(intent);
									break;
		         			}
		         		}
		         	}
				}
				
			});
		}
	
	
	}
}

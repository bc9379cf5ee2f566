/*
 * Talks to the server for device and user authentication. setUniqueCode and sendPinCode send the
 * parameter list from generateCode: a fresh random six-character code, a string from one of the
 * functions object's methods, the chosen function number, the stored user code, and the device's
 * IMEI and SIM id. login posts credentials with the same device ids and parses a user from the
 * JSON reply. Each method reads code14 from the shared preferences that newswrapper uses.
 */
package ralnetra.co.ir.newsreader.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ralnetra.co.ir.newsreader.NewsReaderApp;
import ralnetra.co.ir.newsreader.models.user;

public class usermanager {
	Activity context;
	private String baseUrl;
	public usermanager(Activity activity)
	{
		context=activity;
		baseUrl=((NewsReaderApp)activity.getApplication()).getBaseUrl();
	}
	
	/**
	 * Each call makes a new random code, so a retry never repeats the previous values.
	 */
	private List<NameValuePair> generateCode(String code14) throws NoSuchAlgorithmException
	{
			// nextInt(4)+1 gives 1 to 4, and lowering values above 1 maps 1 and 2 to 1, 3 to 2 and
			// 4 to 3. As a result fn is 1 half the time, and 2 or 3 a quarter of the time each.
			int fn= new Random().nextInt(4)+1;
		    if(fn>1)
		    	fn=fn-1;
			String strFunction=null;
			functions f=new functions();
		    randomstring s= new randomstring (6);
			// Set before the chosen method runs; the same value is sent as str1.
			f.code=s.nextString();
			switch(fn)
			{
			case 1:
				strFunction=f.func1();
				break;
			case 2:
				strFunction=f.func2();
				break;
			case 3:
				strFunction=f.func3();
				break;
			case 4:
				strFunction=f.func4();
				break;
			case 5: 
				strFunction=f.func5();
				break;
			}
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			//code
			params.add(new BasicNameValuePair("str1",f.code));
			//code2
			params.add(new BasicNameValuePair("str2",strFunction));
			//function code
			params.add(new BasicNameValuePair("fn",Integer.toString(fn)));
			//user code
			params.add(new BasicNameValuePair("ucode",code14));
			//add device related info
			params.add(new BasicNameValuePair("imei",((NewsReaderApp)context.getApplication()).getIMEI()));
			params.add(new BasicNameValuePair("simid",((NewsReaderApp)context.getApplication()).getSimCardId()));
			return params;
	}
	
	public String setUniqueCode(Activity activity)
	{
		// Unlike in newswrapper, the stored code is used here without trimming.
		String code14 = activity.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).getString("code14","");
		String url=baseUrl + "?option=operation&fnname=check";
		String reply="";
		
		try {
			// Returns "" when an exception comes before any reply; otherwise it returns the reply
			// of the last request that completed.
			reply=HttpUtil.retrieveStream(url, code14, generateCode(code14));
			// retry once when the server answers "e1"
			if(reply!=null && reply.trim().compareTo("e1")==0)
				reply=HttpUtil.retrieveStream(url, code14, generateCode(code14));
		} catch (Exception ex) {
			logger.log(getClass(), ex.getMessage());
		}
		return reply;
	}
	
	public user login(String username,String password)
	{
		String code14=context.getSharedPreferences("azure3bt.com", Context.MODE_PRIVATE).getString("code14", "");
	    String imei=((NewsReaderApp)context.getApplication()).getIMEI();
	    String simcardid=((NewsReaderApp)context.getApplication()).getSimCardId();
	    String url=baseUrl + "?option=operation&fnname=mobilelogin";
	    String result=HttpUtil.login(url, username, password, imei, simcardid, code14);
    	user authenticatedUser=null;
    	if(result!=null && result.length()!=0)
    	{
	    	try 
		    {
	    		authenticatedUser = new Gson().fromJson(result, user.class);
		    }
		    catch(Exception ex)
		    {
		    	logger.log(getClass(), ex.getMessage());
		    	authenticatedUser=null;
		    }
    	}
    	else
    	{
    		// runOnUiThread lets this toast be shown from a background thread. Only a null or
    		// empty reply shows it; a reply that fails to parse returns null silently.
    		context.runOnUiThread(() -> Toast.makeText(context,"تععیین اعتبار شما با موفقیت انجام نشد با مدیر تماس بگیرید", 2000).show());
    	}
		return authenticatedUser;
	}
	
	/**
	 * Returns true only for a trimmed reply of "1"; a failed request (null reply) gives false.
	 */
	public boolean sendPinCode(String pin,String code14)
	{
		boolean result;
		String url=baseUrl+"?option=operation&fnname=changepin";
		try
		{
				// The pin is appended after the generated parameters. Any exception other than
				// NoSuchAlgorithmException reaches the caller.
				List<NameValuePair> params=generateCode(code14);
				params.add(new BasicNameValuePair("pin",pin));
				String data=HttpUtil.postData(url, params);
				result=data!=null && data.trim().equals("1");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			result=false;
		}
		
		return result;
	}
	
}

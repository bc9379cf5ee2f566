/*
 * Activity that only inflates the sendsms layout when created, attaching no listeners and sending
 * nothing itself.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class SendSMSActivity extends Activity 
{
	EditText txtPhoneNo,txtMessage;
	Button btnSendSMS;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendsms);
	}
}

/*
 * Lets the user attach files to a column of buttons, then return to news creation. Each button's
 * view id keys an entry in the application's button map, whose text the button shows. Clicking a
 * button launches an external file picker through ACTION_PICK and records the id in currentId;
 * onActivityResult then stores the picked path under that id and on the button. The confirm button
 * sends the news group id to CreateNewsActivity, both as this activity's result and by starting
 * it, then finishes.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class BrowserResourceActivity extends Activity {
	/**
	 * View id, as a string, of the button whose pick is pending; it is parsed back to an int to
	 * find the button and its map entry.
	 */
	String currentId;
	AlertDialog.Builder alert;
	/**
	 * Starts at -1, is replaced from the required ngid extra, and is sent onward as newsgroupid.
	 */
	int newsgroupdid=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse_resource);
        Button confirmButton = (Button) findViewById(R.id.confirmResource);
         confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent =new Intent(BrowserResourceActivity.this,CreateNewsActivity.class);
				intent.putExtra("newsgroupid",newsgroupdid);
				setResult(Activity.RESULT_OK,intent);
				BrowserResourceActivity.this.finish();
				startActivity(intent);
				
				
				
			}
		});
        // An incoming currentid names a button id; that button's label and map entry are replaced
        // with the file extra.
        currentId=getIntent().getStringExtra("currentid");
        if(currentId!=null){
        	Button currentButton=(Button)findViewById(Integer.parseInt(currentId));
        	currentButton.setText(getIntent().getStringExtra("file"));
        	((NewsReaderApp)getApplication()).removeFromButtons(Integer.parseInt(currentId));
        	((NewsReaderApp)getApplication()).addToButtons(Integer.parseInt(currentId), currentButton.getText().toString());
        }
        // A slot whose picker was open when the screen was recreated keeps its id.
        if(savedInstanceState!=null)
        	currentId=savedInstanceState.getString("currentid", currentId);
        LinearLayout selectionLayout=(LinearLayout)findViewById(R.id.selectionFiles);
        // getExtras() must be non-null here, so the starting intent needs at least one extra.
        newsgroupdid= getIntent().getExtras().getInt("ngid");
        View.OnClickListener clickListener =new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // opens the AndExplorer file picker on external storage
				  Intent i = new Intent();
			      i.setAction(Intent.ACTION_PICK);
                  i.setDataAndType(Uri.fromFile(Environment.getExternalStorageDirectory()), "vnd.android.cursor.dir/lysesoft.andexplorer.file");
                  // The thumb button allows only JPEG images; the other buttons also accept mp4
                  // and 3gp video.
                  if(v.getId()==R.id.thumb)
                  i.putExtra("browser_filter_extension_whitelist", "*.jpg,*.jpeg");
                  else
                      i.putExtra("browser_filter_extension_whitelist", "*.jpg,*.jpeg,*.mp4,*.3gp");
                  i.putExtra("explorer_title", "Open File...");
                  i.putExtra("browser_title_background_color", "440000AA");
                  i.putExtra("browser_title_foreground_color", "FFFFFFFF");
                  i.putExtra("browser_list_background_color", "66000000");
                  i.putExtra("browser_list_fontscale", "120%");
                  i.putExtra("browser_list_layout", "2");
                  // Recorded before launch so that onActivityResult can match the result to this
                  // button.
                  currentId=Integer.toString(v.getId()); 
			      startActivityForResult(i,0);
			}
		};
        
        int id=0;
        // Children before confirmResource are cast to Button and labelled from the map; the loop
        // stops at the confirm button, so children after it are not wired.
        for(int i=0;i<selectionLayout.getChildCount();i++){
        
        	View view =selectionLayout.getChildAt(i);
        	id=view.getId();
        	if(id==R.id.confirmResource){break;}
        	
        	Button btn = (Button)view;
        	btn.setText(((NewsReaderApp)getApplication()).getByKey(view.getId()));
        	btn.setOnClickListener(clickListener);
        	
            }
        
        
    }
  

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentid", currentId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        
		
	    // Only request code 0 with returned data is handled; a result without a URI changes
	    // nothing.
	    if (intent != null && requestCode==0){
	    	
	    	
	        Uri uri = intent.getData();
	        
	        if (uri!=null){
	                                   
	                final View view=findViewById(Integer.parseInt(currentId));
	                String path = uri.getPath();
	                ((NewsReaderApp)getApplication()).removeFromButtons(Integer.parseInt(currentId));
	                ((NewsReaderApp)getApplication()).addToButtons(Integer.parseInt(currentId), path);
	                (( Button)view).setText(path);
	                Toast.makeText(this, "شما فایل : " + path + " را انتخاب کرده‌اید", Toast.LENGTH_LONG).show();   
	               
	        }          	
	      
	    }          
	}
	
}

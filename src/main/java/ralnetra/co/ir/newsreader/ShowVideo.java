/*
 * Plays a video from seraj/<filename> on external storage with standard playback controls,
 * starting immediately. Without a filename extra, it closes itself and opens ShowAudioList
 * instead.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.MediaController;
import android.widget.VideoView;

public class ShowVideo extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showvideo);
        String filename=getIntent().getStringExtra("filename");
        if(filename==null)
        {
        	// finish only marks the activity to close, so the startActivity call after it still
        	// runs.
        	finish();
			startActivity(new Intent(this,ShowAudioList.class));
        }
        else
        {
	        final VideoView vView=(VideoView)findViewById(R.id.videoView1);
	        MediaController mController=new MediaController(this);
	        vView.setMediaController(mController);
	        vView.setVideoPath(Environment.getExternalStorageDirectory()+"/seraj/"+filename);
	        vView.start();		        
        }
	}
}

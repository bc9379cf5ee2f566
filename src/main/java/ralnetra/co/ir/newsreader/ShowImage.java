/*
 * Decodes the file at the path given in the contenturl extra into a bitmap and shows it in
 * imageView1.
 */
package ralnetra.co.ir.newsreader;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

public class ShowImage extends BaseActivity
{
	
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.show_image);
		String imageUrl=this.getIntent().getStringExtra("contenturl");
		ImageView imageView=(ImageView)findViewById(R.id.imageView1);		
		imageView.setImageBitmap(BitmapFactory.decodeFile(imageUrl));
	}
}

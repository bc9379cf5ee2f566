/*
 * Loads the images named in the launching intent from seraj/<newsid>/ on external storage and
 * shows them as a thumbnail strip above one large view. onCreate decodes each file into a
 * Drawable, skipping any that fail to decode. It shows the first image, then swaps the large view
 * to whichever thumbnail is tapped. AddImgAdp serves the same Drawable array to the Gallery.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ShowGallery extends Activity 
{	
	private Gallery gallery;
	private ImageView imgView;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_gallery);
        List<Drawable> images=new ArrayList<Drawable>();
        Drawable dr;
        String[] files=getIntent().getStringArrayExtra("images");
        // A missing newsid falls back to 0, giving the folder seraj/0/.
        int newsid=getIntent().getIntExtra("newsid", 0);
        String basePath=Environment.getExternalStorageDirectory()+"/seraj/"+newsid+"/";
        for (String file : files) 
        {
			dr=Drawable.createFromPath(basePath + file);
			if(dr!=null)
			{
				images.add(dr);
			}
		} 
		final Drawable[] arrayImages=new Drawable[images.size()];
		images.toArray(arrayImages);
        
        		
        imgView = (ImageView) findViewById(R.id.ImageView01);
		// The first decoded image is shown before any thumbnail is tapped.
		imgView.setImageDrawable(arrayImages[0]);
        
        gallery = (Gallery) findViewById(R.id.examplegallery);
        gallery.setAdapter(new AddImgAdp(this,arrayImages));
        
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	        {
	        	imgView.setImageDrawable(arrayImages[position]);
	        }
        });
        
	}
	public class AddImgAdp extends BaseAdapter 
	{
		int GalItemBg;
		private Context cont;
		Drawable[] images;
		
		public AddImgAdp(Context c, Drawable[] drawables) 
		{
			cont = c;
			images=drawables;
			// Reads the Gallery item background from the GalleryTheme styled attributes, where 0
			// means none is set. The TypedArray is recycled as soon as the id is read.
			TypedArray typArray=obtainStyledAttributes(R.styleable.GalleryTheme);
		    GalItemBg=typArray.getResourceId(R.styleable.GalleryTheme_android_galleryItemBackground,0);
		    typArray.recycle();
		}
	
		public int getCount() 
		{
			return images.length;
		}
	
		public Object getItem(int position) 
		{
			// Returns the position, not the Drawable. The click listener indexes arrayImages
			// itself.
			return position;
		}
	
		public long getItemId(int position) 
		{
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Each call makes a new 80x70 view whose image is stretched with FIT_XY, rather than
			// reusing convertView.
			ImageView imgView = new ImageView(cont);
			imgView.setImageDrawable(images[position]);
			imgView.setLayoutParams(new Gallery.LayoutParams(80, 70));
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			imgView.setBackgroundResource(GalItemBg);
			imgView.setAdjustViewBounds(true);
			return imgView;
		}
	} 	
}

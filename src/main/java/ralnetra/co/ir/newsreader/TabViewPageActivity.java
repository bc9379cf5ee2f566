/*
 * Builds the tabbed screen for one news group. Three tabs open NewsListActivity filtered by state,
 * one opens CreateNewsActivity and one opens CommentsActivity. Each receives the group id taken
 * from the launching intent.
 */
package ralnetra.co.ir.newsreader;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

public class TabViewPageActivity extends TabActivity  
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_scroll);
		TabHost tHost=getTabHost();
		
		LayoutInflater layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The same tab_scroll layout set as content is inflated again and added as a child of the
		// tab host.
		View view=layoutInflater.inflate(R.layout.tab_scroll, null);
		tHost.addView(view);
		
		// This default is kept only when the activity starts with no extras at all.
		String groupid="-1";


		Intent allnews=new Intent(this,NewsListActivity.class);
		Intent confirm=new Intent(this,NewsListActivity.class);
		Intent unconfirm=new Intent(this,NewsListActivity.class);
		Intent veto=new Intent(this,NewsListActivity.class);
		Intent createnews=new Intent(this,CreateNewsActivity.class);
		Intent comments=new Intent(this,CommentsActivity.class);
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null)
		{
			groupid=bundle.getString("groupid");
		}
		
		// State values for NewsListActivity: -1 for the all-news intent, and 1, 0 and 2 for the
		// confirm, unconfirm and veto tabs.
		allnews.putExtra("state", -1);		
		confirm.putExtra("state", 1);
		unconfirm.putExtra("state", 0);
		veto.putExtra("state", 2);
				
		allnews.putExtra("groupid", groupid);
		confirm.putExtra("groupid", groupid);
		unconfirm.putExtra("groupid", groupid);
		veto.putExtra("groupid", groupid);
		
		// These two receive the id as an int, so groupid must parse as an integer.
		// CommentsActivity gets it under the key groupdid.
		createnews.putExtra("newsgroupid",Integer.parseInt(groupid));
		comments.putExtra("groupdid", Integer.parseInt(groupid));

		// Tabs show icons only, with empty labels, in this order: confirm, unconfirm, veto,
		// create, comments.
		tHost.addTab(tHost.newTabSpec("two").setIndicator("", getResources().getDrawable(R.drawable.confirm)).setContent(confirm));			
		tHost.addTab(tHost.newTabSpec("tree").setIndicator("", getResources().getDrawable(R.drawable.unconfirm)).setContent(unconfirm));
		tHost.addTab(tHost.newTabSpec("four").setIndicator("", getResources().getDrawable(R.drawable.veto)).setContent(veto));	
		tHost.addTab(tHost.newTabSpec("five").setIndicator("", getResources().getDrawable(R.drawable.create)).setContent(createnews));
		tHost.addTab(tHost.newTabSpec("six").setIndicator("", getResources().getDrawable(R.drawable.comments)).setContent(comments));
	}
}

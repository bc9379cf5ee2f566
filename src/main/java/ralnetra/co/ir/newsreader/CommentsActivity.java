/*
 * Shows the comments of one group in a list and lets the user change a comment's status from a
 * long-press menu. onCreate reads the group id and calls refresh, which shows a cancellable
 * progress dialog and runs GetComments in the background; its result either refills the existing
 * CommentsAdapter or creates one. Choosing a menu entry runs ChangeStatusOfComment with the
 * comment id and a state number. When that finishes, it dismisses the dialog, shows a toast on
 * success and calls refresh again. Both tasks use the shared progressDialog field, so each new
 * dialog replaces the previous reference.
 */
package ralnetra.co.ir.newsreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ralnetra.co.ir.newsreader.models.comment;
import ralnetra.co.ir.newsreader.utils.CancelTaskOnCancelListener;
import ralnetra.co.ir.newsreader.utils.logger;
import ralnetra.co.ir.newsreader.utils.newswrapper;

public class CommentsActivity extends BaseActivity{
	
	CommentsAdapter adapter;
	ProgressDialog progressDialog;
	/**
	 * Filled from the extras key spelled "groupdid"; with no extras it stays 0.
	 */
	int groupid =0;
	ListView lv;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null)
		{
			groupid = bundle.getInt("groupdid");
		}
		lv = (ListView)this.findViewById(R.id.lst_comments);
		// Registering the list makes long-presses reach onCreateContextMenu and
		// onContextItemSelected below.
		registerForContextMenu(lv);
		refresh();
		
	}
	 public boolean onContextItemSelected(MenuItem item) {  
	        // Item ids are the array indices given in onCreateContextMenu, so the third entry (id
	        // 2) sends state 3.
	        int menuItemIndex = item.getItemId();  
		   progressDialog = ProgressDialog.show(this,  
                   getString(R.string.loading), getString(R.string.reterivingData),
                   true, true);

	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();;  
	        // The adapter position from the menu info picks the comment whose id is sent.
	        comment cmnt = adapter.getItem(info.position);
		   ChangeStatusOfComment chgComment = new ChangeStatusOfComment();
		   progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(chgComment));
		   // menu item positions map to comment states starting at 1
		   chgComment.execute(cmnt.id,menuItemIndex+1);
	     return true;  
	   }  
	   @Override  
	   public void onCreateContextMenu(ContextMenu menu, View v,  
	                                   android.view.ContextMenu.ContextMenuInfo menuInfo) {  
	          
	       if (v.getId()==R.id.lst_comments) {  
	        // Clearing first discards entries already placed on the menu, such as those added by
	        // the row listener in getView, so each operation appears once.
	        menu.clear();
	         menu.setHeaderTitle(getResources().getString(R.string.operations));  
	         String[] menuItems = getResources().getStringArray(R.array.commentOperation);  
	         for (int i = 0; i<menuItems.length; i++) {  
	           menu.add(Menu.NONE, i, i, menuItems[i]);  
	         }  
	       } 
	   }

	/**
	 * Runs once from onCreate and again after every status change, each time storing a new dialog
	 * in progressDialog.
	 */
	public void refresh()
	{
		progressDialog = ProgressDialog.show(this, 
                getString(R.string.loading), getString(R.string.reterivingData),
                true, true);
		GetComments getComments = new GetComments();
		progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(getComments));
		getComments.execute(groupid);
	}
	
	class GetComments extends AsyncTask<Integer, Void, ArrayList<comment>>
	{

		@Override
		protected ArrayList<comment> doInBackground(Integer... arg0) {
			
			newswrapper wrapper = new newswrapper(CommentsActivity.this);
			wrapper.setCode14(CommentsActivity.this);
			// Reads the groupid field rather than the task argument.
			comment[] cmnts = wrapper.getCommentsByGroupId(groupid);
			ArrayList<comment> comments = new ArrayList<comment>();
			// A null reply becomes a null result, which onPostExecute treats as nothing to show,
			// so the current list stays as it is.
			if(cmnts==null)
				comments=null;
			else {
				for(comment cmnt:cmnts)
					comments.add(cmnt);
			}
			return comments;
		}
   	 protected void onPostExecute(ArrayList<comment> result)
   	 {
   		 
   		 // The field may already be null if another task finished and dismissed the dialog.
   		 if(progressDialog!=null){
			 progressDialog.dismiss();
			 progressDialog=null;
		 }
   		 if(result!=null){
   			 if(adapter !=null){
   				 // ArrayAdapter keeps the list it was built with, and comments refers to that same
   				 // list, so add() below also fills the list that getView reads.
   				 adapter.clear();
   				 adapter.comments.clear();
   				 adapter.notifyDataSetChanged();
   				 for(comment cmnt : result)
   				 {
   					 adapter.add(cmnt);
   					 adapter.notifyDataSetChanged();
   				 }
   				 lv.setAdapter(adapter);

   			 }
   			 else{
   				 // The resource id 0 is never inflated, because getView inflates R.layout.comment
   				 // itself.
   				 adapter = new CommentsAdapter(CommentsActivity.this, 0, result);
   				 adapter.comments=result;
   				lv.setAdapter(adapter);

   			 }
   			 
   		 }
   		 
   		 
   	 }
		
	}
	class ChangeStatusOfComment extends AsyncTask<Integer, Void, Boolean>
	{
		/**
		 * Saved on the task so onPostExecute can choose the matching toast.
		 */
		int state;
		int commentid;
		@Override
		protected Boolean doInBackground(Integer... arg0) {
			newswrapper wrapper = new newswrapper(CommentsActivity.this);
			wrapper.setCode14(CommentsActivity.this);
			state = arg0[1];
			commentid = arg0[0];
			return wrapper.changeCommentStatus(commentid, 0, state);
		}
		 protected void onPostExecute(final Boolean result)
		   	 {
		   		 
		   		 // onPostExecute already runs on the main thread, so this runnable executes at
		   		 // once.
		   		 CommentsActivity.this.runOnUiThread(new Runnable() {
		   			    public void run() {
		   			    	try{
		   			    		// States 1 to 3 come from the first three menu entries, and each
		   			    		// gets its own success toast. A false result shows nothing. A null
		   			    		// result throws on unboxing and is logged by the catch.
		   			    		switch(state)
		   			    		{
		   			    		case 1:
		   			    			if(result)
		   			    				Toast.makeText(CommentsActivity.this, "نظر مورد نظر با موفقیت حذف گردید", Toast.LENGTH_LONG).show();
		   			    			break;
		   			    		case 2:
		   			    			if(result)
		   			    				Toast.makeText(CommentsActivity.this, "نظر مورد نظر با موفقیت تایید گردید", Toast.LENGTH_LONG).show();
		   			    			break;
		   			    		case 3:
		   			    			if(result)
		   			    				Toast.makeText(CommentsActivity.this, "نظر  مورد نظر با موفقیت رد گردید",
		   			    					       Toast.LENGTH_LONG).show();
		   			    			break;
		   			    			
		   			    		}
		   			    	}
		   			    	catch(Exception ex)
		   			    	{
		   			    		logger.log(this.getClass(),ex.getMessage());
		   			    	}
		   			    	finally
		   			    	{
		   			    		if(progressDialog!=null){
		   						 progressDialog.dismiss();
		   						 progressDialog=null;
		   			    		}
		   					 // The list reloads whether or not the change succeeded, so it shows
		   					 // the server's current states.
		   					 refresh();
		   			    	}
		   			    }
		   			});
		   		 
		   		 
		   	 }
	
	}
	
	class CommentsAdapter extends ArrayAdapter<comment>{

		 Activity context;
		 ArrayList<comment> comments;

		  public CommentsAdapter(CommentsActivity activity, int resource, ArrayList<comment> comments) {
			    super(activity, resource, comments);
			    this.context = activity;
			    this.comments=comments;
			  }

		  @Override
		  public View getView(final int position, final View convertView, ViewGroup parent) {
		    
			  LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  // A new row is inflated on every call, and convertView is not reused.
			  View view = inflater.inflate(R.layout.comment, null);
			  
			  view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				    
				        @Override
				        public void onCreateContextMenu(android.view.ContextMenu menu,
				                        View v,
				                        android.view.ContextMenu.ContextMenuInfo menuInfo) {
				        	
				        	menu.setHeaderTitle(getResources().getString(R.string.operations));  
					         String[] menuItems = getResources().getStringArray(R.array.commentOperation);  
					         for (int i = 0; i<menuItems.length; i++) {  
					           menu.add(Menu.NONE, i, i, menuItems[i]);  
					         }  
				        }
				});
			  // Indexes the comments field, which must stay the same list the adapter holds, or
			  // positions would not match.
			  comment cmnt = comments.get(position);
			    TextView postedBy = (TextView) view.findViewById(R.id.username);

			    TextView newstitle = (TextView) view.findViewById(R.id.newstitle);
			   
			    TextView context = (TextView) view.findViewById(R.id.context);
			    TextView state =(TextView)view.findViewById(R.id.cmnt_state);
			    String[] _states = getResources().getStringArray(R.array.commentState); 
			    state.setTextSize(20);
			    // Display states 0, 1 and 2 map to the matching commentState entries and colours.
			    // Any other value leaves the state text empty.
			    switch(cmnt.state)
			    {
			    case 0: 
			    	state.setText(_states[0]);
			    	state.setTextColor(getResources().getColor(R.color.yellow));
			    	break;
			    case 1:
			    	state.setText(_states[1]);
			    	state.setTextColor(getResources().getColor(R.color.green));

			    	break;
			    case 2:
			    	state.setText(_states[2]);
			    	state.setTextColor(getResources().getColor(R.color.red));
			    	break;
			    	
			    }
			    


			    postedBy.setText(cmnt.postedBy);

			   

			    context.setText(cmnt.context);
			    newstitle.setText(cmnt.newstitle);
			    // The row's tag holds the comment text.
			    view.setTag(cmnt.context);
			    Log.d("Size", Integer.toString(view.getMeasuredHeight())); 
				    
			    
		    return view;
		  }
	}

}

/*
 * Lists the block-list entries from DBAdapter.getAll, with contact photos loaded in the background
 * by ImageLoader. Entries can be selected in bulk to delete, call or text them. A long press
 * starts a SelectionActionMode. While mMode is non-null, plain taps also toggle selection.
 * Selection lives in the adapter as list positions, and the action mode's callbacks read it and
 * clear it when the mode ends. onResume reloads the cursor every time, so entries added through
 * AddContactActivity show on return. Cursor column 1 is used as the contact id, column 2 as the
 * displayed name (also tried as a number), and column 5 as the photo data.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.Utils;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;
import com.dravilix.callblocker.madeeasy.loader.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BlackListActivity extends SherlockActivity implements
	View.OnClickListener {

   private ContactsAdapter mAdapter;
   private ImageLoader mImageLoader;
   private ListView mList;
private static final String TAG = "block list";
private DBAdapter mDbAdapter;
private Context context;
/**
 * Static, but recomputed in each onCreate before the ImageLoader is built.
 */
private static short iconsize = 0;
   /**
    * Non-null only while the selection action mode is shown; onDestroyActionMode sets it back to
    * null.
    */
   ActionMode mMode;

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // onOptionsItemSelected matches this title to open AddContactActivity.
    menu.add("add").setIcon(R.drawable.selector_add_button)
    	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    return true;
}

@Override
protected void onPause() {
	if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
		overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
	}
	super.onPause();
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	if(item.getTitle().toString().equalsIgnoreCase("add")){
		Intent intent = new Intent();
		intent.setClass(this, AddContactActivity.class);
		startActivity(intent);
	}
	return true;
}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_blacklist);
	    overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
	    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));
	    changeTitleTextColor();

	    context = this;
	    // Kept for the activity's lifetime; it serves the onResume reload and deletes.
	    mDbAdapter = new DBAdapter(context);
	    // Starts without a cursor; getCount reports 0 until onResume supplies one.
	    mAdapter = new ContactsAdapter(getBaseContext());

	    mList = (ListView) findViewById(R.id.listview);
	    mList.setEmptyView(findViewById(android.R.id.empty));
	    mList.setAdapter(mAdapter);

	    mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	    {
	   	 @Override
	   	 public boolean onItemLongClick(AdapterView<?> parent,
	   		    View view, int position, long id)
	   	 {
	   		 onListItemSelect(position);
	   		return true;
	   		 
	   	 }
	    });
	    
	    // Outside action mode a tap does nothing, so a long press is the only way to start
	    // selecting.
	    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   	 @Override
	   	 public void onItemClick(AdapterView<?> parent,
	   	            View view, int position, long id) {
	   		 if(mMode != null)
	   		 onListItemSelect(position);
	   	 }
		});

	// Image Loader part, get the default icon size and
	// set the loading image
	    iconsize =  getIconSize(context);
	    // Thumbnails are requested at three quarters of the icon size, for example 60 - 60/4 = 45.
	    // processBitmap receives the column-5 string that bindView passes to loadImage.
	    mImageLoader = new ImageLoader(this, iconsize - iconsize/4, false) {
	    @Override
	    protected Bitmap processBitmap(Object data) {

	        return loadContactPhotoThumbnail((String) data, getImageSize());

	    }
	};
	mImageLoader.setLoadingImage(R.drawable.ic_defaultuser);


    }

    /**
     * The first selection starts the action mode and deselecting the last row finishes it. The
     * title then shows the count, for example "2 selected".
     */
    private void onListItemSelect(int position) {
    	mAdapter.toggleSelection(position);
    	boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;
    	
    	if (hasCheckedItems && mMode == null)
    		mMode = startActionMode(new SelectionActionMode());
    	else if (!hasCheckedItems && mMode != null){
    		mMode.finish();
    		
    	}
    	
    	if (mMode != null)
    		mMode.setTitle(String.valueOf(mAdapter.getSelectedCount()) + " selected");
    }
	
    @Override
    protected void onResume() {

	super.onResume();
	
	// Reloads on every resume so entries added in AddContactActivity appear on return. An empty
	// result is swapped in too, and changeCursor closes the previous cursor. The progress view is
	// hidden either way.
	Cursor cursor = mDbAdapter.getAll();
	mAdapter.changeCursor(cursor);
	if (cursor != null && cursor.moveToFirst()) {
	    	     findViewById(R.id.progressEmptyViewLL).setVisibility(View.GONE);

		} else
		    findViewById(R.id.progressEmptyViewLL).setVisibility(View.GONE);

    }
    
 /**
  * Looks up the platform's action bar title view and falls back to ActionBarSherlock's own id when
  * the platform has none. Any failure, including a missing view, is swallowed and leaves the
  * default color.
  */
 private void changeTitleTextColor() {
				try {
					int iResourceId = Resources.getSystem().getIdentifier
							( "action_bar_title", "id", "android" ); 
							if( iResourceId == 0 ){ 
							    iResourceId = R.id.abs__action_bar_title;
							} 
							TextView textView = (TextView) this.findViewById(iResourceId);
							textView.setTextColor(Color.WHITE);
				 } catch (Exception e2) {
					}
	}

    
    /**
     * Picks an icon size in pixels from the screen height. Heights 320–479 give 40, 480–799 give
     * 60, 800–959 give 120, 960–1023 give 170, 1024 and up give 190, and below 320 the default 50
     * stays. For example, 854 gives 120. If the display metrics yield 0, the WindowManager display
     * height is used instead.
     */
    private short getIconSize(Context context) {
	short deviceScreenHeight = 0, defaultIconSize = 50;
	try {
	    deviceScreenHeight = (short) context.getResources()
		    .getDisplayMetrics().heightPixels;

	} catch (Exception ex) {
	}

	if (deviceScreenHeight == 0) {
	    Display display;
	    WindowManager wm = (WindowManager) context
		    .getSystemService(Context.WINDOW_SERVICE);
	    display = wm.getDefaultDisplay();

	    deviceScreenHeight = (short) display.getHeight();
	}

	if (deviceScreenHeight >= 320 && deviceScreenHeight < 480)
	    defaultIconSize = 40;
	else if (deviceScreenHeight > 479 && deviceScreenHeight < 800)
	    defaultIconSize = 60;
	else if (deviceScreenHeight > 799 && deviceScreenHeight < 960)
	    defaultIconSize = 120;
	else if (deviceScreenHeight > 959 && deviceScreenHeight < 1024)
	    defaultIconSize = 170;
	else if (deviceScreenHeight > 1023)
	    defaultIconSize = 190;
	return defaultIconSize;
    }
    
    /**
     * The Delete, Call and Send SMS item titles are matched by text in onActivityItemClicked.
     */
    private final class SelectionActionMode implements ActionMode.Callback {
   	 @Override
   	 public boolean onCreateActionMode(ActionMode mode, Menu menu) {
   		    menu.add("Delete").setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
   		    menu.add("Call").setIcon(android.R.drawable.ic_menu_call).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
   		    menu.add("Send SMS").setIcon(R.drawable.ic_sms_small).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

   		    return true;
   	 }

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// False tells the framework the menu was not changed after creation.
			return false;
		}

   	 @Override
   	 public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
   		 if(item.getTitle().toString().equalsIgnoreCase("Delete")){
   			    SparseBooleanArray selected = mAdapter
   			            .getSelectedIds();
   			    
   			    // Keys are list positions. remove() requeries after each delete, which shifts
   			    // later rows up, so walking from the highest position down keeps the remaining
   			    // lower positions valid.
   			    for (int i = (selected.size() - 1); i >= 0; i--) {
   			        if (selected.valueAt(i)) {
   			            Cursor selecteditem = (Cursor) mAdapter
   			                    .getItem(selected.keyAt(i));
   			            // getItem moves the shared cursor to that position before column 1 is
   			            // read.
   			            String contactID = selecteditem.getString(1);
   			            
   			            // Remove selected items following the ids
   			    	    
   			    	    mDbAdapter.deleteContact(contactID);
   		   	    		mAdapter.remove(contactID);

   			        }
   			    }
   			    mode.finish();
   		 }else if(item.getTitle().toString().equalsIgnoreCase("Call")){
   			    SparseBooleanArray selected = mAdapter
  			            .getSelectedIds();
   			    // Calling needs exactly one selected row.
   			    if(selected.size() != 1){
   			    	Toast.makeText(getBaseContext(), "Unable to call either too many contact selected or nothing selected", Toast.LENGTH_SHORT).show();
   			    }
   			    else{
   			    	Cursor selecteditem = (Cursor) mAdapter
				            .getItem(selected.keyAt(0));
   			    	String stringNum=null;
		            String contactID = selecteditem.getString(1);
		            String cachedNumber = selecteditem.getString(2);
				    // Column 2 is dialed directly when it is all digits or contains "+", such as
				    // "+4412345". Otherwise, for a name like "Ann", the first phone number stored
				    // for the column-1 contact id is used.
				    if(cachedNumber != null && (TextUtils.isDigitsOnly(cachedNumber) || cachedNumber.contains("+")))
				    	stringNum = cachedNumber;
				    
				    if(stringNum == null){
				    ArrayList<String> phoneNum = getPhoneNumbers(contactID);
				    if(phoneNum != null && phoneNum.size() > 0)
				    	stringNum = phoneNum.get(0);
				    }
				    // With no number found there is nothing to dial.
				    if(stringNum == null)
				    	Toast.makeText(getBaseContext(), "Call not possible", Toast.LENGTH_SHORT).show();
				    else try{
				    // ACTION_CALL dials immediately, without a confirmation screen; if no activity
				    // handles it, a toast is shown instead.
				    Intent callIntent = new Intent(Intent.ACTION_CALL); 
				    callIntent.setData(Uri.parse("tel:"+stringNum)); 
				    startActivity(callIntent); 
				    }catch(android.content.ActivityNotFoundException ex){
				    	ex.printStackTrace();
				    	Toast.makeText(getBaseContext(), "Call not possible", Toast.LENGTH_SHORT).show();
				    }
   				
   			    }
   		 }
   		 else{ // send sms
   			 SparseBooleanArray selected = mAdapter
			            .getSelectedIds();
		    if(selected.size() != 1){
		    	Toast.makeText(getBaseContext(), "Unable to send sms too many contact selected or nothing selected!", Toast.LENGTH_SHORT).show();
		    }
		    else{
		    	Cursor selecteditem = (Cursor) mAdapter
			            .getItem(selected.keyAt(0));
		    	String stringNum=null;
	            String contactID = selecteditem.getString(1);
	            String cachedNumber = selecteditem.getString(2);
			    if(cachedNumber != null && (TextUtils.isDigitsOnly(cachedNumber) || cachedNumber.contains("+")))
			    	stringNum = cachedNumber;
			    
			    if(stringNum == null){
			    ArrayList<String> phoneNum = getPhoneNumbers(contactID);
			    if(phoneNum != null && phoneNum.size() > 0)
			    	stringNum = phoneNum.get(0);
			    }
			    if(stringNum == null)
			    	Toast.makeText(getBaseContext(), "Unable to send SMS!", Toast.LENGTH_SHORT).show();
			    else try{
			    // Uses the sms: scheme with the resolved number.
			    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
			    smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    smsIntent.setType("vnd.android-dir/mms-sms");
			    smsIntent.setData(Uri.parse("sms:" + stringNum));
			    startActivity(smsIntent);
			    }catch(android.content.ActivityNotFoundException ex){
			    	ex.printStackTrace();
			    	Toast.makeText(getBaseContext(), "Unable to send SMS!", Toast.LENGTH_SHORT).show();
			    }
   			
		    }
   		 }
			    // Ending the mode clears the selection through onDestroyActionMode after every
			    // action.
			    mode.finish();
   		    return true;
   	 }
   	 
   	 /**
   	  * Returns every phone number the Contacts Provider holds for the contact id, in the order the
   	  * query returns them, or an empty list when there are none.
   	  */
   	 public ArrayList<String> getPhoneNumbers(String id){
   		 ArrayList<String> phoneList = new ArrayList<String >();
   		 Cursor pCur = getContentResolver().query(
			        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
			        null, 
			        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
			        new String[]{id}, 
			        null);
			while (pCur.moveToNext()) {
			    phoneList.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			}
			pCur.close();

   		 return phoneList;
   	 }

   	 @Override
   	 public void onDestroyActionMode(ActionMode mode) {
   	  // Resetting both makes the next long press start a fresh selection.
   	  mAdapter.removeSelection();
   		 mMode = null;
   	 }
   }
    


    @Override
    public void onClick(View v) {

    }

    /** Loads a thumbnail given the contact Uri. */
    private Bitmap loadContactPhotoThumbnail(String photoData, int imageSize) {
	InputStream inputStream = null;

	// Returns null if the thumbnail can't be opened
	try {

	    // Build thumb Uri diff on API level
	    Uri thumbUri;
	    if (Utils.hasHoneycomb()) {
	        // Honeycomb and higher store the thumbnail Uri itself
		thumbUri = Uri.parse(photoData);
	    } else {
	        // Build the thumbnail uri by taking id from photodata and adding appending the path "photo"
		Uri contacturi = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoData);
		thumbUri = Uri.withAppendedPath(contacturi, "photo");
	    }

	    // Opens the thumbnail stream from the Contacts Provider
	    inputStream = getContentResolver().openInputStream(thumbUri);

	    return BitmapFactory.decodeStream(inputStream);

	} catch (FileNotFoundException e) {


	    return null;
	}
	    finally{
			// Closes the thumbnail stream.
			try {
				if(inputStream != null)
			     inputStream.close();
			} catch (IOException e) {

			}
	    }
    }


    private class ContactsAdapter extends CursorAdapter implements
	    SectionIndexer {
		private LayoutInflater mInflater; // Stores the layout inflater used
		/**
		 * Keyed by list position rather than entry id, with only true values stored, so size() is
		 * the selected count.
		 */
		private SparseBooleanArray mSelectedItemsIds;

		public ContactsAdapter(Context context) {
		    super(context, null, 0 /* flags */);
		    mSelectedItemsIds = new SparseBooleanArray();
		    mInflater = LayoutInflater.from(context);
		}

		public void remove(String contactID) {
			// The id is not used; the whole cursor is requeried and the list redrawn.
			this.getCursor().requery();
			this.notifyDataSetChanged();
			
		}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
	    // Inflate a new layout.
	    final View itemLayout = mInflater.inflate(
		    R.layout.contact_list_item, viewGroup, false);

	    final ViewHolder holder = new ViewHolder();

	    holder.text1 = (TextView) itemLayout
		    .findViewById(android.R.id.text1);
	    holder.icon = (QuickContactBadge) itemLayout.findViewById(android.R.id.icon);

	    itemLayout.setTag(holder);

	    return itemLayout;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	    final ViewHolder holder = (ViewHolder) view.getTag();
	    // Rows are recycled, so the old name and image are cleared before rebinding.
	    holder.resetViews();

	    String photoUri = cursor.getString(5);
	    String contactName = cursor.getString(2);

	    /* Update the TextView containing the contact's name. */
	    holder.text1.setText(contactName);

	    /*
	     * Asynchronously update the QuickContactBadge with the contact's
	     * thumbnail.
	     */
	    mImageLoader.loadImage(photoUri, holder.icon);
	    
	    // Selected rows get a fixed translucent highlight; others get the normal pressable
	    // background.
	    if (mSelectedItemsIds.get(cursor.getPosition())) {
			view.setBackgroundColor(0x9934B5E4);
		} else {
			view.setBackgroundResource(R.drawable.selector_highlight);
		}
	    

	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
	    return super.swapCursor(newCursor);
	}

	public void toggleSelection(int position) {
		selectView(position, !mSelectedItemsIds.get(position));
	} 

	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value)
			mSelectedItemsIds.put(position, value);
		else
			mSelectedItemsIds.delete(position);
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	} 

	/**
	 * Returns 0 while there is no cursor currently available.
	 */
	@Override
	public int getCount() {
	    // Guards against the period before onResume supplies a cursor.
	    return getCursor() == null ? 0 : super.getCount();
	}

	private class ViewHolder {

	    TextView text1;
	    QuickContactBadge icon;

	    public void resetViews() {
		text1.setText(""); // Reset the name TextView
		icon.setImageDrawable(null);
	    }

	}


	/**
	 * The SectionIndexer methods report a single section and no section labels.
	 */
	@Override
	public int getPositionForSection(int section) {
	    return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
	    return 0;
	}

	@Override
	public Object[] getSections() {
	    return null;
	}
    }

}

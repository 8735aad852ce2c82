package com.dravilix.callblocker.madeeasy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravilix.callblocker.madeeasy.AsyncContactImageLoader;
import com.dravilix.callblocker.madeeasy.CallLogEntry;
import com.dravilix.callblocker.madeeasy.ContactsManager;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

import java.util.HashMap;

/**
 * An adapter for presenting a user's contact logs.
 */
public class CallLogAdapter extends ArrayAdapter<CallLogEntry> {

	private Context mContext;
	private Resources mResources;
	private boolean mIsLog;
	
	// Connect to Image Loader
	private AsyncContactImageLoader mAsyncContactImageLoader;



	/**
	 * Instantiates a new contact entry list adapter.
	 *
	 * @param context the core context
	 */
	public CallLogAdapter(Context context, AsyncContactImageLoader imageLoader,boolean isLog) {
		super(context, 0);

		mContext = context;
		mResources = mContext.getResources();
		mAsyncContactImageLoader = imageLoader;
		mIsLog = isLog;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.list_row_call_log, null);

			ViewCache viewCache = new ViewCache(view);
			view.setTag(viewCache);
		}

		bindView(position, view);

		return view;
	}

	public void setCursor(Cursor cursor) {
		clear();
		if (!cursor.moveToFirst())
			return;

		HashMap<String, CallLogEntry> uniqueById = new HashMap<String, CallLogEntry>();
		HashMap<String, CallLogEntry> uniqueByNumber = new HashMap<String, CallLogEntry>();

		do {
			CallLogEntry e = CallLogEntry.fromCursor(cursor);

			if (((e.cachedName != null) && (!"".equals(e.cachedName)))) {
				if (!uniqueById.containsKey(e.cachedName)) {
					add(e);
					uniqueById.put(e.cachedName, e);
				} else {
					CallLogEntry e1 = uniqueById.get(e.cachedName);

					e1.callCount += 1;
				}
			} else if (!uniqueByNumber.containsKey(e.number)) {
				add(e);
				uniqueByNumber.put(e.number, e);
			} else {
				CallLogEntry e1 = uniqueByNumber.get(e.number);

				e1.callCount += 1;
			}
		} while (cursor.moveToNext());
	}


	/**
	 * Binds the supplied view to the data contained at this cursor's current position.
	 *
	 * @param view The view to bind data to.
	 */
	private void bindView(int position, View view) {
		final ViewCache viewCache = (ViewCache) view.getTag();

		final CallLogEntry entry = getItem(position);
		if(!mIsLog)
			viewCache.callBlock.setVisibility(View.GONE);
		else
		{		
			viewCache.callBlock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showBlockDialog(entry.contactId,entry.cachedName,entry.number);
				}

			});
		}

		// Bind the contact name.
		String name = entry.cachedName;
		if ((name == null) || (name.equals(""))) {
			name = mResources.getString(R.string.unknown);
		}
		viewCache.contactName.setText(name);

		// Bind the date/time for the last call.
		if (entry.date == 0)
			viewCache.contactLastDialed.setText(mResources.getString(R.string.not_contacted));
		else {
			viewCache.contactLastDialed.setText(DateUtils.getRelativeTimeSpanString(entry.date));
		}

		// Bind the contact's phone number.
		viewCache.contactInformation.setText(entry.number);

		// Bind the total call count.
		viewCache.contactCallCount.setText("(" + entry.callCount + ")");
		viewCache.contactCallCount.setTextColor(getColorForCallType(entry.type));
		// Bind the contact's photo or a default icon if no photo is available.
		viewCache.contactImage.setTag(entry.number);

		Drawable d = mAsyncContactImageLoader.loadDrawableForNumber(entry.number,new AsyncContactImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageNumber) {
				if ( (imageNumber != null) && (imageNumber.equals(viewCache.contactImage.getTag())))
					viewCache.contactImage.setImageDrawable(imageDrawable);
			}
		});
		viewCache.contactImage.setImageDrawable(d);		
	}

	private int getColorForCallType(int callType) {
		int color = 0;
		switch (callType) {
		case Calls.INCOMING_TYPE: // incoming
			color = mResources.getColor(R.color.label_incoming);
			break;
		case Calls.OUTGOING_TYPE: // outgoing
			color = mResources.getColor(R.color.label_outgoing);
			break;
		case Calls.MISSED_TYPE: // missed
			color = mResources.getColor(R.color.label_missed);
			break;
		}
		return color;
	}


	/**
	 * Defines an interface that's invoked when the list requests the parent Activity initiate a
	 * call to the given phone number.
	 */
	public interface SpeakListener {
		/**
		 * Invoked when the list requests the parent Activity initiate a call to the given
		 * phone number.
		 *
		 * @param position The position of the item in the list for which
		 *                 a call should be initiated.
		 * @param number The phone number to call.
		 */
		public void onSpeakClick(int position, String number);
	}

	/**
	 * A simple class that stores references to views so that the CallLogAdapter doesn't
	 * need to repeatedly call findViewById() during scrolling.
	 */
	private class ViewCache {
		public final TextView contactName;
		public final TextView contactLastDialed;  
		public final TextView contactInformation;
		public final TextView contactCallCount;
		public final ImageView contactImage;
		public final ImageButton callBlock;

		/**
		 * Instantiates a new view cache.
		 *
		 * @param baseView The base view for a list item, on which
		 * 		mContactName, mContactCallCount and mContactImage are located.
		 */
		public ViewCache(View baseView) {
			contactName = (TextView) baseView.findViewById(R.id.ContactName);
			contactLastDialed = (TextView) baseView.findViewById(R.id.ContactLastDialed);
			contactInformation = (TextView) baseView.findViewById(R.id.ContactInformation);
			contactCallCount = (TextView) baseView.findViewById(R.id.ContactCallCount);
			contactImage = (ImageView) baseView.findViewById(R.id.ContactImage);
			callBlock = (ImageButton)baseView.findViewById(R.id.ButtonBlockContact);
		}// end of constructor
	}
	
	
    public void showBlockDialog(String contactId, String cachedName, String number) {
        // Create an instance of the dialog fragment and show it
    	DialogFragment dialog = new BlockCallDialogFragment(contactId, cachedName, number);
    	dialog.show(((FragmentActivity)mContext).getSupportFragmentManager(), "DialogFragment");
    }
	
	/**
	 * Static, with an empty constructor and its values kept in the arguments, so that the system
	 * can recreate it after a rotation or a process restore.
	 */
	public static class BlockCallDialogFragment extends DialogFragment {

		private String contactId;
		private String cachedName;
		private String number;

		public BlockCallDialogFragment() {
		}

    	public BlockCallDialogFragment(String contactId, String cachedName, String number) {
    		Bundle args = new Bundle();
    		args.putString("contactId", contactId);
    		args.putString("cachedName", cachedName);
    		args.putString("number", number);
    		setArguments(args);
    	}
    	
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		contactId = getArguments().getString("contactId");
    		cachedName = getArguments().getString("cachedName");
    		number = getArguments().getString("number");
    		// Use the Builder class for convenient dialog construction
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		
    		if(cachedName != null && !"".equals(cachedName))
    			builder.setTitle("Block " + cachedName);
    		else if(number != null && !"".equals(number))
    			builder.setTitle("Block " + number);

    		builder.setMessage(R.string.block_contact)
    		// OK case
    		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				String PhotoUri = null;
    				DBAdapter mdb = new DBAdapter(getActivity());
    				if(cachedName != null && !"".equals(cachedName) && contactId != null && !"".equals(contactId)){
    					//Contact Matched
    					String[] array = ContactsManager.getContactNameThumbId(getActivity(), number);

    					if (!TextUtils.isEmpty(array[2]))
    						PhotoUri = array[2];

                        if( PhotoUri == null){
                            PhotoUri = "";
                        }
    					mdb.addContact(contactId, cachedName, "", "", PhotoUri, "0", null);    
    					mdb.close();
    				}
    				else {
    					//Exact Match
    					String matchCriteria = "Exactly Same";
    					mdb.addContact("", number, "", "", "", "0",matchCriteria);
    					if(mdb!=null)
    						mdb.close();
    				}        				
    			}
    		})

    		// Negative Case
    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {

    			}
    		});
    		// Create the AlertDialog object and return it
    		return builder.create();
    	}

    }
}

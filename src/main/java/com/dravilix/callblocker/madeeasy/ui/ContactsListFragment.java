/*
 * Shows the contacts that have a phone number, sorted by display name, through a cursor adapter,
 * and passes a tapped row to the hosting activity. onActivityCreated builds the adapter and runs
 * the first query. setSearchQuery stores the term but requeries only once the adapter exists, so a
 * term set earlier is picked up by that first query. Each query hands a new cursor to
 * changeCursor, which closes the old one. onDestroy passes null so the last cursor is closed too.
 * Rows carry the four PROJECTION columns, and both the click handler and bindView read them by
 * index.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.dravilix.callblocker.madeeasy.R;

/**
 * Lists the device's contacts that have a phone number, with name and photo, or only those that
 * match the search query. A tap hands the contact to the activity.
 */
public class ContactsListFragment extends ListFragment {

	public interface OnContactsInteractionListener {
		void onContactSelected(Uri contactUri, String contactId, String lookupKey, String name, String photoUri);

		void onSelectionCleared();
	}

	private static final String[] PROJECTION = { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
			Contacts.PHOTO_THUMBNAIL_URI };

	private OnContactsInteractionListener mListener;
	private ContactsAdapter mAdapter;
	private String mSearchTerm;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement the listener, or this cast throws ClassCastException
		// when the fragment attaches.
		mListener = (OnContactsInteractionListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new ContactsAdapter(getActivity());
		setListAdapter(mAdapter);
		loadContacts();
	}

	public void setSearchQuery(String query) {
		mSearchTerm = query;
		if (mAdapter != null) {
			loadContacts();
		}
	}

	private void loadContacts() {
		// A null or empty term lists every contact; any other term is encoded and matched through
		// the contacts filter URI.
		Uri uri = TextUtils.isEmpty(mSearchTerm) ? Contacts.CONTENT_URI
				: Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchTerm));
		mAdapter.changeCursor(getActivity().getContentResolver().query(uri, PROJECTION,
				Contacts.HAS_PHONE_NUMBER + "=1", null, Contacts.DISPLAY_NAME));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		// Column 0 is the contact id, used both to build the contact URI and as a string; column 3
		// is passed as null when the contact has no thumbnail.
		mListener.onContactSelected(ContentUris.withAppendedId(Contacts.CONTENT_URI, cursor.getLong(0)),
				cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
	}

	private static class ContactsAdapter extends CursorAdapter {

		public ContactsAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(2));
			QuickContactBadge badge = (QuickContactBadge) view.findViewById(android.R.id.icon);
			badge.assignContactUri(ContentUris.withAppendedId(Contacts.CONTENT_URI, cursor.getLong(0)));
			// A contact without a thumbnail gets the default user drawable, so a recycled row
			// never keeps the previous contact's photo.
			if (cursor.isNull(3)) {
				badge.setImageResource(R.drawable.ic_defaultuser);
			} else {
				badge.setImageURI(Uri.parse(cursor.getString(3)));
			}
		}
	}
}

/*
 * Hosts the contact list fragment and acts as a picker: when a contact is chosen, its id, name,
 * lookup key, URI and photo URI go back to the caller in a RESULT_OK intent, and the activity
 * finishes. Launched with ACTION_SEARCH, it hands the query to the fragment, retitles itself with
 * the query and refuses further searches.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.Utils;

@SuppressLint("NewApi")
/** class to display contacts present on phone
 * 
 *
 */
public class ListContactActivity extends FragmentActivity implements ContactsListFragment.OnContactsInteractionListener {
	/** Flag is used to check if this activity is launched as search result view */
	private boolean isSearchResultView = false;
	ContentResolver cr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cr = getContentResolver();
		// On newer releases the action bar gets the app's top background. A NoSuchMethodError is
		// caught and printed so the screen still opens if that call is missing at run time.
		if (Utils.aboveGingerbread()) {
			try {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));
				}
			} catch (NoSuchMethodError nsme) {
				nsme.printStackTrace();
			}
		}
		setContentView(R.layout.activity_contact);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		// The fragment is looked up after setContentView because it lives in that layout under
		// R.id.contact_list.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			final String query = getIntent().getStringExtra(SearchManager.QUERY);
			final ContactsListFragment contactsListFragment =
					(ContactsListFragment) getSupportFragmentManager().findFragmentById(
							R.id.contact_list);
			isSearchResultView = true;
			contactsListFragment.setSearchQuery(query);
			final String title = getString(R.string.contacts_list_search_results_title, query);
			setTitle(title);
		}
	}

	@Override
	public void onContactSelected(Uri contactUri, String contactId, String lookupKey, String ContactName, String PhotoUri) {

		Intent intent = new Intent();
		intent.putExtra("contactId", contactId);
		intent.putExtra("ContactName", ContactName);
		// The key is spelled "lokkupkey", and callers must read it with that exact spelling.
		intent.putExtra("lokkupkey", lookupKey);
		intent.putExtra("contactUri", contactUri.toString());
		intent.putExtra("PhotoUri", PhotoUri);

		setResult(Activity.RESULT_OK, intent);

		finish();

	}

	/**
	 * Left empty, so clearing a selection has no effect here.
	 */
	@Override
	public void onSelectionCleared() {
	}

	@Override
	public void onPause(){
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
		super.onPause();
	}


	@Override
	public boolean onSearchRequested() {
		// Don't allow another search if this activity is displaying a search result
		return !isSearchResultView && super.onSearchRequested();
	}


}

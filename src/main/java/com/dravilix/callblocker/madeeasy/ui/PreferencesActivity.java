/*
 * Shows the app's settings screen, built from an XML preference resource. A share entry sends a
 * text message plus the store page link through a chooser, and a rate entry opens that link. The
 * activity registers itself for shared preference changes in onCreate and unregisters in
 * onDestroy, so those two calls must stay paired. Its change and dismiss callbacks take no action.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dravilix.callblocker.madeeasy.R;

public class PreferencesActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener,
		OnDismissListener {
	/**
	 * Store page address used both in the share text and as the target of the rate entry.
	 */
	protected static final String MARKET_LINK = "https://play.google.com/store/apps/details?id=com.dravilix.call.blocker";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be loaded before the findPreference calls below, which return null for
		// keys absent from the XML and would then fail on setOnPreferenceClickListener.
		addPreferencesFromResource(R.xml.prefs);

		setTitle(getString(R.string.title_settings));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));
		// A transparent cache colour hint keeps the list from drawing a solid colour behind rows
		// while scrolling over the custom background.
		getListView().setCacheColorHint(android.R.color.transparent);

		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		// Preference listener to share this application
		Preference sharePreference = findPreference(getString(R.string.share));
		sharePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(final Preference preference) {
				final String shareMsg = getString(R.string.share_text);
				final String shareSub = getString(R.string.sharesub_text);
				final Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				// This flag clears the chosen share target from the task when the task is reset,
				// so relaunching the app returns here rather than to that app.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
				i.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg + " " + MARKET_LINK);
				startActivity(Intent.createChooser(i, "How do you want to share?"));
				// Returning true marks the click as handled, so no default preference action
				// follows.
				return true;
			}
		});
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		Preference ratePreference = findPreference(getString(R.string.rate));
		ratePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK));
				// NEW_TASK starts the viewer in its own task, apart from the settings screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return true;
			}
		});
	}

	public void onPause() {
		// Above API 11 the closing animation pair is applied when leaving.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here balances the registration in onCreate, so the shared preferences stop
		// referring to this destroyed activity.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onDismiss(DialogInterface dialog) {

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}
}

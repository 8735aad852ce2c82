/*
 * Runs the home screen. onCreate sets up the layout, a DBAdapter, the ad client and, once per
 * install, default preferences, then copies the lite.db database file to a backup folder. Taps on
 * the home images open the blacklist, blocked-call history, preferences or help screens, or show a
 * store page in a viewer. The once-per-install step depends on the 'first' flag in the
 * graphics_settings file, which isFirst reads and setFirst writes.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.dexati.adclient.Dexati;
import com.dexati.adclient.EndWall;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * This is the main activity class. It contains all the home screen options 
 * that user can see.
 *
 */
public class MainActivity extends SherlockActivity implements View.OnClickListener
{

	public static final int SMS = 2;
	public static final int CALL = 1;
	public static final int REQUEST_SELECT_SINGLE_IMAGE = 1;
	public static final int REQUEST_FULL_IMAGE = 2;
	/**
	 * A private preferences file that holds only the 'first' flag, kept apart from the default
	 * preferences that hold the user's settings.
	 */
	private static final String PREF_NAME = "graphics_settings";
	public static final String PromotingAppMarketLink1 = "https://play.google.com/store/apps/details?id=com.dravilix.fullcaller";
	public static final String PromotingAppMarketLink2 = "https://play.google.com/store/apps/details?id=com.dravilix.pink.keyboard";
	public static final String PromotingAppMarketLink3 = "https://play.google.com/store/apps/details?id=com.km.aquariumphotoframe";
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	private DBAdapter mdbadapter = null;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

		mdbadapter = new DBAdapter(this);
		Dexati.initialize(this);
		/*This is to turn on black listing on installation */
		if(!isFirst(getBaseContext())) {
			// Reached only while the 'first' flag is still false, which is its default, so the
			// first launch turns on blocking and notifications in the default preferences. Setting
			// the flag to true before this keeps later launches from resetting a user's choices.
			setFirst(getBaseContext(),true);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putBoolean(getString(R.string.enable), true);
			prefEditor.commit();
			/*Notifications on while installing*/
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			prefEditor = settings.edit();
			prefEditor.putBoolean(getString(R.string.enable_notification), true);
			prefEditor.commit();
		}
		// Runs on every create, so the backup is overwritten with the current database each time
		// the activity starts.
		copyDB();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the ad client's endAd flag is set, Back opens the EndWall screen and finishes this
		// one. It returns true so the default Back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK && Dexati.endAd) {
			startActivity(new Intent(MainActivity.this,EndWall.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mdbadapter!=null)
			mdbadapter.close();
	}

	@Override
	public void onPause(){
		// Only API levels above Honeycomb, meaning 12 and up, get the exit animation.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
		super.onPause();
	}

	private void copyDB()
	{
		// The backup folder sits in the app's external files directory, and mkdirs creates it
		// along with any missing parent folders.
		File sd = new File(getExternalFilesDir(null), "backup");
		if(!sd.exists()){
			sd.mkdirs();
		}
		File data = getDatabasePath("lite.db");
		File backupdb = new File(sd,"lite.db");        

		try
		{
			// If lite.db does not exist yet, this throws FileNotFoundException, which the catch
			// below logs.
			FileInputStream fromFileStream = new FileInputStream(data);
			FileChannel src = null;
			FileChannel dst = null;
			try
			{
				src = fromFileStream.getChannel();
				FileOutputStream tofileStream = new FileOutputStream(backupdb);
				dst = tofileStream.getChannel();

				final long numBytesToCopy = src.size();
				// The whole file, src.size() bytes starting at offset 0, is handed over in one
				// transferTo call.
				src.transferTo(0, numBytesToCopy, dst);

			} finally {
				// Both channels are closed even when the copy fails. dst stays null if the output
				// file could not be opened.
				if (src != null)
				{
					src.close();
				}

				if (dst != null)
				{
					dst.close();
				}
			}

		} catch (IOException e) {
			// The error is only logged, so a failed backup never stops onCreate.
			Log.e("backup", "Error backuping up database: " + e.getMessage(),e);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageView_blocked:
			Intent intent = new Intent();
			intent.setClass(this, BlackListActivity.class);
			startActivity(intent);
			break;

		case R.id.imageView_history:
			intent = new Intent();
			intent.setClass(this, BlockedCallHistoryActivity.class);
			startActivity(intent);
			break;

		case R.id.imageView_preference:
			intent = new Intent();
			intent.setClass(this, PreferencesActivity.class);
			startActivity(intent);
			break;

		case R.id.imageView_help:
			intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
			break;

		case R.id.promotingAppId1:
			openMarketLink(MainActivity.PromotingAppMarketLink1);
			break;

		case R.id.promotingAppId2:
			openMarketLink(MainActivity.PromotingAppMarketLink2);
			break;

		case R.id.promotingAppId3:
			openMarketLink(MainActivity.PromotingAppMarketLink3);
			break;



		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	private void openMarketLink(String market_url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));
		// NO_HISTORY keeps the viewer out of the back stack once the user leaves it. MULTIPLE_TASK
		// with NEW_DOCUMENT opens it as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		startActivity(intent);
	}


	@SuppressLint("CommitPrefEdits")
	public static void setFirst(Context context, boolean bool) {
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("first", bool);
		// commit writes synchronously, so isFirst sees the new value straight after.
		editor.commit();
	}

	public static boolean isFirst(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("first", false);
	}


}

/*
 * Shows a floating overlay during an incoming call that lets the user hang up and add the caller
 * to the block list. onStartCommand reads the number and name extras and adds a bottom-right icon;
 * tapping it swaps the icon for a centred confirmation dialog, and the close button only removes
 * the icon. Yes ends the call through reflection and stores the caller, while No removes the
 * dialog and shows the icon again. Each view field is nulled when its view is removed, so
 * onDestroy removes only views still attached.
 */
package com.dravilix.callblocker.madeeasy.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.android.internal.telephony.ITelephony;
import com.dravilix.callblocker.madeeasy.ContactsManager;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

import java.lang.reflect.Method;

public class CallService extends Service {
	/**
	 * Null whenever the icon is not attached; every removal checks this field and then clears it.
	 */
	private View mNumberBlockerView;
	private WindowManager mWindowManager;
	private String mIncomingNumber;
	/**
	 * Each setWindowManagerParams call rebuilds this object, so the call must come before each
	 * addView.
	 */
	private WindowManager.LayoutParams mParams;
	private View mConfirmDialogView;
	/**
	 * Null when no name extra was sent; insertData then stores the number in its place.
	 */
	private String mIncomingContactName;
	private LayoutInflater inflater;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The receiver's Saved and Unknown paths both set the number and name extras read here.
		Bundle bundle = intent.getExtras();
		mIncomingNumber = bundle.getString("number");
		mIncomingContactName = bundle.getString("name");

		Log.v("call", "not saved entered " + mIncomingNumber);
		addBlockerIcon();
		// Not sticky: a restart after the system kills the service would bring a null intent.
		return START_NOT_STICKY;
	}

	/* window manager adding views */
	private void addBlockerIcon() {

		setWindowManagerParams("blocker_icon");

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mNumberBlockerView = inflater.inflate(R.layout.block_number_layout,
				null);
		// Both listeners below look up their buttons in this same inflated layout.
		mWindowManager.addView(mNumberBlockerView, mParams);

		mNumberBlockerView.findViewById(R.id.imageview_recording)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// The dialog is added before the icon is removed, so an overlay stays on
						// screen throughout the swap.
						addConfirmationDialog();

						if (mNumberBlockerView != null) {
							mWindowManager.removeView(mNumberBlockerView);
							mNumberBlockerView = null;
						}

					}
				});

		mNumberBlockerView.findViewById(R.id.imageview_close)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mNumberBlockerView != null) {
							mWindowManager.removeView(mNumberBlockerView);
							mNumberBlockerView = null;
						}

					}
				});

	}

	private void setWindowManagerParams(String viewType) {
		// Builds WRAP_CONTENT system-overlay windows that let touches outside them reach the
		// windows behind while still reporting those outside touches.
		mParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		// Any other view type keeps the default gravity.
		if (viewType.equalsIgnoreCase("blocker_icon"))
			mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		else if (viewType.equalsIgnoreCase("confirm_dialog"))
			mParams.gravity = Gravity.CENTER | Gravity.CENTER;

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public void onDestroy() {
		Log.v("call", "onDestroy");
		if (mNumberBlockerView != null) {
			mWindowManager.removeView(mNumberBlockerView);
			mNumberBlockerView = null;
		}
		if (mConfirmDialogView != null) {
			mWindowManager.removeView(mConfirmDialogView);
			mConfirmDialogView = null;
		}

		super.onDestroy();
	}

	/* inserting the number for blocking into the database */
	private void insertData() {

		String ID = "";
		String PhotoUri = null;
		// Index 0 of the result is taken as the contact id and index 2 as the photo URI; a null id
		// leaves the id empty and an empty URI leaves the photo null.
		String[] array = ContactsManager.getContactNameThumbId(
				CallService.this, mIncomingNumber); 
		if (array[0] != null)
			ID = array[0];
		if (!TextUtils.isEmpty(array[2]))
			PhotoUri = array[2];
		DBAdapter mdb = new DBAdapter(getBaseContext());

		String matchCriteria = "Exactly Same";
		// Without a name the number is stored in the name slot with an empty id; with a name the
		// id, name and photo are stored, and both forms use "0" and the exact-match criterion.
		if (mIncomingContactName == null)
			mdb.addContact("", mIncomingNumber, "", "", "", "0", matchCriteria);
		else
			mdb.addContact(ID, mIncomingContactName, "", "", PhotoUri == null ? ""
					: PhotoUri, "0", matchCriteria);

		Log.v("blocker", "cotact id " + ID);

		if (mdb != null)
			mdb.close();
	}

	/* confirmation dialog */
	private void addConfirmationDialog() {

		// Uses the inflater that addBlockerIcon set, so the dialog can only open after the icon
		// has been shown.
		mConfirmDialogView = inflater.inflate(
				R.layout.block_confirmation_dialog, null);

		setWindowManagerParams("confirm_dialog");

		mWindowManager.addView(mConfirmDialogView, mParams);

		mConfirmDialogView.findViewById(R.id.button_yes).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The call is ended first; the dialog is then removed and the caller
						// stored.
						endCall(CallService.this, mIncomingNumber);

						if (mConfirmDialogView != null) {
							mWindowManager.removeView(mConfirmDialogView);
							mConfirmDialogView = null;
						}
						insertData();

					}
				});

		mConfirmDialogView.findViewById(R.id.button_no).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The icon is re-added only when the dialog was still attached, so a
						// repeated tap cannot add a second icon.
						if (mConfirmDialogView != null) {
							mWindowManager.removeView(mConfirmDialogView);
							mConfirmDialogView = null;
							addBlockerIcon();
						}

					}
				});
	}
	
	/*
	 * ending the call
	 */
	private void endCall(Context context, String callingNumber) {
		// Uses the same reflective hang-up as the receiver; any failure is printed and the call
		// stays up.
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}// main class

/*
 * Gates entry to MainActivity behind a four-digit PIN typed on an on-screen keypad. When the PIN
 * preference is off it forwards at once. When no PIN is stored yet it runs a setup flow in which a
 * second entry must confirm the first before PreferencesManager saves it; otherwise it compares
 * input with the stored PIN. Keypad buttons feed type and delete, the OK button reads the field
 * and moves between these states, and adjustUI redraws the title and field after each change.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilix.callblocker.madeeasy.PreferencesManager;
import com.dravilix.callblocker.madeeasy.R;

public class WelcomeActivity extends Activity implements OnClickListener {

	private TextView txt_title;
	/**
	 * Stored PIN, or null when none exists, which selects setup mode in onCreate.
	 */
	private String pin;
	private boolean isError;
	/**
	 * In setup mode this is true while waiting for the confirming entry, and mUserPin holds the
	 * first entry to compare against.
	 */
	private boolean mIsConfirmpin;
	private String mUserPin;
	private boolean mIsOkDisabled;
	private boolean mIsConfirmpinRequired;
	private EditText edt_pin;

	public WelcomeActivity() {
		super();
		// OK presses are ignored until type enables them.
		mIsOkDisabled = true;
		mUserPin = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showPin = sp.getBoolean(getString(R.string.enable_pin), false);
		// finish() does not return from onCreate, so the view lookups and title setup below still
		// run before the activity closes.
		if (!showPin) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		txt_title = (TextView) findViewById(R.id.txt_title);
		edt_pin = (EditText) findViewById(R.id.editTextPinNumber);
		pin = PreferencesManager.getPin(getBaseContext());
		if (pin == null) {
			mIsConfirmpinRequired = true;
			txt_title.setText(getString(R.string.text_title_first));
		} else {
			mIsConfirmpinRequired = false;
			txt_title.setText(getString(R.string.text_login));
		}
	}

	public void onPause() {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.Button1:
			type(1);
			break;
		case R.id.Button2:
			type(2);
			break;
		case R.id.Button3:
			type(3);
			break;
		case R.id.Button4:
			type(4);
			break;
		case R.id.Button5:
			type(5);
			break;
		case R.id.Button6:
			type(6);
			break;
		case R.id.Button7:
			type(7);
			break;
		case R.id.Button8:
			type(8);
			break;
		case R.id.Button9:
			type(9);
			break;
		case R.id.Button_clear:
			// Clearing empties the field but keeps the current mode and the OK state.
			edt_pin.setText("");
			break;
		case R.id.Button0:
			type(0);
			break;
		case R.id.ButtonDelete:
			delete();
			break;
		case R.id.ButtonOk:
			if (!mIsOkDisabled) {
				String userpin = edt_pin.getText().toString();
				// Setup mode needs exactly four characters on the first entry before asking for
				// confirmation; the confirming entry is compared with the first, and only a match
				// saves the PIN and opens MainActivity.
				if (mIsConfirmpinRequired) {
					if (!mIsConfirmpin) {
						if (userpin.length() == 4) {
							mIsConfirmpin = true;
							mUserPin = userpin;
							adjustUI();
						} else {
							Toast.makeText(getBaseContext(), getString(R.string.warning_pin_lenght), Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						if (userpin.equalsIgnoreCase(mUserPin)) {
							PreferencesManager.setPin(getBaseContext(), userpin);
							Intent intent = new Intent();
							intent.setClass(this, MainActivity.class);
							startActivity(intent);
							finish();

						} else {
							// On a mismatch the flow returns to the first entry, and adjustUI
							// clears the field and shows the error title.
							showError();
							mIsConfirmpin = false;
							adjustUI();
						}
					}
				} else {
					// Login mode trims the input before comparing it with the stored PIN; a wrong
					// entry shows a warning and clears the field but stays in login mode.
					if (userpin.trim().equalsIgnoreCase(pin)) {
						Intent intent = new Intent();
						intent.setClass(this, MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.warning_wrong_pin), Toast.LENGTH_SHORT)
								.show();
						edt_pin.setText("");
					}
				}
			}
			break;

		default:
			break;
		}
	}

	private void showError() {
		isError = true;

	}

	private void adjustUI() {
		// The error title set below overrides the enter or confirm title, so after a mismatch the
		// warning shows until typing clears isError.
		if (mIsConfirmpin) {
			edt_pin.setText("");
			txt_title.setText(getString(R.string.text_enter_confirmpin));
		} else {
			txt_title.setText(getString(R.string.text_enter_pin));
		}
		if (isError) {
			edt_pin.setText("");
			txt_title.setText(getString(R.string.warning_conform_pin));
		}

	}

	private void type(int digit) {
		StringBuffer text = new StringBuffer(edt_pin.getText().toString());
		// OK is enabled, and the error flag cleared, only when a digit is added to text that
		// already has one: pressing 1 then 2 enables OK on the second press.
		if (text.length() > 0) {
			mIsOkDisabled = false;
			isError = false;
		}
		// Digits are appended only while fewer than four are shown, so with "1234" a fifth press
		// changes nothing.
		if (text.length() != 4) {
			text.append(digit);
			edt_pin.setText(text);
		}
	}

	private void delete() {
		String text = edt_pin.getText().toString();
		// Removes the last character; an empty field is left as it is.
		if (!TextUtils.isEmpty(text)) {
			text = text.substring(0, text.length() - 1);
			edt_pin.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the gate without opening MainActivity.
		finish();
	}
}

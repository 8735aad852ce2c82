/*
 * Stand-in for the ad SDK's end-wall screen. It shows no ad and closes at once.
 */
package com.dexati.adclient;

import android.app.Activity;
import android.os.Bundle;

public class EndWall extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

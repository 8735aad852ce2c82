/*
 * Stand-in declaration of the platform's hidden telephony interface, which the SDK does not
 * publish. It declares only the member the app calls; the phone's telephony service implements it.
 */
package com.android.internal.telephony;

public interface ITelephony {

	/** Ends the current call; true when a call was ended. */
	boolean endCall();
}

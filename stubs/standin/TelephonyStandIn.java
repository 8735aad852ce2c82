/*
 * Stand-in for the phone's telephony service, for hosts that have none (Robolectric). It
 * implements the hidden ITelephony and records each endCall, so a run can tell that a call was
 * ended. Hand it to TelephonyManager.setupITelephonyForTest.
 */
package standin;

import com.android.internal.telephony.ITelephony;

public class TelephonyStandIn implements ITelephony {

	/** How many times endCall ran. */
	public int endedCalls;

	@Override
	public boolean endCall() {
		endedCalls++;
		return true;
	}
}

package com.dravilix.callblocker.madeeasy;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads the project's ITelephony from stubs/ in place of the SDK's, which lacks endCall, so that
 * TelephonyManager.setupITelephonyForTest can hand the app a telephony service that ends calls.
 */
public class TelephonyRunner extends RobolectricTestRunner {

	public TelephonyRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}
}

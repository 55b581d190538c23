package com.alsarix.androidappconductorsono;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient taken from its own jar: android-all's partial copy of
 * org.apache.http would otherwise win inside the sandbox and break https.
 */
public class Corredor extends RobolectricTestRunner {

	public Corredor(Class<?> clase) throws InitializationError {
		super(clase);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}

/*
 * Extends Robolectric's runner at two points: the class-loader configuration built for each test
 * method, and the step just before each test runs inside its sandbox.
 */
package com.aldevex;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import stubserver.AgentEndpoints;

/**
 * Robolectric runner for tests that reach the stub server: loads org.apache.http.* from httpclient
 * (not android-all) so DefaultHttpClient works over https, and the stub server's classes once per JVM.
 * The doNotAcquireClass line gives this configuration a sandbox of its own (doNotAcquirePackage is
 * not part of the sandbox key). Each test starts with no member's billing set (the stub lives as long as the JVM).
 */
public class HttpsRunner extends RobolectricTestRunner {
	public HttpsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the configuration the parent builds for this method and only adds exclusions
		// to it, so every other setting it holds is kept.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubserver.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		// Runs before the parent's own setup of the test, so every test, including the first of
		// the class, starts from cleared billing.
		AgentEndpoints.clearBilling();
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}

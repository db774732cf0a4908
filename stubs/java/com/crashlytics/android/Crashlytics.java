// Stand-in for the Crashlytics SDK's com.crashlytics.android.Crashlytics kit (not served by any registry).
// Records nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty, unlike the real kit, which offers static calls such as logException.
 */
public class Crashlytics extends Kit {
}

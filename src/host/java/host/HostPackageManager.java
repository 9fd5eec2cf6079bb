/*
 * Shadow for ApplicationPackageManager that overrides getSdkSandboxPackageName with a fixed name,
 * while every other package-manager call goes to the inherited Robolectric shadow.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host setup: answers the SDK sandbox package name, which the real tab host asks for when it
 * starts its activities; the rest is Robolectric's package manager.
 */
@Implements(className = "android.app.ApplicationPackageManager")
public class HostPackageManager extends ShadowApplicationPackageManager {

	@Implementation
	protected String getSdkSandboxPackageName() {
		return "com.android.sdksandbox";
	}
}

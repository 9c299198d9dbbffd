package host;

import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration that every test and the start share (named in robolectric.properties).
 * Robolectric's own shadows only record tabs; these empty ones let the real TabActivity, TabHost
 * and LocalActivityManager run, so MainActivity's tabs start their activities as on a device.
 */
public class HostShadows {
	@Implements(TabActivity.class)
	public static class HostTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class HostTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class HostTabSpec {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class HostSdkSandboxActivityAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}

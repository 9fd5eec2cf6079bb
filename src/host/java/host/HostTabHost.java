package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host setup: lets the real TabHost run and switch its activities (see HostTabActivity). */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

	/** Host setup: lets the real TabHost.TabSpec run. */
	@Implements(TabHost.TabSpec.class)
	public static class HostTabSpec {
	}
}

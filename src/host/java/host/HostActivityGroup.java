package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setup: lets the real ActivityGroup run (see HostTabActivity). */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends ShadowActivity {
}

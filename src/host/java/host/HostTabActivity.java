package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host setup: replaces Robolectric's fake TabActivity shadow with one that implements nothing, so
 * the real TabActivity code of MainActivity runs and its tab activities start.
 */
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowActivity {
}

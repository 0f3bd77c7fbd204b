// Part of the stand-in phone under Robolectric; not part of the app.
package standin;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Part of the stand-in phone (not part of the app): a TabHost's tab widget is the one inside the
 * TabHost, as on Android, also when the TabHost lies in a dialog rather than in the activity's own
 * views, where Robolectric's TabHost looks for it.
 */
@Implements(TabHost.class)
public class ShadowTabHostWidget extends ShadowTabHost {

    @RealObject
    private TabHost tabHost;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return tabHost.findViewById(android.R.id.tabs);
    }
}

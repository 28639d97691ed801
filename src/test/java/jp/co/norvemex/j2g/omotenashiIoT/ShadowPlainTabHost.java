/*
 * Empty shadow classes registered for TabHost and TabHost.TabSpec, so neither class gets
 * Robolectric's own shadow.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps the tabs in a list of its own and never shows or hides
 * their contents, so every tab's content stays on screen at once. This shadow replaces it and
 * changes nothing: TabHost and its TabSpec run their real code, as on a device.
 */
@Implements(TabHost.class)
public class ShadowPlainTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowPlainTabSpec {
    }
}

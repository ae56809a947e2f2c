/*
 * Stand-in for the status bar's part in TileService.startActivityAndCollapse(PendingIntent) (API
 * 34 and later), which Robolectric leaves to a system service it does not have: the shade
 * collapses (nothing to do here) and the pending intent is sent, so its activity starts as Android
 * would start it. The host side registers it (robolectric.properties).
 */
package stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQuickSettingsTileService extends ShadowTileService {
    @Implementation
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}

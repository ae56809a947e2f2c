/*
 * Stand-in for Android's "add this tile?" dialog behind StatusBarManager.requestAddTileService,
 * which Robolectric does not have: it answers with the choice the host sets for the user. The
 * host side registers it (robolectric.properties).
 */
package stubs;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

@Implements(StatusBarManager.class)
public class ShadowTileAddDialog extends ShadowStatusBarManager {
    private static int answer;

    /** The user's choice in the dialog, one of StatusBarManager.TILE_ADD_REQUEST_RESULT_*. */
    public static void answer(int result) {
        answer = result;
    }

    @Implementation(minSdk = 33)
    protected void requestAddTileService(ComponentName tileServiceComponentName, CharSequence tileLabel,
            Icon icon, Executor resultExecutor, Consumer<Integer> resultCallback) {
        // The component, label and icon are ignored, so every call gets the set answer, whereas
        // Android checks the component and can answer with an error code.
        int result = answer;
        resultExecutor.execute(() -> resultCallback.accept(result));
    }
}

/*
 * Stand-in for Android's always-on VPN settings (Settings > VPN > KANAT), which Robolectric does
 * not keep: VpnService.isAlwaysOn and isLockdownEnabled answer what the host sets for the user
 * (the host turns both off before each run). The rest is Robolectric's own ShadowVpnService. The host side
 * registers it (robolectric.properties).
 */
package stubs;

import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowAlwaysOnVpnService extends ShadowVpnService {
    /**
     * These switches are static, so every VpnService in the JVM shares them until setProtection
     * runs again, whereas Android answers from the system's VPN settings.
     */
    private static boolean alwaysOn;
    private static boolean lockdown;

    /** The user's always-on and "block connections without VPN" switches. */
    public static void setProtection(boolean alwaysOnEnabled, boolean lockdownEnabled) {
        alwaysOn = alwaysOnEnabled;
        lockdown = lockdownEnabled;
    }

    @Implementation(minSdk = 29)
    protected boolean isAlwaysOn() {
        return alwaysOn;
    }

    @Implementation(minSdk = 29)
    protected boolean isLockdownEnabled() {
        return lockdown;
    }
}

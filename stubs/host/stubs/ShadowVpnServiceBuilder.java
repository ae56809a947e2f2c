/*
 * Stand-in for the VPN interface: a Robolectric shadow of VpnService.Builder. Robolectric's own
 * Builder dies in addAddress (InetAddress.parseNumericAddress is Android's, not the JVM's). This
 * one accepts what M24VpnService configures and establishes an open descriptor (a temporary file)
 * that closing releases. No packets flow. The host side registers it (robolectric.properties).
 */
package stubs;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return realBuilder;
    }

    /**
     * Addresses and routes are neither kept nor checked here, whereas Android's Builder throws
     * IllegalArgumentException for a bad address or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // A descriptor is always returned, even if the app was never prepared, whereas Android
        // returns null then.
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}

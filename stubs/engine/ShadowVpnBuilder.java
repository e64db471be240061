/*
 * Robolectric shadow that stands in for the tun device behind VpnService.Builder: the String forms
 * of addAddress, addRoute and addDnsServer hand on to the InetAddress forms (numeric addresses only), and
 * establish() hands out one end of a pipe as the interface.
 */
package engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** Whether establish() gives an interface: a test may make the device refuse. */
    public static boolean deviceAvailable = true;
    /** The far end of the last interface handed out. */
    public static ParcelFileDescriptor farEnd;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (!deviceAvailable) {
            return null;
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            farEnd = pipe[1];
            return pipe[0];
        } catch (IOException e) {
            return null;
        }
    }

    private static InetAddress numeric(String address) {
        if (!TunEngine.isIPv4(address) && !address.contains(":")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }
}

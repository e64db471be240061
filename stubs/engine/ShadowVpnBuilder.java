/*
 * Robolectric shadow that stands in for the tun device behind VpnService.Builder: the String forms
 * of addAddress, addRoute and addDnsServer hand on to the InetAddress forms (numeric addresses only), and
 * establish() hands out one end of a socket pair on loopback as the interface (non-blocking, as the
 * VPN channel reads it); the far end plays the network.
 */
package engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** Whether establish() gives an interface: a test may make the device refuse. */
    public static boolean deviceAvailable = true;
    /** The far end of the last interface handed out: it reads what the VPN writes and writes what the VPN reads. */
    public static SocketChannel farEnd;
    /** The near ends, kept while their interfaces use their descriptors. */
    private static final List<SocketChannel> nearEnds = new ArrayList<>();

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
        // The interface is a loopback TCP stream, so reads and writes keep no packet boundaries,
        // unlike a tun descriptor, where each read gives one IP packet; nor is it checked that the
        // app was prepared, where Android's establish gives null for an app that is not.
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            SocketChannel far = SocketChannel.open(server.getLocalAddress());
            SocketChannel near = server.accept();
            near.configureBlocking(false);
            far.setOption(StandardSocketOptions.TCP_NODELAY, true);
            near.setOption(StandardSocketOptions.TCP_NODELAY, true);
            // A descriptor Robolectric's ParcelFileDescriptor hands out, pointed at the near end.
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            RandomAccessFile file = ReflectionHelpers.getField(Shadow.extract(pipe[0]), "file");
            ReflectionHelpers.setField(file, "fd", ReflectionHelpers.callInstanceMethod(near, "getFD"));
            nearEnds.add(near);
            farEnd = far;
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

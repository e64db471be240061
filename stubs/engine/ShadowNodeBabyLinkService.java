/*
 * Robolectric shadow that stands in for NodeBabyLinkService's natives (the tun/P2P engine's
 * libraries): each native hands on to TunEngine.
 */
package engine;

import com.brivarex.android.jdxb.service.NodeBabyLinkService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(NodeBabyLinkService.class)
public class ShadowNodeBabyLinkService extends ShadowVpnService {

    @Implementation
    public void TunWorkDirSet(String workDir) {
        TunEngine.setWorkDir(workDir);
    }

    @Implementation
    public void TunClientPeeridSet(String peerID) {
        TunEngine.peerId = peerID;
    }

    @Implementation
    public int glchsetup(int index, String[] strslice) {
        return 0;
    }

    @Implementation
    public void TunStartByFd(int tunFd) {
        TunEngine.tunFd = tunFd;
    }

    @Implementation
    public void SetVersion(String ver) {
        TunEngine.version = ver;
    }

    @Implementation
    public void SetDeviceName(String devname) {
        TunEngine.deviceName = devname;
    }

    @Implementation
    public void AddIPMac(String mac, String ip) {
        TunEngine.mac = mac;
        TunEngine.ip = ip;
    }

    @Implementation
    public void NetworkChanged() {
        TunEngine.networkChanges++;
    }

    @Implementation
    protected String RouteAdd(String routeJson) {
        return TunEngine.routeAdd(routeJson);
    }

    @Implementation
    protected String RouteDelAll() {
        TunEngine.tunFd = -1;
        return TunEngine.routeDelAll();
    }

    @Implementation
    protected String RouteGetAll() {
        return TunEngine.routeGetAll();
    }
}

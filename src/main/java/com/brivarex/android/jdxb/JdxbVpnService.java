/*
 * Runs a VPN whose tunnel packets are relayed through local UDP sockets by three workers on one
 * thread pool. ControlChannel takes zero-terminated text commands on port 31919 that fill a
 * VpnService.Builder and switch the tunnel on or off. VPNChannel establishes the tunnel from that
 * builder and sends each packet it reads to DataChannel. DataChannel's socket on port 31918 is
 * connected to port 31920 and writes each datagram it receives back through VPNChannel.send.
 * Settings live in the service's builder and routeNumber fields, so a client sends SET:IP4 first,
 * then other settings and routes, then SET:STATE.
 */
package com.brivarex.android.jdxb;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JdxbVpnService extends VpnService {
    public static final String TAG = "JdxbVpnService";
    public static final String VERSION = "1.0.1.android";
    public static final String BROADCAST_VPN_STATE = "com.brivarex.android.jdxb.VPN_STATE";
    private static final String LOCAL_ADDRESS = "127.0.0.1";
    private static final String PROXY_ADDRESS = "127.0.0.1";
    private static final String LOCAL_CONTROL_ADDRESS = "127.0.0.1";
    private static final String VPN_ADDRESS = "10.222.222.1";
    private static final String VPN_ROUTE = "0.0.0.0";
    private static final int VPN_ROUTE_PREFIX = 0;
    private static final int VPN_ADDRESS_PREFIX = 32;
    /**
     * Control socket port; the data socket binds LOCAL_PORT and connects to PROXY_PORT, all on
     * loopback.
     */
    private static final int LOCAL_CONTROL_PORT = 31919;
    private static final int LOCAL_PORT = 31918;
    private static final int PROXY_PORT = 31920;
    /**
     * Selector wait limit, so worker loops recheck their stop conditions at least this often even
     * when there is no traffic.
     */
    private static final int TIMEOUT_MS = 100;

    private VPNChannel vpnChannel;
    private DataChannel dataChannel;
    private ControlChannel controlChannel;
    private ExecutorService executorService;

    /**
     * Pending tunnel settings; SET:IP4 swaps in a fresh builder, and only a tunnel established
     * later sees changes made to it.
     */
    private Builder builder;
    private PendingIntent pendingIntent;
    /**
     * Number of ADD:ROUTE commands since the last builder reset; startVPN starts a tunnel only
     * when this is above zero.
     */
    private int routeNumber=0;
    /**
     * Owns one established tunnel session and pumps its outgoing packets into the data socket;
     * each start creates a new instance.
     */
    public static class VPNChannel implements Runnable{
        private ParcelFileDescriptor vpnInterface;
        private FileChannel vpnInput;
        private FileChannel vpnOutput;

        private JdxbVpnService vpnService;

        public volatile boolean stopped=false;

        public VPNChannel(JdxbVpnService service){
            vpnService=service;
        }

        public void run() {
            Log.i(TAG, "VPN Thread Started "+this);
            // establish() uses the builder's settings as they are at this moment, so later builder
            // changes only affect the next session.
            vpnInterface=getBuilder(vpnService).setSession("jdxb").setConfigureIntent(getPendingIntent(vpnService)).establish();
            if (vpnInterface==null){
                Log.e(TAG, "VPN interface not established: no VPN permission");
                return;
            }
            vpnInput = (new FileInputStream(vpnInterface.getFileDescriptor())).getChannel();
            vpnOutput = (new FileOutputStream(vpnInterface.getFileDescriptor())).getChannel();
            Log.i(TAG, "VPN Channel started");
            // One buffer is reused: flip limits it to the bytes just read before sending, and
            // clear resets it for the next read.
            ByteBuffer packet = ByteBuffer.allocate(4096);
            try{
                while (!stopped && !Thread.interrupted()) {
                    // Drains packets while reads return data; when a read returns 0 or -1 the
                    // outer loop sleeps 1 ms and retries, rechecking the stop flag each time.
                    while (!stopped && !Thread.interrupted() && vpnInput.read(packet) > 0) {
                        packet.flip();
                        getDataChannel(vpnService).send(packet);
                        packet.clear();
                    }
                    Thread.sleep(1);
                }
            }catch(Exception e){
                Log.e(TAG,e.toString());
                Log.e(TAG, "Restart VPN Channel...");
                // startVPN flags the service's current channel as stopped and, if routes exist,
                // queues a new one. The control and data loops hold two of the three pool threads,
                // so the new channel runs only after this run returns and these descriptors are
                // closed.
                startVpnOf(vpnService);
            }finally{
                try{
                    vpnInput.close();
                    vpnOutput.close();
                    vpnInterface.close();
                    vpnInput=null;
                    vpnOutput=null;
                    vpnInterface=null;
                }catch(Exception e){
                    Log.e(TAG, e.toString());
                }
            }
            Log.i(TAG, "VPN Thread Exited "+this);
        }
        /**
         * Called from the data thread; returns the bytes written, or 0 when no session is open or
         * the write fails.
         */
        public int send(ByteBuffer packet) {
            if (vpnOutput!=null){
                try{
                    return vpnOutput.write(packet);
                }catch(Exception e){
                    Log.e(TAG,e.toString());
                }
            }
            return 0;
        }
    }
    
    /**
     * Keeps one UDP socket between the data port and the proxy port, rebuilding it from scratch
     * whenever the inner loop ends by exception.
     */
    public static class DataChannel implements Runnable{
        private Selector selector=null;
        private DatagramChannel server=null;
        public volatile boolean stopped=false;

        private JdxbVpnService vpnService;

        public DataChannel(JdxbVpnService service){
            vpnService=service;
        }

        public void run() {
            Log.i(TAG, "Data Thread Started");
            ByteBuffer packet = ByteBuffer.allocate(4096);
            while (!stopped && !Thread.interrupted()) {
                try{
                    if (selector!=null){
                        selector.close();
                    }
                    if (server!=null){
                        server.close();
                    }
                    selector = Selector.open();
                    server = DatagramChannel.open();
                    server.socket().setReuseAddress(true);
                    server.socket().bind(new InetSocketAddress(LOCAL_ADDRESS, LOCAL_PORT));
                    // Connecting fixes the peer: read() then accepts datagrams only from the proxy
                    // address, and write() needs no address.
                    server.connect(new InetSocketAddress(PROXY_ADDRESS,PROXY_PORT));
                    server.configureBlocking(false);
                    server.register(selector, SelectionKey.OP_READ);
                    while (!stopped && !Thread.interrupted()) {
                        selector.select(TIMEOUT_MS);
                        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                        while (keys.hasNext()) {
                            SelectionKey key = keys.next();
                            // The selector never clears its selected set itself; without this
                            // removal the same key would be handled again on the next pass.
                            keys.remove();
                            if (key.isReadable()) {
                                // One read takes one datagram; bytes beyond the 4096-byte buffer
                                // are discarded.
                                if (server.read(packet) > 0){
                                    packet.flip();
                                    // When there is no VPN channel, the datagram is still read and
                                    // is therefore dropped.
                                    if (getVpnChannel(vpnService)!=null) {
                                        getVpnChannel(vpnService).send(packet);
                                    }
                                    packet.clear();
                                }
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    try{
                        selector.close();
                        server.close();
                        selector=null;
                        server=null;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                Log.e(TAG,"Restart Data Channel...");
            }
            Log.i(TAG, "Data Thread Exited");
        }

        /**
         * Called from the VPN thread. It returns 0 while the socket is being rebuilt, on error, or
         * when the non-blocking write cannot send at once, and in those cases that packet is lost.
         */
        public int send(ByteBuffer packet) {
            if (server!=null){
                try{
                    return server.write(packet);
                }catch(Exception e){
                    Log.e(TAG,e.toString());
                }
            }
            return 0;
        }
    }

    /**
     * Answers each command datagram with one reply datagram sent to the sender's address; both
     * carry text ended by a zero byte.
     */
    public static class ControlChannel implements Runnable{
        private DatagramChannel channel;
        private Selector selector;
        private JdxbVpnService vpnService;

        public ControlChannel(JdxbVpnService service){
            vpnService=service;
        }

        /**
         * Returns the reply text for the command held in the first packetlen bytes. A non-numeric
         * value or a missing token throws out of this method and ends run()'s inner loop with no
         * reply.
         */
        public String handleCommand(ByteBuffer packet,int packetlen){
            String strcmd="";
            CharsetDecoder decoder=Charset.defaultCharset().newDecoder();
            try{
                CharBuffer charBuffer=decoder.decode(packet);
                strcmd=charBuffer.toString();
            }catch(Exception e){
                e.printStackTrace();
            }
            // Reads from offset 0 of the backing array in the platform default charset, relying on
            // run() clearing the buffer after each datagram.
            strcmd=(new String(packet.array(),0,packetlen));
            Log.i(TAG,"received command("+packet.array().length+"): "+strcmd);
            if (strcmd.equals("GET:VER")) {
                return "GET:VER:"+VERSION;
            } else if (strcmd.startsWith("SET:MTU:")) {
                int mtu = Integer.parseInt(strcmd.substring(8));
                if (mtu > 0) {
                    try {
                        // Example: SET:MTU:1400 sets an MTU of 1400 on the current builder and
                        // replies SET:MTU:ERR:0; a value of 0 or below replies
                        // SET:MTU:ERR:INVALID.
                        getBuilder(vpnService).setMtu(mtu);
                        return "SET:MTU:ERR:0";
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        return "SET:MTU:ERR:1000";
                    }
                } else {
                    return "SET:MTU:ERR:INVALID";
                }
            } else if (strcmd.startsWith("SET:IP4:")) {
                Scanner scanner = new Scanner(strcmd.substring(8));
                String addr = scanner.next();
                int prefix = scanner.nextInt();
                if (addr.length() > 0) {
                    // Setting the IPv4 address starts a new builder configuration
                    if (getBuilder(vpnService) != null) resetBuilderOf(vpnService);
                    try {
                        getBuilder(vpnService).addAddress(addr, prefix);
                        return "SET:IP4:ERR:0";
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        return "SET:IP4:ERR:1000";
                    }
                } else {
                    return "SET:IP4:ERR:INVALID";
                }
            } else if (strcmd.startsWith("SET:IP6:")) {
                Scanner scanner = new Scanner(strcmd.substring(8));
                String addr = scanner.next();
                int prefix = scanner.nextInt();
                if (addr.length() > 0) {
                    try {
                        // There is no reset here, so the IPv6 address joins the builder created by
                        // the latest SET:IP4.
                        getBuilder(vpnService).addAddress(addr, prefix);
                        return "SET:IP6:ERR:0";
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        return "SET:IP6:ERR:1000";
                    }
                } else {
                    return "SET:IP6:ERR:INVALID";
                }
            } else if (strcmd.startsWith("ADD:ROUTE:")) {
                Scanner scanner = new Scanner(strcmd.substring(10));
                String addr = scanner.next();
                int prefix = scanner.nextInt();
                Log.i(TAG,addr+"/"+prefix);
                if (addr.length() > 0) {
                    try {
                        setRouteNumber(vpnService, getRouteNumber(vpnService) + 1);
                        getBuilder(vpnService).addRoute(addr, prefix);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        return "ADD:ROUTE:ERR:1000";
                    }
                } else {
                    return "ADD:ROUTE:ERR:INVALID";
                }
            } else if (strcmd.startsWith("DEL:ROUTE:")) {
                Scanner scanner = new Scanner(strcmd.substring(10));
                String addr = scanner.next();
                scanner.nextInt();
                if (addr.length() <= 0) {
                    return "ADD:ROUTE:ERR:INVALID";
                }
            } else if (strcmd.startsWith("SET:STATE:")){
                // A state of 0 stops the current VPN channel; any other number calls startVPN,
                // which replaces the channel if at least one route was added.
                int state=Integer.parseInt(strcmd.substring(10));
                if (state==0&&getVpnChannel(vpnService)!=null) getVpnChannel(vpnService).stopped=true;
                if (state==0||startVpnOf(vpnService)){
                    return "SET:STATE:ERR:0";
                }else return "SET:STATE:ERR:FAIL";
            } else{
                return strcmd.concat(":UNKNOWN");
            }
            return "ADD:ROUTE:ERR:0";
        }

        /**
         * Only an interrupt ends this loop, and that happens when onDestroy calls shutdownNow.
         */
        public void run() {
            Log.i(TAG, "Control Thread Started");
            ByteBuffer packet = ByteBuffer.allocate(4096);
            while (!Thread.currentThread().isInterrupted()) {
                try{
                    selector = Selector.open();
                    channel = DatagramChannel.open();
                    channel.socket().setReuseAddress(true);
                    channel.socket().bind(new InetSocketAddress(LOCAL_CONTROL_ADDRESS, LOCAL_CONTROL_PORT));
                    channel.configureBlocking(false);
                    channel.register(selector, SelectionKey.OP_READ);

                    while (!Thread.currentThread().isInterrupted()) {
                        selector.select(TIMEOUT_MS);
                        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                        while (keys.hasNext()) {
                            SelectionKey key = keys.next();
                            keys.remove();
                            if (key.isReadable()) {
                                SocketAddress addr=channel.receive(packet);
                                Log.i(TAG, "receive from: "+addr.toString());
                                packet.flip();
                                // The last received byte is the terminating zero
                                String strcmd=handleCommand(packet,packet.limit()-1);
                                byte[] sendcmd=strcmd.getBytes();
                                Log.i(TAG, "response: "+strcmd+", bytes: "+sendcmd.length);
                                // The reply uses the same framing: GET:VER:1.0.1.android is 21
                                // bytes and is sent as 22 with the trailing zero.
                                ByteBuffer buf=ByteBuffer.allocate(sendcmd.length+1);
                                buf.put(sendcmd);
                                buf.put((byte) 0x0);
                                buf.flip();
                                int sendlen=channel.send(buf, addr);
                                packet.clear();
                                Log.i(TAG, "send response("+sendlen+"): "+strcmd);
                            }
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    try{
                        selector.close();
                        channel.close();
                        selector=null;
                        channel=null;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                Log.e(TAG,"Restart Control Channel...");
            }
            Log.i(TAG, "Control Thread Exited");
        }
    }

    public static VpnService.Builder  getBuilder(JdxbVpnService service){
        return service.builder;
    }
    public static VPNChannel getVpnChannel(JdxbVpnService service){
        return service.vpnChannel;
    }
    public static DataChannel getDataChannel(JdxbVpnService service){
        return service.dataChannel;
    }
    public static PendingIntent getPendingIntent(JdxbVpnService service){
        return service.pendingIntent;
    }
    public static int getRouteNumber(JdxbVpnService service){
        return service.routeNumber;
    }
    public static void setRouteNumber(JdxbVpnService service,int num){
        service.routeNumber=num;
    }
    public static void resetBuilderOf(JdxbVpnService service){
        service.resetBuilder();
    }
    public static boolean startVpnOf(JdxbVpnService service){
        return service.startVPN();
    }
    /**
     * Drops every setting on the old builder (addresses, MTU and routes) and zeroes the route
     * count; always returns true.
     */
    private boolean resetBuilder() {
        Log.i(TAG, "reset builder");
        builder = null;
        builder = new VpnService.Builder();
        routeNumber=0;
        return true;
    }

    /**
     * Runs on whichever thread calls it. The old channel is only flagged, and its thread exits at
     * its next stop check.
     */
    private boolean startVPN(){
        Log.i(TAG,"builder: "+builder.toString());
        if (vpnChannel!=null){
            Log.i(TAG,"Stopping VPN channel:"+vpnChannel.toString());
            vpnChannel.stopped=true;
            vpnChannel=null;
        }
        if(routeNumber>0) {
            vpnChannel = new VPNChannel(this);
            executorService.submit(vpnChannel);
            Log.i(TAG, "Starting VPN channel:" + vpnChannel.toString());
        }
        return true;
    }

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate");
        super.onCreate();
        builder = new VpnService.Builder();
        routeNumber=0;
        // The control and data loops hold two threads for the service's whole life, leaving one
        // for VPN channels, so a replacement channel waits until the previous one's run returns.
        executorService = Executors.newFixedThreadPool(3);
        controlChannel = new ControlChannel(this);
        dataChannel = new DataChannel(this);
        executorService.submit(controlChannel);
        executorService.submit(dataChannel);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"onDestroy");
        // With no routes, startVPN only stops the VPN channel.
        routeNumber=0;
        startVPN();
        dataChannel.stopped=true;
        executorService.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int id, int startId) {
        Log.i(TAG,"onStartCommand");
        // The system recreates a sticky service after its process is killed. onCreate then starts
        // with a fresh builder and no routes, so a client must resend its configuration.
        return START_STICKY;
    }
}

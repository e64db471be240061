/*
 * Exercises JdxbVpnService's UDP control and data channels on loopback, and checks that
 * ToolJobService reschedules itself. The VPN test sends text commands to port 31919. It then moves
 * bytes both ways between the interface's far end, a SocketChannel published by ShadowVpnBuilder,
 * and a socket bound to port 31920 that plays the engine. Order matters: the interface appears
 * only after SET:STATE:1. The service is destroyed last, after which the test waits until the
 * control port can be bound again.
 */
package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.brivarex.android.jdxb.service.ToolJobService;

import engine.ShadowVpnBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {

    /** Sends one zero-terminated command to the control channel, as the native engine does. */
    private static String command(DatagramSocket socket, String text) throws Exception {
        // The command goes to port 31919 from the given socket; every answer must end in a NUL,
        // which is cut off so assertions compare the bare text.
        String answer = DartSide.udpCommand(socket, 31919, text);
        assertTrue(answer, answer.endsWith("\0"));
        return answer.substring(0, answer.length() - 1);
    }

    @Test
    public void vpnServiceAnswersItsControlProtocolAndCarriesPackets() throws Exception {
        // Cleared first so that the wait below sees this run's interface and not a value left by
        // an earlier test.
        ShadowVpnBuilder.farEnd = null;
        ServiceController<JdxbVpnService> controller = Robolectric.buildService(JdxbVpnService.class).create();
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket engine = new DatagramSocket(31920, InetAddress.getByName("127.0.0.1"))) {
            engine.setSoTimeout(3000);
            // Each answer repeats the command's verb and key, then ERR with a code: 0 when
            // accepted, INVALID for an MTU of 0, and 1000 for a route whose address is not an IP.
            assertEquals("GET:VER:1.0.1.android", command(socket, "GET:VER"));
            assertEquals("SET:MTU:ERR:0", command(socket, "SET:MTU:1400"));
            assertEquals("SET:MTU:ERR:INVALID", command(socket, "SET:MTU:0"));
            assertEquals("SET:IP4:ERR:0", command(socket, "SET:IP4:10.222.222.1 32"));
            assertEquals("ADD:ROUTE:ERR:0", command(socket, "ADD:ROUTE:10.10.0.0 24"));
            assertEquals("ADD:ROUTE:ERR:1000", command(socket, "ADD:ROUTE:nas 24"));
            assertEquals("SET:STATE:ERR:0", command(socket, "SET:STATE:1"));
            // A command the service does not know is answered with its name followed by UNKNOWN.
            assertEquals("PING:UNKNOWN", command(socket, "PING"));
            // The far end appears some time after SET:STATE:1, so it is polled up to 100 times at
            // 20 ms, about two seconds.
            for (int i = 0; i < 100 && ShadowVpnBuilder.farEnd == null; i++) {
                Thread.sleep(20);
            }
            SocketChannel network = ShadowVpnBuilder.farEnd;

            // A packet an app sends goes out on the data channel; one the engine sends comes in.
            byte[] out = "packet from an app".getBytes(StandardCharsets.UTF_8);
            network.write(ByteBuffer.wrap(out));
            DatagramPacket sent = new DatagramPacket(new byte[4096], 4096);
            engine.receive(sent);
            // Outgoing packets leave from port 31918, which is also where the engine must send
            // incoming ones.
            assertEquals(31918, sent.getPort());
            assertEquals(new String(out, StandardCharsets.UTF_8), new String(sent.getData(), 0, sent.getLength(), StandardCharsets.UTF_8));

            byte[] in = "packet for an app".getBytes(StandardCharsets.UTF_8);
            engine.send(new DatagramPacket(in, in.length, InetAddress.getByName("127.0.0.1"), 31918));
            byte[] received = new byte[4096];
            // Without this timeout a lost packet would block the read forever.
            network.socket().setSoTimeout(3000);
            int length = network.socket().getInputStream().read(received);
            assertEquals(new String(in, StandardCharsets.UTF_8), new String(received, 0, length, StandardCharsets.UTF_8));

            // State 0 stops the VPN channel, which closes the interface.
            assertEquals("SET:STATE:ERR:0", command(socket, "SET:STATE:0"));
            // A read of -1 is end of stream: stopping closed the interface's far end.
            assertEquals(-1, network.socket().getInputStream().read(received));
        } finally {
            controller.destroy();
        }
        // Once destroyed, the service lets its control port go.
        for (int i = 0; ; i++) {
            try (DatagramSocket port = new DatagramSocket(31919, InetAddress.getByName("127.0.0.1"))) {
                break;
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void jobServiceReschedulesItself() {
        ToolJobService service = Robolectric.buildService(ToolJobService.class).create().get();
        // onStartJob returns false, so the job reports no work still running; rescheduling is then
        // checked through JobScheduler.
        assertFalse(service.onStartJob(null));
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job 27 must be pending again, persisted, and delayed by at least 1000 ms.
        JobInfo job = scheduler.getPendingJob(27);
        assertTrue(job.isPersisted());
        assertEquals(1000, job.getMinLatencyMillis());
    }
}

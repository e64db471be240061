package com.brivarex.android.jdxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.brivarex.android.jdxb.service.ToolJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HostServicesTest {

    /** Sends one zero-terminated command to the control channel, as the native engine does. */
    private static String command(DatagramSocket socket, String text) throws Exception {
        byte[] bytes = (text + "\0").getBytes(StandardCharsets.UTF_8);
        DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
        for (int attempt = 0; ; attempt++) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 31919));
            try {
                socket.receive(answer);
                break;
            } catch (SocketTimeoutException e) {
                if (attempt == 20) throw e;
            }
        }
        assertEquals(0, answer.getData()[answer.getLength() - 1]);
        return new String(answer.getData(), 0, answer.getLength() - 1, StandardCharsets.UTF_8);
    }

    @Test
    public void vpnServiceAnswersItsControlProtocol() throws Exception {
        ServiceController<JdxbVpnService> controller = Robolectric.buildService(JdxbVpnService.class).create();
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(250);
            assertEquals("GET:VER:1.0.1.android", command(socket, "GET:VER"));
            assertEquals("SET:MTU:ERR:0", command(socket, "SET:MTU:1400"));
            assertEquals("SET:MTU:ERR:INVALID", command(socket, "SET:MTU:0"));
            assertEquals("SET:IP4:ERR:0", command(socket, "SET:IP4:10.222.222.1 32"));
            assertEquals("ADD:ROUTE:ERR:0", command(socket, "ADD:ROUTE:10.10.0.0 24"));
            assertEquals("ADD:ROUTE:ERR:1000", command(socket, "ADD:ROUTE:nas 24"));
            assertEquals("SET:STATE:ERR:0", command(socket, "SET:STATE:1"));
            assertEquals("PING:UNKNOWN", command(socket, "PING"));
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void jobServiceReschedulesItself() {
        ToolJobService service = Robolectric.buildService(ToolJobService.class).create().get();
        assertFalse(service.onStartJob(null));
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(27);
        assertTrue(job.isPersisted());
        assertEquals(1000, job.getMinLatencyMillis());
    }
}

package net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

import ping.PingResult;

public class NetToolsTest {

    @Test
    public void wakeOnLanSendsTheMagicPacket() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            receiver.setSoTimeout(5000);
            WakeOnLanSender.send("127.0.0.1", "01:23:45:67:89:ab", receiver.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            receiver.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            assertEquals(102, data.length);
            for (int i = 0; i < 6; i++) {
                assertEquals((byte) 0xff, data[i]);
            }
            byte[] mac = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab};
            for (int i = 6; i < 102; i += 6) {
                assertArrayEquals(mac, Arrays.copyOfRange(data, i, i + 6));
            }
        }
    }

    @Test
    public void pingerReachesLoopback() throws Exception {
        PingResult[] done = new PingResult[1];
        PingResult result = Pinger.create(InetAddress.getByName("127.0.0.1")).setTimeout(1000).setInterval(10).setCount(2)
                .run(new Pinger.Listener() {
                    @Override
                    public void onPacket(ping.PingEntry entry, PingResult r) { }

                    @Override
                    public void onError(Exception e) { }

                    @Override
                    public void onComplete(PingResult r) {
                        done[0] = r;
                    }
                });
        assertTrue(result.isSuccess());
        assertEquals(2, result.getSent());
        assertEquals(result, done[0]);
    }
}

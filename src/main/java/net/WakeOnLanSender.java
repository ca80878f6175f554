package net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends a Wake-on-LAN magic packet: 6 bytes of 0xFF followed by the MAC address 16 times, as one
 * UDP datagram to port 9 of the given host (the broadcast address when the host is empty).
 */
public class WakeOnLanSender {
    public static final int PORT = 9;

    public static void send(String host, String mac) throws Exception {
        send(host, mac, PORT);
    }

    /**
     * Runs the network part on its own thread and waits for it, so it may be called from the main
     * thread; its failure is thrown here.
     */
    public static void send(String host, String mac, int port) throws Exception {
        byte[] packet = buildPacket(mac);
        String target = (host == null || host.trim().isEmpty()) ? "255.255.255.255" : host.trim();
        Exception[] failure = new Exception[1];
        Thread t = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                InetAddress address = InetAddress.getByName(target);
                socket.send(new DatagramPacket(packet, packet.length, address, port));
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        t.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * "01:23:45:67:89:ab" or "01-23-45-67-89-AB" gives the 102-byte magic packet.
     */
    public static byte[] buildPacket(String mac) {
        String[] hex = mac.trim().split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        byte[] packet = new byte[6 + 16 * macBytes.length];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        for (int i = 6; i < packet.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, packet, i, macBytes.length);
        }
        return packet;
    }
}

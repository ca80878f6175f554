package net;

import java.net.InetAddress;

import ping.PingEntry;
import ping.PingResult;

/**
 * Pings one address count times with InetAddress.isReachable (ICMP echo where allowed, else a TCP
 * probe to port 7), waiting interval ms between probes. run blocks until all probes are done.
 */
public class Pinger {

    public interface Listener {
        void onPacket(PingEntry entry, PingResult result);
        void onError(Exception e);
        void onComplete(PingResult result);
    }

    private final InetAddress address;
    private int timeout = 1000;
    private int interval = 1000;
    private int count = 1;

    private Pinger(InetAddress address) {
        this.address = address;
    }

    public static Pinger create(InetAddress address) {
        return new Pinger(address);
    }

    public Pinger setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
        return this;
    }

    public Pinger setInterval(int intervalMs) {
        this.interval = intervalMs;
        return this;
    }

    public Pinger setCount(int count) {
        this.count = count;
        return this;
    }

    public PingResult run(Listener listener) {
        PingResult result = new PingResult(address);
        try {
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    Thread.sleep(interval);
                }
                long start = System.nanoTime();
                boolean reachable = address.isReachable(timeout);
                float time = (System.nanoTime() - start) / 1000000f;
                PingEntry entry = new PingEntry(address, i, reachable, time);
                result.add(entry);
                if (listener != null) {
                    listener.onPacket(entry, result);
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
            return result;
        }
        if (listener != null) {
            listener.onComplete(result);
        }
        return result;
    }
}

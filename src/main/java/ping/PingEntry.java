package ping;

import java.net.InetAddress;

/**
 * One probe sent by net.Pinger: its sequence number, whether it was answered and the time it took
 * in milliseconds.
 */
public class PingEntry {
    private final InetAddress address;
    private final int sequence;
    private final boolean reachable;
    private final float time;

    public PingEntry(InetAddress address, int sequence, boolean reachable, float time) {
        this.address = address;
        this.sequence = sequence;
        this.reachable = reachable;
        this.time = time;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isReachable() {
        return reachable;
    }

    public float getTime() {
        return time;
    }
}

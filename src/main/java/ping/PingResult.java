package ping;

import java.net.InetAddress;

/**
 * The running totals of a ping: probes sent and answered, and the mean time of the answered ones
 * in milliseconds. It counts as a success when at least one probe was answered.
 */
public class PingResult {
    private final InetAddress address;
    private int sent;
    private int received;
    private float totalTime;

    public PingResult(InetAddress address) {
        this.address = address;
    }

    public void add(PingEntry entry) {
        sent++;
        if (entry.isReachable()) {
            received++;
            totalTime += entry.getTime();
        }
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getSent() {
        return sent;
    }

    public int getReceived() {
        return received;
    }

    public boolean isSuccess() {
        return received > 0;
    }

    public float getTime() {
        return received > 0 ? totalTime / received : 0f;
    }
}

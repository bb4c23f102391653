/*
 * Measures bytes received and sent since this service was created on network interfaces that are
 * up, not loopback and not virtual, taking counters from the bundled hardware library and
 * interface state from java.net. The first time each interface is read its counters are stored as
 * its baseline, and readCurrentTraffic sums each interface's growth since then. The constructor
 * reads once to set an overall baseline that readTrafficSinceStart subtracts from later readings.
 * Failures and negative totals become an unavailable snapshot of nulls.
 */
package dev.selrinex.service;

import dev.selrinex.libs.oshi.SystemInfo;
import dev.selrinex.libs.oshi.hardware.NetworkIF;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NetworkTrafficService {
    private final SystemInfo systemInfo;
    // Each interface counts from its own counters when first seen, so one that goes down or comes
    // up later does not shift the totals.
    private final Map<String, TrafficSnapshot> interfaceBaselines = new HashMap<>();
    /**
     * Because that first read fills the per-interface baselines, this baseline is zero in and zero
     * out, or unavailable when no usable interface existed then, in which case every later call
     * returns unavailable.
     */
    private final TrafficSnapshot baseline;

    public NetworkTrafficService() {
        this.systemInfo = new SystemInfo();
        this.baseline = readCurrentTraffic();
    }

    public TrafficSnapshot readTrafficSinceStart() {
        TrafficSnapshot current = readCurrentTraffic();
        if (!current.available() || !baseline.available()) {
            return TrafficSnapshot.unavailable();
        }

        long incomingBytes = current.incomingBytes() - baseline.incomingBytes();
        long outgoingBytes = current.outgoingBytes() - baseline.outgoingBytes();
        // A negative total, as when an interface's counter falls below its recorded start, is
        // reported as unavailable rather than as a negative count.
        if (incomingBytes < 0 || outgoingBytes < 0) {
            return TrafficSnapshot.unavailable();
        }

        return new TrafficSnapshot(incomingBytes, outgoingBytes);
    }

    private TrafficSnapshot readCurrentTraffic() {
        try {
            List<NetworkIF> networkInterfaces = systemInfo.getHardware().getNetworkIFs();
            long incomingBytes = 0;
            long outgoingBytes = 0;
            boolean foundUsableInterface = false;

            for (NetworkIF networkInterface : networkInterfaces) {
                if (!isUsable(networkInterface)) {
                    continue;
                }
                // Counters are refreshed before reading, and a name seen for the first time adds
                // zero on that call. With a stored 1,000 bytes received and 4,500 now, the
                // interface adds 3,500.
                networkInterface.updateAttributes();
                TrafficSnapshot interfaceBaseline = interfaceBaselines.computeIfAbsent(networkInterface.getName(),
                        name -> new TrafficSnapshot(networkInterface.getBytesRecv(), networkInterface.getBytesSent()));
                incomingBytes += networkInterface.getBytesRecv() - interfaceBaseline.incomingBytes();
                outgoingBytes += networkInterface.getBytesSent() - interfaceBaseline.outgoingBytes();
                foundUsableInterface = true;
            }

            return foundUsableInterface ? new TrafficSnapshot(incomingBytes, outgoingBytes) : TrafficSnapshot.unavailable();
        } catch (RuntimeException exception) {
            return TrafficSnapshot.unavailable();
        }
    }

    private boolean isUsable(NetworkIF networkInterface) {
        try {
            // Interfaces that java.net cannot find by the same name, or whose state lookup errors,
            // are skipped.
            NetworkInterface javaInterface = NetworkInterface.getByName(networkInterface.getName());
            return javaInterface != null
                    && javaInterface.isUp()
                    && !javaInterface.isLoopback()
                    && !javaInterface.isVirtual();
        } catch (SocketException exception) {
            return false;
        }
    }

    /**
     * Null fields mark an unavailable reading, and available requires both counts to be present.
     */
    public record TrafficSnapshot(Long incomingBytes, Long outgoingBytes) {
        public static TrafficSnapshot unavailable() {
            return new TrafficSnapshot(null, null);
        }

        public boolean available() {
            return incomingBytes != null && outgoingBytes != null;
        }
    }
}

/*
 * Lists up to three IPv4 LAN addresses of this machine. The slow interface scan runs on a
 * background daemon thread and stores its result in a shared volatile list. Callers get the last
 * finished scan at once, which is an empty list until the first scan completes.
 */
package org.example.hud;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class LanAddresses {
    private static final long REFRESH_MS = 20000L;
    private static volatile List<String> addresses = List.of();
    /**
     * Far enough below any clock reading that the first call counts as stale, yet only halfway to
     * the minimum so the subtraction cannot overflow.
     */
    private static volatile long lastRefresh = Long.MIN_VALUE / 2;
    private static volatile boolean refreshing;

    private LanAddresses() {
    }

    // Returns the cached list at once and refreshes it in the background when stale.
    static List<String> getAddresses() {
        long now = System.currentTimeMillis();
        if (!refreshing && now - lastRefresh > REFRESH_MS) {
            // Set before the thread starts so that later calls do not launch a second scan; the
            // finally clears it even if the scan throws.
            refreshing = true;
            lastRefresh = now;
            Thread thread = new Thread(() -> {
                try {
                    addresses = scanAddresses();
                } finally {
                    refreshing = false;
                }
            }, "lan-addresses");
            thread.setDaemon(true);
            thread.start();
        }
        return addresses;
    }

    static void refreshAddresses() {
        getAddresses();
    }

    static List<String> scanAddresses() {
        List<String> found = new ArrayList<>();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down, loopback and virtual interfaces are skipped, as are adapters whose display
                // names match common hypervisor or WSL names.
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) {
                    continue;
                }
                String name = String.valueOf(iface.getDisplayName()).toLowerCase();
                if (name.contains("virtualbox") || name.contains("vmware") || name.contains("hyper-v")
                        || name.contains("vethernet") || name.contains("wsl")) {
                    continue;
                }
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    // Link-local 169.254.x.x addresses are dropped.
                    if (address instanceof Inet4Address && !address.getHostAddress().startsWith("169.254.")) {
                        found.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The sort is stable: 192.168.x first, then 10.x, then anything else, each group in scan
        // order. A scan that threw keeps whatever was found before the error.
        found.sort(Comparator.comparingInt(ip -> ip.startsWith("192.168.") ? 0 : ip.startsWith("10.") ? 1 : 2));
        // At most three are kept, in an unmodifiable list.
        return List.copyOf(found.size() > 3 ? found.subList(0, 3) : found);
    }
}

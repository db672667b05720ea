/*
 * Finds addresses by walking every java.net.NetworkInterface on a single background scheduled
 * thread. The first scan runs at once and each later one starts 15 seconds after the previous one
 * ends, with each result passed to setAddresses. refresh forces an extra scan, either queued on
 * that thread or run directly on the caller's thread while monitoring is stopped. startMonitoring
 * and stopMonitoring share the started flag and the executor under the object lock.
 */
package com.galsario.utils.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingAddressMonitor extends NetworkAddressMonitor {

    private final static Logger LOG = LoggerFactory.getLogger("ST-Utils");

    private boolean started;
    private static final int POLL_INTERVAL_SECONDS = 15;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the executor thread, or on the caller's thread when refresh is called while
            // stopped.
            setAddresses(scanAddresses());
        }
    };

    private ScheduledExecutorService executor;

    public PollingAddressMonitor() {
        LOG.trace("");
    }

    private List<NetworkAddress> scanAddresses() {
        List<NetworkAddress> list = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> iflist = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null, and in that case the loop exits at once and an
            // empty list is published.
            while (iflist != null) {
                if (!iflist.hasMoreElements()) {
                    break;
                }
                NetworkInterface iface = iflist.nextElement();
                Enumeration<InetAddress> aolist = iface.getInetAddresses();
                while (aolist.hasMoreElements()) {
                    InetAddress inet = aolist.nextElement();
                    if (!inet.isLinkLocalAddress() && !inet.isLoopbackAddress() && !inet.isAnyLocalAddress()) {
                        String name = "UNKNOWN";

                        //If the interface name is wlan, assume it's Wifi
                        if ("wlan0".equals(iface.getDisplayName()))
                            name = "WIFI";

                        // getHardwareAddress returns null for interfaces without a hardware
                        // address, so the MAC in an entry may be null.
                        list.add(new NetworkAddress(inet, iface.getHardwareAddress(), name, ""));
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException ends the scan, and the addresses collected up to that point are
            // still returned.
            LOG.warn("Failed to get Interface or Address - {}", e.getMessage());
        }
        return list;
    }

    @Override
    public synchronized void startMonitoring() {
        LOG.trace("");

        if (started) {
            LOG.warn("Already started");
            return;
        }

        executor = Executors.newSingleThreadScheduledExecutor();

        // With fixed delay, scans cannot overlap: the next run is counted from the end of the
        // previous one.
        executor.scheduleWithFixedDelay(pollTask, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);

        started = true;
    }

    @Override
    public synchronized void stopMonitoring() {
        LOG.trace("");

        if (!started) {
            LOG.warn("Already stopped");
            return;
        }

        // A shut-down executor cannot be reused, so the next startMonitoring creates a new one.
        executor.shutdown();
        started = false;
    }

    public synchronized void refresh() {
        LOG.trace("");

        // Scheduling on a shut-down executor throws RejectedExecutionException, so after stop (or
        // before the first start) the scan runs synchronously instead.
        if (executor == null || !started)
            pollTask.run();
        else
            executor.schedule(pollTask, 0, TimeUnit.SECONDS);
    }
}

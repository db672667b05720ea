/*
 * Picks the candidate zone with the lowest measured ping latency, publishes its name through this
 * observable's setValue and persists it in SharedPreferences. start creates a scheduler and calls
 * scheduleProbe, which runs probeAll after a random delay. probeAll makes one ProbeInfo per
 * candidate, and each ProbeInfo pings its zone retryCount times at random spacing. Once every zone
 * has used up its pings, the fastest reachable zone is chosen and, if its name differs from
 * bestZoneId, stored and published. New rounds come from probe, start or setCandidates, and are
 * skipped while the previous round is younger than probeIntervalProvider's value.
 */
package com.galsario.streamer.service;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.utils.observable.ObservableValue;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provider.Provider;

public class ZoneProber extends ObservableValue<String> {
    static final Logger                   logger              = LoggerFactory.getLogger("ST-SRS");

    /**
     * Replaced wholesale by setCandidates. probeAll reads it to build each round.
     */
    private final        List<ZoneInfo>   candidates           = new ArrayList<>();
    /**
     * One entry per candidate in the current round, cleared at the start of each round. The
     * finishing ping scans it to decide whether the round is done.
     */
    private final        List<ProbeInfo>  probeInfos           = new ArrayList<>();
    /**
     * Keyed by URL host. A matching zone is pinged at the mapped URL over WEBSOCKET instead of its
     * own URL over RELAY.
     */
    private final        Map<String, String> hostMappings      = new HashMap<>();

    private              Pinger.PingerFactory proberFactory;
    private ScheduledExecutorService          scheduler;

    /**
     * Zero means no round has finished yet, which lets the next scheduleProbe proceed without the
     * interval check.
     */
    private Long     lastProbeTime;
    private Future<?> probeTask;
    /**
     * Pings per zone in each round; 3 means three pings, with the lowest successful time kept.
     */
    private int      retryCount       = 3;

    private SharedPreferences prefs;
    private String            bestZoneId;
    static final String BEST_ZONE_PREF_KEY     = "PREFS_KEY_BEST_ZONE_ID";

    /**
     * Milliseconds-in-seconds mix: this one gives the delay before a round in seconds, the next
     * one gives the spacing between pings in seconds, and the third gives the minimum gap between
     * rounds in milliseconds.
     */
    private Provider<Integer> probeDelayProvider     = new ProbeIntervalProvider();
    private Provider<Integer> retryDelayProvider     = new ProbeRetryProvider();
    private Provider<Integer> probeIntervalProvider  = new ProbeDayProvider();

    public ZoneProber() {
        logger.trace("");
        lastProbeTime = 0L;
    }

    /**
     * Synchronized so the list of ProbeInfos is fully built while the finishing ping's scan of
     * probeInfos is held off.
     */
    private synchronized void probeAll() {
        logger.trace("");
        probeInfos.clear();
        for (ZoneInfo zi : candidates) {
            logger.debug("Probe zone <{}> - <{}>", zi.getName(), zi.getUrl());
            final ProbeInfo probeInfo = new ProbeInfo(zi, retryCount);
            probeInfos.add(probeInfo);
            schedulePing(probeInfo);
        }
    }

    private void schedulePing(final ProbeInfo probeInfo) {
        logger.trace("info:{}", probeInfo);
        // A ProbeInfo with no retries left schedules nothing, so a retryCount of zero or below
        // means the zone is never pinged and the round never finishes.
        if (probeInfo.retries > 0) {
            int delaySec = retryDelayProvider.get();
            logger.debug("Schedule ping <{}> {}s later", probeInfo.info.getUrl(), delaySec);
            try {
                // After stop() no running scheduler takes new tasks. The exception is logged and the
                // ping is dropped.
                probeInfo.future = scheduler.schedule(() -> runPing(probeInfo), delaySec, TimeUnit.SECONDS);
            } catch (Exception ex) {
                logger.warn("Failed to schedule probe - {}", ex.getMessage());
            }
        }
    }

    /**
     * Does nothing until start, a prober factory and at least one candidate are all present.
     */
    private synchronized void scheduleProbe() {
        logger.trace("");
        if (scheduler == null) {
            logger.debug("Not started");
            return;
        }
        if (proberFactory == null) {
            logger.debug("No prober factory");
            return;
        }
        if (candidates.isEmpty()) {
            logger.debug("No candidates");
            return;
        }
        // nowMillis uses System.nanoTime, so this measures time since the last finished round on a
        // monotonic clock and ignores wall-clock changes.
        long timeFromLastProbe = lastProbeTime != 0 ? nowMillis() - lastProbeTime : 0;
        long probeInterval = probeIntervalProvider.get();
        // With the default 86,400,000 ms gap, a round that finished one hour earlier (3,600,000
        // ms) blocks a new one, while a gap of zero counts as never probed and proceeds.
        if (timeFromLastProbe > 0 && timeFromLastProbe < probeInterval) {
            logger.debug("Skip probe if last probe within 24 hours");
            return;
        }
        // Cancels the pending round and every pending ping of the old round, so two rounds never
        // interleave their results in probeInfos.
        if (probeTask != null) probeTask.cancel(true);
        for (ProbeInfo probeInfo : probeInfos) {
            if (probeInfo.future != null) probeInfo.future.cancel(true);
        }
        // The default delay provider gives 30 to 270 seconds before the new round starts.
        int delaySec = probeDelayProvider.get();
        logger.debug("Schedule probe {}s later", delaySec);
        try {
            probeTask = scheduler.schedule(this::probeAll, delaySec, TimeUnit.SECONDS);
        } catch (Exception ex) {
            logger.warn("Failed to schedule probe - {}", ex.getMessage());
        }
    }

    private void runPing(final ProbeInfo probeInfo) {
        ping(probeInfo);
    }

    /**
     * Converts the monotonic nanosecond clock to milliseconds; the values are only meaningful as
     * differences.
     */
    private static long nowMillis() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Runs on a scheduler thread. It times one ping, keeps the best successful time, then either
     * schedules the next ping or, on this zone's last ping, tries to settle the round.
     */
    private void ping(final ProbeInfo probeInfo) {
        logger.trace("info:{}", probeInfo);
        boolean result;
        long start = nowMillis();
        Pinger.ConnectionType type = Pinger.ConnectionType.RELAY;
        String pingUrl = probeInfo.info.getUrl();
        try {
            // A URL that URI.create cannot parse is logged and pinged as given over RELAY.
            String host = URI.create(pingUrl).getHost();
            String pingUrlMapped = hostMappings.get(host);
            if (pingUrlMapped != null) {
                logger.trace("Ping mapping <{}> - <{}>", pingUrl, pingUrlMapped);
                type = Pinger.ConnectionType.WEBSOCKET;
                pingUrl = pingUrlMapped;
            }
        } catch (Exception ex) {
            logger.warn("Failed to mapping {} - {}", pingUrl, ex.getMessage());
        }

        // Picks the implementation by type, so a mapped host may be pinged by a different Pinger
        // than an unmapped one.
        final Pinger pinger = proberFactory.create(type);
        logger.trace("Ping <{}> verify={}", pingUrl, probeInfo.info.isVerify());
        result = pinger.ping(pingUrl, probeInfo.info.isVerify());
        long diff = nowMillis() - start;
        logger.trace("Ping result={} elapsed={}ms", result, diff);
        // Failed pings leave latency untouched, so a zone with no success keeps Long.MAX_VALUE and
        // counts as unreachable.
        if (result) {
            probeInfo.latency = Math.min(probeInfo.latency, diff);
        }
        // Each ping uses one retry, whether it succeeded or failed.
        probeInfo.retries--;
        if (probeInfo.retries > 0) {
            schedulePing(probeInfo);
        } else {
            // Set whenever any zone finishes its pings, even if other zones are still running.
            lastProbeTime = nowMillis();
            ProbeInfo best = null;
            boolean finish = true;
            synchronized (ZoneProber.this) {
                // A strictly smaller latency is needed to replace the current best, so ties go to
                // the zone earlier in the list. For example, latencies 120, 80, 80 choose the
                // second zone.
                for (ProbeInfo pi : probeInfos) {
                    if (best == null || pi.latency < best.latency) {
                        best = pi;
                    }
                    finish &= pi.retries <= 0;

                }
            }

            logger.trace("finish:{} best:{}", finish, best);
            // Acts only when every zone is done and the winner had at least one successful ping;
            // otherwise bestZoneId stays as it was.
            if (finish && best != null && best.isReachable()) {
                logger.debug("Probe choose best zone <{}> latency {}ms", best.info.getName(), best.latency);
                synchronized (ZoneProber.this) {
                    // An unchanged winner neither rewrites preferences nor republishes the value.
                    if (bestZoneId == null || !bestZoneId.equals(best.info.getName())) {
                        bestZoneId = best.info.getName();
                        if (prefs != null) {
                            prefs.edit().putString(BEST_ZONE_PREF_KEY, bestZoneId).apply();
                        }
                        setValue(bestZoneId);
                    }
                }
            }
        }
    }

    public ZoneProber probe() {
        logger.trace("");
        scheduleProbe();
        return this;
    }

    /**
     * Triggers a probe when a candidate name is new or when no new candidate carries bestZoneId.
     * For example, with current [A, B] and best A, the list [A, B] triggers nothing, while [B, C]
     * does.
     */
    public synchronized ZoneProber setCandidates(List<ZoneInfo> infos) {
        logger.trace("candidates.size:{}", infos.size());
        boolean needProbe    = false;
        boolean noSouceAlive = true;

        List<String> cachedNames = new ArrayList<>();
        for (ZoneInfo ci : candidates) {
            cachedNames.add(ci.getName());
        }
        for (ZoneInfo ni : infos) {
            if (!cachedNames.contains(ni.getName())) {
                needProbe = true;
            }
            // While bestZoneId is null, no name matches it, so any call with no stored best
            // triggers a probe.
            if (ni.getName() != null && ni.getName().equals(bestZoneId)) {
                noSouceAlive = false;
            }
        }

        candidates.clear();
        candidates.addAll(infos);

        // scheduleProbe can still skip the round if one finished within the probe interval.
        if (needProbe || noSouceAlive) {
            scheduleProbe();
        }

        return this;
    }

    public synchronized ZoneProber setProbeDelayProvider(Provider<Integer> probeDelayProvider) {
        this.probeDelayProvider = probeDelayProvider;
        return this;
    }

    public synchronized ZoneProber setProberFactory(Pinger.PingerFactory proberFactory) {
        this.proberFactory = proberFactory;
        return this;
    }

    public synchronized ZoneProber setRetryDelayProvider(Provider<Integer> retryDelayProvider) {
        this.retryDelayProvider = retryDelayProvider;
        return this;
    }

    /**
     * Replaces the whole mapping; passing null empties it.
     */
    public synchronized ZoneProber setHostMappings(@Nullable Map<String, String> mapping) {
        logger.trace("mappings.size={}", mapping != null ? mapping.size(): 0);
        hostMappings.clear();
        if (mapping != null) hostMappings.putAll(mapping);
        return this;
    }

    public synchronized ZoneProber setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public synchronized ZoneProber setPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
        return this;
    }

    public synchronized ZoneProber setProbeIntervalProvider(Provider<Integer> provider) {
        this.probeIntervalProvider = provider;
        return this;
    }

    /**
     * Loads the stored best zone before probing, so getBestZoneId returns the persisted choice
     * from the start.
     */
    public synchronized ZoneProber start() {
        logger.trace("");
        // Acts only while scheduler is null. stop() shuts it down and clears it, so a later
        // start creates a new one.
        if (scheduler == null) {
            // A core size of zero means the pool keeps no idle threads between tasks.
            scheduler = Executors.newScheduledThreadPool(0);
            if (prefs != null) {
                bestZoneId = prefs.getString(BEST_ZONE_PREF_KEY, null);
            }
            scheduleProbe();
        }
        return this;
    }

    /**
     * Leaves probeTask and pending ping futures alone; unlike clear, it neither cancels them nor
     * touches preferences.
     */
    public synchronized ZoneProber stop() {
        logger.trace("");
        if (scheduler != null) scheduler.shutdown();
        scheduler = null;
        return this;
    }

    /**
     * Removes the persisted best zone and stops all scheduling. The in-memory bestZoneId and the
     * published value are left as they are.
     */
    synchronized public void clear() {
        if (prefs != null && prefs.contains(BEST_ZONE_PREF_KEY)) {
            prefs.edit().remove(BEST_ZONE_PREF_KEY).apply();
        }
        if (scheduler != null) scheduler.shutdown();
        if (probeTask != null) probeTask.cancel(true);
        for (ProbeInfo info : probeInfos) {
            if (info.future != null) info.future.cancel(true);
        }
        scheduler = null;
    }

    public synchronized String getBestZoneId() {
        return bestZoneId;
    }

    public static class ProbeIntervalProvider implements Provider<Integer> {
        private final Random random = new SecureRandom();

        // delay in seconds, between 30 and 270
        @Override
        public Integer get() {
            // nextInt(241) gives 0 to 240, so the result spans 30 to 270 seconds inclusive.
            return random.nextInt(241) + 30;
        }
    }

    public static class ProbeRetryProvider implements Provider<Integer> {
        private final Random random = new SecureRandom();

        // delay in seconds, between 0 and 10
        @Override
        public Integer get() {
            // nextInt(11) gives 0 to 10 seconds inclusive, so back-to-back pings with no delay are
            // possible.
            return random.nextInt(11);
        }
    }

    public static class ProbeDayProvider implements Provider<Integer> {

        @Override
        public Integer get() {
            // 24 × 3600 × 1000 = 86,400,000 ms, compared against nowMillis differences in
            // scheduleProbe.
            return 24 * 3600 * 1000;
        }
    }

    /**
     * Per-zone state for one round: remaining pings, best latency so far, and the pending ping
     * future that scheduleProbe and clear cancel.
     */
    private static class ProbeInfo {
        public ZoneInfo info;
        public int      retries;
        public long     latency;
        Future<?> future;

        public ProbeInfo(ZoneInfo info, int retry) {
            this.info = info;
            this.retries = retry;
            // Long.MAX_VALUE marks no success yet, so any successful ping time replaces it through
            // Math.min.
            this.latency = Long.MAX_VALUE;
        }

        public boolean isReachable() {
            return latency != Long.MAX_VALUE;
        }

        @Override
        public @NonNull String toString() {
            return "ProbeInfo{" +
                   "zone=" + info +
                   ", retry=" + retries +
                   ", time=" + latency +
                   ", future=" + future +
                   '}';
        }
    }

    public interface ZoneProberFactory {
        ZoneProber create();
    }
}

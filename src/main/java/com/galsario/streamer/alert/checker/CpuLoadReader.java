package com.galsario.streamer.alert.checker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the device CPU load, in percent (0 to 100), from the "cpu" line of /proc/stat. Each
 * reading covers the time since the previous one; the first covers the time since boot.
 */
final class CpuLoadReader {
    private static final Logger log = LoggerFactory.getLogger("ST-Alert");

    private static final String STAT_FILE = "/proc/stat";

    private static long lastTotal;
    private static long lastIdle;

    private CpuLoadReader() {
    }

    /**
     * Returns 0 when the file cannot be read (some Android versions keep it from apps).
     */
    static synchronized float read() {
        try (BufferedReader reader = new BufferedReader(new FileReader(STAT_FILE))) {
            String line = reader.readLine();
            if (line == null || !line.startsWith("cpu ")) {
                return 0f;
            }
            // user nice system idle iowait irq softirq steal ...; idle time is idle + iowait.
            String[] fields = line.substring(4).trim().split("\\s+");
            long total = 0;
            for (String field : fields) {
                total += Long.parseLong(field);
            }
            long idle = Long.parseLong(fields[3]) + (fields.length > 4 ? Long.parseLong(fields[4]) : 0);

            long deltaTotal = total - lastTotal;
            long deltaIdle = idle - lastIdle;
            lastTotal = total;
            lastIdle = idle;
            if (deltaTotal <= 0) {
                return 0f;
            }
            return 100f * (deltaTotal - deltaIdle) / deltaTotal;
        } catch (IOException | RuntimeException e) {
            log.warn("read cpu load failed: {}", e.getMessage());
            return 0f;
        }
    }
}

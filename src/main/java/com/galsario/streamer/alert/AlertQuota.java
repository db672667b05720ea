/*
 * Enforces a daily limit on API calls and daily and monthly limits on events for alerts, keeping
 * both the limits and the counters in one SharedPreferences. applyPolicy stores the limits;
 * isApiAllowed and isEventAllowed compare the current counts with them, where -1 means no limit.
 * recordApi and recordEvent increment the counters, which save themselves as JSON after each
 * change. Counters are keyed by day and month strings from a TimeFactory, and any call that sees a
 * different key starts that period again from zero.
 */
package com.galsario.streamer.alert;

import android.content.SharedPreferences;

import androidx.annotation.VisibleForTesting;

import com.google.gson.annotations.SerializedName;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.json.FulongPolicySystemAlert;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util2.StringUtils;

/**
 *  限制
 *  api/天: apiCount
 *  event/天: eventCount
 *  event/月: eventCount
 * */

public class AlertQuota {
    /**
     * Minimum and default API interval; applyPolicy raises any smaller interval to this value.
     */
    @VisibleForTesting
    public static final int DEFAULT_INTERVAL = 900;

    private static final String KEY_API_MAX = "api_max";
    private static final String KEY_QUEUE_MAX = "queue_max";
    private static final String KEY_API_INTERVAL = "api_interval";

    private static final String KEY_CPU_D = "cpu_d";
    private static final String KEY_CPU_M = "cpu_m";
    private static final String KEY_MEMORY_D = "memory_d";
    private static final String KEY_MEMORY_M = "memory_m";
    private static final String KEY_DISK_D = "disk_d";
    private static final String KEY_DISK_M = "disk_m";
    private static final String KEY_ONLINE_D = "online_d";
    private static final String KEY_ONLINE_M = "online_m";
    private static final String KEY_OFFLINE_D = "offline_d";
    private static final String KEY_OFFLINE_M = "offline_m";
    private static final String KEY_EVENT_D = "event_d";
    private static final String KEY_EVENT_M = "event_m";

    private static final String KEY_DAY_COUNTER = "day_counter";
    private static final String KEY_MONTH_COUNTER = "month_counter";

    /**
     * Holds the limits under the KEY_* names and the serialized counters under KEY_DAY_COUNTER and
     * KEY_MONTH_COUNTER, so clearing it removes both.
     */
    private final SharedPreferences preferences;
    private final DayCounter dayCounter;
    private final MonthCounter monthCounter;
    /**
     * Replaceable through setTimeFactory. After a replacement, the next check or increment
     * compares the stored keys with the new factory's keys and resets the counters if they differ.
     */
    private TimeFactory timeFactory;

    /**
     * Per-day counts of API calls and events, stored as JSON together with their day key; a change
     * of day key resets both counts at once.
     */
    private class DayCounter implements Serializable {
        @SerializedName("day")
        private String day;
        @SerializedName("apiCount")
        private int apiCount;
        @SerializedName("eventCount")
        private int eventCount;

        public DayCounter() {
            this(null);
        }

        private void save() {
            String json = GsonHolder.getGson().toJson(this);
            preferences.edit().putString(KEY_DAY_COUNTER, json).apply();
        }

        /**
         * On a new day both counts are zeroed and saved before the comparison. With api_max 5 and
         * apiCount 5 it returns false. A missing api_max reads as -1 and allows every call, while
         * a stored 0 allows none.
         */
        public boolean checkApiLimit() {
            if (!day.equals(timeFactory.getDayKey())) {
                day = timeFactory.getDayKey();
                apiCount = 0;
                eventCount = 0;
                save();
            }

            int max = preferences.getInt(KEY_API_MAX, -1);
            if (max == -1) {
                return true;
            }
            return apiCount < max;
        }

        public boolean checkEventLimit() {
            if (!day.equals(timeFactory.getDayKey())) {
                day = timeFactory.getDayKey();
                eventCount = 0;
                apiCount = 0;
                save();
            }

            int max = preferences.getInt(KEY_EVENT_D, -1);
            if (max == -1) {
                return true;
            }
            return eventCount < max;
        }

        /**
         * On a new day apiCount is set to 1 rather than incremented, because this call is the
         * first of the day; eventCount is zeroed at the same time.
         */
        public void incrementApiCount() {
            if (day.equals(timeFactory.getDayKey())) {
                apiCount += 1;
            } else {
                day = timeFactory.getDayKey();
                apiCount = 1;
                eventCount = 0;
            }
            save();
        }

        public void incrementEventCount() {
            if (day.equals(timeFactory.getDayKey())) {
                eventCount += 1;
            } else {
                day = timeFactory.getDayKey();
                eventCount = 1;
                apiCount = 0;
            }
            save();
        }

        /**
         * Keeps the old counts only when the saved day key equals today's key; a counter from an
         * earlier day, or a null one, starts at zero.
         */
        public DayCounter(DayCounter old) {
            day = timeFactory.getDayKey();
            apiCount = 0;
            eventCount = 0;
            if (old != null && day.equals(old.day)) {
                apiCount = old.apiCount;
                eventCount = old.eventCount;
            }
        }
    }

    /**
     * Same scheme as DayCounter, counting events per month under the yyyyMM month key.
     */
    private class MonthCounter implements Serializable {
        @SerializedName("month")
        private String month;
        @SerializedName("eventCount")
        private int eventCount;

        public MonthCounter() {
            this(null);
        }

        private void save() {
            String json = GsonHolder.getGson().toJson(this);
            preferences.edit().putString(KEY_MONTH_COUNTER, json).apply();
        }

        public boolean checkEventLimit() {

            if (!month.equals(timeFactory.getMonthKey())) {
                month = timeFactory.getMonthKey();
                eventCount = 0;
                save();
            }

            // A missing event_m reads as -1, meaning no monthly limit.
            int maxEventPerMonth = preferences.getInt(KEY_EVENT_M, -1);
            if (maxEventPerMonth == -1) {
                return true;
            }
            return eventCount < maxEventPerMonth;
        }

        public void incrementEventCount() {
            if (month.equals(timeFactory.getMonthKey())) {
                eventCount += 1;
            } else {
                month = timeFactory.getMonthKey();
                eventCount = 1;
            }
            save();
        }

        public MonthCounter(MonthCounter old) {
            month = timeFactory.getMonthKey();
            eventCount = 0;
            if (old != null && month.equals(old.month)) {
                eventCount = old.eventCount;
            }
        }
    }

    /**
     * Checks and increments are synchronized on this instance, so a check and its period reset
     * cannot interleave with another thread's increment.
     */
    public synchronized boolean isApiAllowed() {
        return dayCounter.checkApiLimit();
    }

    public synchronized boolean isEventAllowed() {
        // The monthly check runs first, and && stops there when it fails, so in that case the day
        // counter is neither checked nor rolled over.
        return monthCounter.checkEventLimit() && dayCounter.checkEventLimit();
    }

    /**
     * Clears the limits and the saved counters, but the in-memory counters keep their counts and
     * write them back on their next save.
     */
    public void reset() {
        preferences.edit().clear().apply();
    }

    public int getApiInterval() {
        return preferences.getInt(KEY_API_INTERVAL, DEFAULT_INTERVAL);
    }

    public int getQueueMax() {
        return preferences.getInt(KEY_QUEUE_MAX, 0);
    }

    /**
     * A null policy clears every stored limit and counter, which returns all limits to their -1
     * default. The daily and monthly event limits stay -1 when the capacity block or either field
     * is missing, while apiMax and queueMax are stored as given. Example: an interval of 300 is
     * stored as 900.
     */
    public void applyPolicy(FulongPolicySystemAlert setting) {
        if (setting == null) {
            preferences.edit().clear().apply();
            return;
        }

        int apiMax = setting.getApiMax();
        int queueMax = setting.getQueueMax();
        int interval = setting.getApiInterval();
        if (interval < DEFAULT_INTERVAL) {
            interval = DEFAULT_INTERVAL;
        }

        int eventDaily = -1;
        int eventMonthly = -1;
        if (setting.getCapacity() != null) {
            if (setting.getCapacity().getEventD() != null) {
                eventDaily = setting.getCapacity().getEventD();
            }
            if (setting.getCapacity().getEventM() != null) {
                eventMonthly = setting.getCapacity().getEventM();
            }
        }
        preferences.edit().putInt(KEY_API_MAX, apiMax)
                .putInt(KEY_QUEUE_MAX, queueMax)
                .putInt(KEY_API_INTERVAL, interval)
                .putInt(KEY_EVENT_D, eventDaily)
                .putInt(KEY_EVENT_M, eventMonthly)
                .apply();
    }


    public synchronized void recordApi() {
        dayCounter.incrementApiCount();
    }

    /**
     * Each event counts against both the day and the month.
     */
    public synchronized void recordEvent() {
        dayCounter.incrementEventCount();
        monthCounter.incrementEventCount();
    }

    public interface TimeFactory {
        String getMonthKey();

        String getDayKey();
    }

    public void setTimeFactory(TimeFactory timeFactory) {
        this.timeFactory = timeFactory;
    }

    private static class DefaultTimeFactory implements TimeFactory {
        @Override
        public String getMonthKey() {
            // A new formatter is created on each call. Keys follow the device's default locale and
            // time zone, and are compared by plain string equality.
            return new SimpleDateFormat("yyyyMM", Locale.getDefault()).format(new Date());
        }

        @Override
        public String getDayKey() {
            return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        }
    }

    /**
     * The default time factory is assigned before the counters are built, because their
     * constructors read the current day and month keys from it. Restored counters keep their
     * counts only if they belong to the current period.
     */
    public AlertQuota(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
        String dayJsonData = sharedPreferences.getString(KEY_DAY_COUNTER, null);
        timeFactory = new DefaultTimeFactory();
        if (StringUtils.isEmpty(dayJsonData)) {
            dayCounter = new DayCounter();
        } else {
            dayCounter = new DayCounter(GsonHolder.getGson().fromJson(dayJsonData, DayCounter.class));
        }

        String monthJsonData = sharedPreferences.getString(KEY_MONTH_COUNTER, null);
        if (StringUtils.isEmpty(monthJsonData)) {
            monthCounter = new MonthCounter();
        } else {
            monthCounter = new MonthCounter(GsonHolder.getGson().fromJson(monthJsonData, MonthCounter.class));
        }
    }
}

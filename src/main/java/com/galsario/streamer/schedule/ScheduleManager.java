/*
 * Entry point for four kinds of scheduled work, identified by type codes 1 to 4. Each kind has its
 * own scheduler, created lazily on first use and sharing the host and one package checker.
 * addSchedule saves a schedule as JSON in a settings slot (29 to 32) and applies it; runAction
 * runs a one-off action. Both then send a tracking event carrying the device brand, the model and
 * the status read from slot 23. setHost must be called first, because every scheduler and settings
 * read goes through host. initialize then creates the ScheduleService and reloads each saved
 * schedule.
 */
package com.galsario.streamer.schedule;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.galsario.fulong.FulongContext;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongPolicyScheduleJson;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.schedule.db.ScheduleDatabase;
import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.tracking.EventEntry;
import com.galsario.streamer.tracking.TrackingCodeMapper;
import com.galsario.streamer.utils.DigestUtils;
import com.galsario.streamer.utils.Tracker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleManager {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Each code selects both the scheduler and its settings slot: 1 maps to 29, 2 to 30, 3 to 31
     * and 4 to 32. Any other code is logged and ignored.
     */
    public final static int TYPE_REBOOT = 1;
    public final static int TYPE_APK_INSTALL = 2;
    public final static int TYPE_FILE_DISPATCH = 3;
    public final static int TYPE_SHELL_SCRIPT = 4;

    /**
     * ScheduleManager passes this host to every scheduler it builds. ScheduleExecutor calls
     * scheduleNotification with the delay and the same pending key it gave the RebootHandler.
     */
    public interface ScheduleHost {
        FulongContext getFulongClient();

        OptionHolder getSettings();

        PackageInstaller getTaskFactory();

        PackageManager getPackageManager();

        FileVerifier getFileManager();

        FileStoreProvider getDeviceManager();

        void scheduleNotification(int delay, String action);
    }

    /**
     * parse expects six whitespace-separated fields: minute, hour, day, month, day-of-week, year.
     * A "*" year yields a recurring five-field cron. Any other year yields a single date and
     * ignores day-of-week.
     */
    static class ScheduleSpec {
        /**
         * Set only when the year field is "*"; it then holds the first five fields in their
         * original order.
         */
        String cronExpr;
        boolean hasDate;
        Date date;
        /**
         * True when the pattern does not have exactly six fields, or when its fixed date fails to
         * parse. In the second case hasDate is already true but date stays null.
         */
        boolean invalid;

        static ScheduleSpec parse(String pattern) {
            ScheduleSpec spec = new ScheduleSpec();
            // Runs of spaces and tabs count as one separator, so "0  3 * * * *" still yields six
            // tokens.
            StringTokenizer tok = new StringTokenizer(pattern, " \t");

            if (tok.countTokens() != 6) {
                LOG.error("invalid pattern:{} !", pattern);
                spec.invalid = true;
                return spec;
            }

            String tokMin = tok.nextToken();
            String tokHour = tok.nextToken();
            String tokDay = tok.nextToken();
            String tokMonth = tok.nextToken();
            String tokDow = tok.nextToken();
            String tokYear = tok.nextToken();

            if ("*".equals(tokYear)) {
                spec.cronExpr = tokMin + " " + tokHour + " " + tokDay + " " + tokMonth + " " + tokDow;
                return spec;
            }

            spec.hasDate = true;

            StringBuilder sb = new StringBuilder();
            // The parts are joined with no separators to match the yyyyMMddHHmm pattern. Each part
            // must therefore already have its pattern's width, such as two digits for month and
            // minute.
            sb.append(tokYear).append(tokMonth).append(tokDay).append(tokHour).append(tokMin);

            // No time zone is set, so the date is read in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            try {
                spec.date = sdf.parse(sb.toString());
            } catch (ParseException e) {
                LOG.error("parse time<{}> error", sb.toString(), e);
                spec.invalid = true;
                return spec;
            }
            return spec;
        }

        /**
         * The first time after the given one that the rule names: the date itself while it is
         * later, else null; for a cron rule the next matching minute (within five years).
         */
        Date next(Date after) {
            // A fixed date fires only once. next returns null as soon as the given time is not
            // earlier than that date.
            if (hasDate) {
                return date.after(after) ? date : null;
            }
            // Each field becomes a boolean array indexed by value, so testing a calendar value
            // against the rule is a single array lookup.
            String[] f = cronExpr.split(" ");
            boolean[] min = field(f[0], 0, 59), hour = field(f[1], 0, 23), day = field(f[2], 1, 31),
                    month = field(f[3], 1, 12), dow = field(f[4], 0, 7);
            // Cron allows both 0 and 7 for Sunday. Folding 7 into 0 lets DAY_OF_WEEK - 1 (0 for
            // Sunday up to 6 for Saturday) index the array directly.
            dow[0] |= dow[7];
            Calendar c = Calendar.getInstance();
            c.setTime(after);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            // The search starts at the next whole minute, so the given time itself is never
            // returned. For example, 10:15:42 gives a first candidate of 10:16:00.
            c.add(Calendar.MINUTE, 1);
            // Each pass tests one day. Bounding the search at 366*5 days makes a rule that can
            // never match, such as day 31 of month 2, return null instead of looping forever.
            for (int d = 0; d < 366 * 5; d++) {
                if (month[c.get(Calendar.MONTH) + 1] && day[c.get(Calendar.DAY_OF_MONTH)]
                        && dow[c.get(Calendar.DAY_OF_WEEK) - 1]) {
                    // On the first day the scan starts at the current minute. On later days it
                    // starts at 00:00, because the end of every pass resets the hour and minute.
                    for (int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE); m < 24 * 60; m++) {
                        if (hour[m / 60] && min[m % 60]) {
                            c.set(Calendar.HOUR_OF_DAY, m / 60);
                            c.set(Calendar.MINUTE, m % 60);
                            return c.getTime();
                        }
                    }
                }
                // Adding a day rolls the month and year over as needed.
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
            }
            return null;
        }

        /** The values a cron field names: "*", "a", "a-b", each with an optional "/step", joined by ",". */
        private static boolean[] field(String text, int lo, int hi) {
            // Sized hi+1 so each value is its own index; for day and month fields (lo = 1), index
            // 0 is never set.
            boolean[] set = new boolean[hi + 1];
            for (String part : text.split(",")) {
                String[] range = part.split("/");
                int step = range.length > 1 ? Integer.parseInt(range[1]) : 1;
                int from = lo;
                int to = hi;
                if (!"*".equals(range[0])) {
                    String[] ends = range[0].split("-");
                    from = Integer.parseInt(ends[0]);
                    to = ends.length > 1 ? Integer.parseInt(ends[1]) : (range.length > 1 ? hi : from);
                }
                for (int v = from; v <= to; v += step) {
                    // A value above hi throws ArrayIndexOutOfBoundsException, and non-numeric text
                    // throws NumberFormatException; neither is caught in this class.
                    set[v] = true;
                }
            }
            return set;
        }
    }

    private final Context context;

    private final ScheduleDatabase database;

    private ScheduleHost host;

    private RebootHandler rebootScheduler;
    private ApkPreloadScheduler apkScheduler;
    private PushScheduler fileScheduler;
    private ShellHandler shellScheduler;

    private ScheduleService flService;

    /**
     * A single instance is shared by the APK, push and shell schedulers.
     */
    private final PackageChecker packageChecker = new PackageChecker() {
        @Override
        public boolean isInstalled(String pkgName) {
            // host is read at call time, so setHost must already have been called.
            PackageManager packageManager = host.getPackageManager();
            String packageName = pkgName;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    LOG.debug("install:{}", packageInfo.packageName);
                    return true;
                } else {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                LOG.error("error", e);
                return false;
            }
        }

        @Override
        public boolean verifyChecksum(String checksum, File file) {
            try {
                String actualChecksum = DigestUtils.digestFile(file, "SHA-256");
                LOG.info("file:{} sha-256:{} sum:{}", file.getPath(), actualChecksum, checksum);
                // This is an exact string comparison, so the expected checksum must be in the form
                // DigestUtils.digestFile returns. A null checksum throws here, which the catch
                // turns into false.
                return checksum.equals(actualChecksum);
            } catch (Exception e) {
                LOG.error("checkSum error!", e);
                return false;
            }
        }
    };

    interface PackageChecker {
        boolean isInstalled(String taskFactory);

        boolean verifyChecksum(String checksum, File file);
    }

    public interface ScheduleCallback {
        void onResult(boolean isRunning);
    }


    public ScheduleManager(Context applicationContext) {
        LOG.trace("");
        context = applicationContext;
        // Only the reboot scheduler uses the database.
        database = ScheduleDatabase.getInstance(context);
    }

    /**
     * The synchronized lazy getters each build their scheduler once, with the host current at that
     * moment. A later setHost does not reach schedulers that already exist.
     */
    private synchronized ApkPreloadScheduler getApkScheduler() {
        if (apkScheduler == null) {
            apkScheduler = new ApkPreloadScheduler(context, host, packageChecker);
        }
        return apkScheduler;
    }

    private synchronized PushScheduler getFileScheduler() {
        if (fileScheduler == null) {
            fileScheduler = new PushScheduler(context, host, packageChecker);
        }
        return fileScheduler;
    }

    private synchronized RebootHandler getRebootScheduler() {
        if (rebootScheduler == null) {
            rebootScheduler = new RebootHandler(host, database);
        }
        return rebootScheduler;
    }

    private synchronized ShellHandler getShellScheduler() {
        if (shellScheduler == null) {
            shellScheduler = new ShellHandler(context, host, packageChecker);
        }
        return shellScheduler;
    }


    /**
     * clearSchedules calls this with a null schedule; toJson then gives null, and null is what
     * gets written to the slot.
     */
    private void storeSchedule(int type, FulongPolicyScheduleJson schedule) {
        OptionHolder options = host.getSettings();
        switch (type) {
            case TYPE_REBOOT:
                options.set(29, ScheduleManager.toJson(schedule));
                break;
            case TYPE_APK_INSTALL:
                options.set(30, ScheduleManager.toJson(schedule));
                break;
            case TYPE_FILE_DISPATCH:
                options.set(31, ScheduleManager.toJson(schedule));
                break;
            case TYPE_SHELL_SCRIPT:
                options.set(32, ScheduleManager.toJson(schedule));
                break;
            default:
                LOG.warn("Unsupported schedule type:{}", type);
                break;
        }
    }

    public static String toJson(FulongPolicyScheduleJson schedule) {
        if (schedule == null) return null;
        return GsonHolder.getGson().toJson(schedule);
    }

    public static FulongPolicyScheduleJson fromJson(String json) {
        // A null or empty slot gives null, and setup receives that null.
        if (TextUtils.isEmpty(json)) return null;
        return GsonHolder.getGson().fromJson(json, FulongPolicyScheduleJson.class);
    }

    // **********************************************************************************************
    // Public interface
    synchronized public void setHost(ScheduleHost host) {
        this.host = host;
    }

    public void runAction(int type, FulongActionJson action) {
        LOG.trace("type:{}", type);
        OptionHolder options = host.getSettings();
        // The slot must hold an Integer; a null value throws when it is unboxed.
        int status = (int) options.get(23);

        EventEntry.EventEntryBuilder builder = new EventEntry.EventEntryBuilder()
                .setDbName(Build.BRAND)
                .setDmName(Build.MODEL)
                .setStatus(TrackingCodeMapper.toStreamerCode(status));

        switch (type) {
            case TYPE_REBOOT:
                getRebootScheduler().execute(action);
                builder.setKeyAndValue(4, "System reboot");
                break;
            case TYPE_APK_INSTALL:
                getApkScheduler().execute(action);
                builder.setKeyAndValue(4, "Apk install");
                break;
            case TYPE_FILE_DISPATCH:
                getFileScheduler().execute(action);
                builder.setKeyAndValue(4, "File dispatch");
                break;
            case TYPE_SHELL_SCRIPT:
                getShellScheduler().execute(action);
                builder.setKeyAndValue(4, "Shell scripts");
                break;
            // Returns before tracking, so an unknown type sends no event.
            default:
                LOG.warn("Unsupported action type:{}", type);
                return;
        }

        Tracker.track(builder.build());
    }

    public void cancelSession(String actionId) {
        // flService exists only after initialize; before that, this call does nothing.
        if (flService != null) {
            flService.reportSession(actionId);
        }
    }

    public void clearSchedules() {
        storeSchedule(TYPE_REBOOT, null);
        storeSchedule(TYPE_APK_INSTALL, null);
        storeSchedule(TYPE_FILE_DISPATCH, null);
        storeSchedule(TYPE_SHELL_SCRIPT, null);
    }

    public void checkActionState(String action, ScheduleCallback callback) {
        // Only the reboot scheduler is consulted, whatever kind of action the key refers to. The
        // answer arrives through the callback.
        getRebootScheduler().preReboot(action, callback);
    }


    public void addSchedule(int type, FulongPolicyScheduleJson schedule) {
        LOG.trace("type:{}", type);
        // Store schedule to settings
        storeSchedule(type, schedule);

        OptionHolder options = host.getSettings();
        int status = (int) options.get(23);

        EventEntry.EventEntryBuilder builder = new EventEntry.EventEntryBuilder()
                .setDbName(Build.BRAND)
                .setDmName(Build.MODEL)
                .setStatus(TrackingCodeMapper.toStreamerCode(status));

        switch (type) {
            case TYPE_REBOOT:
                getRebootScheduler().applySchedule(schedule);
                builder.setKeyAndValue(4, "System reboot");
                break;
            case TYPE_APK_INSTALL:
                getApkScheduler().applySchedule(schedule);
                builder.setKeyAndValue(4, "Apk install");
                break;
            case TYPE_FILE_DISPATCH:
                getFileScheduler().applySchedule(schedule);
                builder.setKeyAndValue(4, "File dispatch");
                break;
            case TYPE_SHELL_SCRIPT:
                getShellScheduler().applySchedule(schedule);
                builder.setKeyAndValue(4, "Shell scripts");
                break;
            default:
                LOG.warn("Unsupported schedule type:{}", type);
                return;
        }

        Tracker.track(builder.build());
    }

    public void stopAction(String action) {
        // Differs from removeAction only in passing false as the second argument to cancelReboot.
        getRebootScheduler().cancelReboot(action, false);
    }

    /**
     * Remove or cancel specified reboot action
     */
    public void removeAction(String action) {
        getRebootScheduler().cancelReboot(action, true);
    }

    public void initialize() {
        LOG.trace("");
        // A new ScheduleService is created on every call, so calling initialize again replaces the
        // service and re-runs setup on the existing schedulers.
        flService = new ScheduleService(host);

        OptionHolder options = host.getSettings();

        getRebootScheduler().setup(flService,
                fromJson((String) options.get(29)));

        getApkScheduler().setup(flService,
                fromJson((String) options.get(30)));

        getFileScheduler().setup(flService,
                fromJson((String) options.get(31)));

        getShellScheduler().setup(flService,
                fromJson((String) options.get(32)));
    }

    public void release() {
        // Only the reboot and APK schedulers are shut down here.
        if (rebootScheduler != null) {
            rebootScheduler.shutdown();
        }

        if (apkScheduler != null) {
            apkScheduler.shutdown();
        }
    }
}

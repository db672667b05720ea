/*
 * Turns a schedule or action object into a Runnable. When it runs, it registers the item as
 * pending with the RebootHandler under a key made of a prefix plus the action id, then asks the
 * host to post a notification after a delay. For a schedule, the delay is parsed from its
 * notification text; for an action, it is the reboot-warn value. The builder rejects a missing
 * data object, host or handler, and the private constructor records which of the two kinds it
 * received.
 */
package com.galsario.streamer.schedule;

import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongScheduleJson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleExecutor implements Runnable {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private ScheduleManager.ScheduleHost condition;
    private RebootHandler work;
    private FulongScheduleJson scheduleJson;
    private FulongActionJson actionJson;
    /**
     * Stays 0 (schedule) when the constructor gets an object of neither kind; run then works on a
     * null scheduleJson, and the outer catch logs the resulting exception.
     */
    private int type = 0;

    public static final String KEY_SCHEDULE = "schedule";
    public static final String KEY_ACTION = "action";

    private static final int TYPE_SCHEDULE = 0;
    private static final int TYPE_ACTION = 1;

    @Override
    public void run() {
        logger.trace("+ type:{}", type);
        try {
            if (type == TYPE_SCHEDULE) {
                // For example, an id of "42" gives the key "schedule42". The same key goes to
                // putPending and scheduleNotification so the two can be matched later.
                String action = KEY_SCHEDULE + this.scheduleJson.getActionId();
                work.putPending(action, scheduleJson);

                // Send reboot notification
                String notification = this.scheduleJson.getNotification();
                int delay = 0;
                try {
                    // Null or non-numeric text, such as "soon", throws NumberFormatException,
                    // which leaves the delay at 0 after a warning.
                    delay = Integer.parseInt(notification);
                } catch (NumberFormatException e) {
                    logger.warn("Failed to parse notification delay '{}' - {}", notification, e.getMessage());
                }
                this.condition.scheduleNotification(delay, action);
            }

            if (type == TYPE_ACTION) {
                String action = KEY_ACTION + this.actionJson.getActionId();
                work.putPending(action, actionJson);

                // Send reboot notification
                int delay = this.actionJson.getRebootWarn();
                this.condition.scheduleNotification(delay, action);
            }
        } catch (Exception e) {
            logger.warn("Failed to run task - {}", e.getMessage());
        }

        logger.trace("-");
    }

    private ScheduleExecutor(Object data) {
        if (data instanceof FulongScheduleJson) {
            this.scheduleJson = (FulongScheduleJson) data;
            type = TYPE_SCHEDULE;
        } else if (data instanceof FulongActionJson) {
            this.actionJson = (FulongActionJson) data;
            type = TYPE_ACTION;
        }
    }

    static class ScheduleExecutorBuilder {
        private final Object data;
        private ScheduleManager.ScheduleHost condition;
        private RebootHandler worker;

        public ScheduleExecutorBuilder(Object data) {
            this.data = data;
        }

        /**
         * Throws IllegalArgumentException when data, host or handler is missing. A data object of
         * any other class is not rejected here.
         */
        public ScheduleExecutor build() {
            if (data == null) {
                throw new IllegalArgumentException("data is null");
            }

            ScheduleExecutor executor = new ScheduleExecutor(data);
            if (condition == null) {
                throw new IllegalArgumentException("condition is null");
            }
            executor.condition = this.condition;
            if (worker == null) {
                throw new IllegalArgumentException("work is null");
            }
            executor.work = this.worker;

            return executor;
        }

        public ScheduleExecutorBuilder withCondition(ScheduleManager.ScheduleHost condition) {
            this.condition = condition;
            return this;
        }

        public ScheduleExecutorBuilder withWorker(RebootHandler worker) {
            this.worker = worker;
            return this;
        }
    }
}

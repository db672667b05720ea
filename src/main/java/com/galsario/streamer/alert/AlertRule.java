/*
 * Defines two rule layers. AlertRule matches profile items by a type code and remembers the
 * profile it is bound to. AlertRuleBase and UsageThresholdRule track an idle or alerting state
 * from usage samples and report each transition through onStateChanged; an alert is raised only
 * after usage stays at or above the threshold for longer than the set duration, and is cleared on
 * the first sample below it.
 */
package com.galsario.streamer.alert;

import com.galsario.fulong.json.FulongAlertProfileJson;

public abstract class AlertRule {
    protected final String type;
    protected String profileId;

    protected abstract String getType();

    public AlertRule() {
        // getType runs inside this constructor, before subclass fields are initialized, so it must
        // return a value that does not depend on them.
        type = getType();
    }

    /**
     * Compares the item's code with this rule's type, ignoring case.
     */
    public final boolean matches(FulongAlertProfileJson.Item item) {
        return type.equalsIgnoreCase(item.getCode());
    }

    public void bind(String profileId, String alertId, FulongAlertProfileJson.Item item) {
        this.profileId = profileId;

    }

    public void onReset() {

    }

    abstract static class AlertRuleBase {
        protected static final int STATE_IDLE = 0;
        protected static final int STATE_ALERTING = 1;
        protected final AlertRepository repo;
        protected final String type;
        protected final String profileId;
        protected final String alertId;
        protected int state;

        public AlertRuleBase(AlertRepository repo, String type, String profileId, String alertId) {
            this.repo = repo;
            this.type = type;
            this.profileId = profileId;
            this.alertId = alertId;
            this.state = STATE_IDLE;
        }

        public abstract void reset();

        protected abstract void onUsage(float usage);

        protected abstract void onStateChanged(boolean resolved);


    }

    public static abstract class UsageThresholdRule extends AlertRuleBase {

        private final long durationMs;
        private final float threshold;
        /**
         * 0 means no above-threshold run is being timed; otherwise this holds the wall-clock time
         * of the first sample in the current run.
         */
        private long aboveSinceMs;

        public UsageThresholdRule(AlertRepository repo, String type, String profileId, String alertId, float threshold, long durationMS) {
            super(repo, type, profileId, alertId);
            this.threshold = threshold;
            this.durationMs = durationMS;
        }

        @Override
        public void onUsage(float usage) {
            long now = System.currentTimeMillis();
            // Example with threshold 80 and duration 5000 ms: a sample of 85 starts the timer, and
            // one 3 s later only keeps it running. A sample 6 s after the start moves the rule to
            // alerting and calls onStateChanged(false). Any sample below 80 before then restarts
            // the timing. An alert needs at least two samples, because the first one only starts
            // the timer.
            switch (state) {
                case STATE_IDLE:
                    if (usage >= threshold) {
                        if (aboveSinceMs == 0) {
                            aboveSinceMs = now;
                        } else if (now - aboveSinceMs > durationMs) {
                            state = STATE_ALERTING;
                            onStateChanged(false);
                        }
                    } else {
                        aboveSinceMs = 0;
                    }
                    break;
                case STATE_ALERTING:
                    // Leaving the alerting state needs only one sample below the threshold, and
                    // the timer is cleared so the next alert requires a full new duration.
                    if (usage < threshold) {
                        state = STATE_IDLE;
                        onStateChanged(true);
                        aboveSinceMs = 0;
                    }
            }
        }
    }
}

/*
 * Describes one tip: an immutable tag, priority and content, plus an optional title, ordering
 * fields, actions and setup-status fields. Tips sort so that higher priority comes first, then
 * higher sub-priority, then the newer timestamp. Builder creates tips and stamps each with the
 * build time. toBuilder copies an existing tip into a Builder so that a changed copy can be built.
 * Action is the main-thread callback that performAction runs for a tip.
 */
package com.galsario.utils.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

public class Tip implements Comparable<Tip> {

    /**
     * Larger values sort earlier in compareTo; any int is accepted, not just these three.
     */
    public static final int PRIORITY_LOW = 10;
    public static final int PRIORITY_MEDIUM = 20;
    public static final int PRIORITY_HIGH = 30;

    /**
     * Final and set only in the constructor, so a Builder change to tag, priority or content takes
     * effect only in a newly built tip.
     */
    private final int priority;
    private final String tag;
    private final String content;

    private String title;

    private int subPriority;
    /**
     * Set only by Builder.build. A tip made with the constructor keeps 0 and so sorts after any
     * built tip with equal priorities.
     */
    private long timestamp;
    /**
     * TipsViewModel finds and removes tips by comparing this value with equals; a null value never
     * matches.
     */
    private Object opaque;

    private Action positiveAction;
    private Action negativeAction;

    private boolean configReady = false;
    private boolean installed = false;
    /**
     * IDLE applies only to tips made with the constructor. Builder.build copies the builder's
     * state, which is null unless setState was called.
     */
    private TipState state = TipState.IDLE;

    private String path;
    private String packageName;
    private String version;
    private String url;


    public Tip(String tag, int priority, String content) {
        this.tag = tag;
        this.priority = priority;
        this.content = content;
    }

    /**
     * A negative result means this tip goes first, which gives descending order. For priorities 30
     * and 20 the diff is 20 - 30 = -10, so the tip with 30 sorts ahead. Equal priorities fall
     * through to subPriority and then to the timestamps, and tips equal in all three compare as 0.
     */
    @Override
    public int compareTo(@NonNull Tip other) {
        // Higher priority tag is placed at the top
        int diff = other.priority - priority;
        if (diff == 0) {
            diff = other.subPriority - subPriority;
        }
        // Latest arriving tag is placed at the top
        if (diff == 0) {
            diff = Long.compare(other.timestamp, timestamp);
        }
        return diff;
    }

    /**
     * A tip rebuilt from the returned Builder gets a new timestamp, so it sorts as the newest
     * among tips with equal priorities.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public String getContent() {
        return content;
    }

    public Action getNegativeAction() {
        return negativeAction;
    }

    public Object getOpaque() {
        return opaque;
    }

    public String getPackageName() {
        return packageName;
    }

    public Action getPositiveAction() {
        return positiveAction;
    }

    public int getPriority() {
        return priority;
    }

    public TipState getState() {
        return state;
    }

    public int getSubPriority() {
        return subPriority;
    }

    public String getTag() {
        return tag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isConfigReady() {
        return configReady;
    }

    public boolean isInstalled() {
        return installed;
    }

    /**
     * The action need not be one of this tip's own; it is run with this tip as its argument.
     */
    public void performAction(Context context, @NonNull Action action) {
        action.execute(context, this);
    }

    public String getPath() {
        return path;
    }

    /**
     * Mutable holder of every tip field. build can be called repeatedly, and each call makes a
     * separate tip with its own timestamp.
     */
    public static class Builder {
        private int priority;
        private String tag;
        private String content;
        private String title;
        private int subPriority;

        private Object opaque;

        private Action positiveAction;
        private Action negativeAction;

        private boolean configReady;
        private boolean installed;
        private TipState state;

        private String path;
        private String packageName;
        private String version;
        private String url;

        public Builder() {
        }

        /**
         * Copies every field except timestamp, since build always stamps a fresh one.
         */
        public Builder(Tip descriptor) {
            this.tag = descriptor.tag;
            this.priority = descriptor.priority;
            this.subPriority = descriptor.subPriority;
            this.title = descriptor.title;
            this.content = descriptor.content;
            this.opaque = descriptor.opaque;
            this.positiveAction = descriptor.positiveAction;
            this.negativeAction = descriptor.negativeAction;
            this.configReady = descriptor.configReady;
            this.installed = descriptor.installed;
            this.state = descriptor.state;
            this.path = descriptor.path;
            this.packageName = descriptor.packageName;
            this.version = descriptor.version;
            this.url = descriptor.url;
        }

        public Builder setConfigReady(boolean configReady) {
            this.configReady = configReady;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setInstalled(boolean installed) {
            this.installed = installed;
            return this;
        }

        public Builder setNegativeAction(Action negativeAction) {
            this.negativeAction = negativeAction;
            return this;
        }

        public Builder setOpaque(Object opaque) {
            this.opaque = opaque;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setPositiveAction(Action positiveAction) {
            this.positiveAction = positiveAction;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setState(TipState state) {
            this.state = state;
            return this;
        }

        public Builder setSubPriority(int subPriority) {
            this.subPriority = subPriority;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Goes through the constructor for tag, priority and content and then sets the remaining
         * fields directly. timestamp is System.currentTimeMillis at the time of this call.
         */
        public Tip build() {
            final Tip descriptor = new Tip(this.tag, this.priority, this.content);
            descriptor.title = title;
            descriptor.subPriority = subPriority;
            descriptor.opaque = opaque;
            descriptor.positiveAction = positiveAction;
            descriptor.negativeAction = negativeAction;
            descriptor.timestamp = System.currentTimeMillis();

            descriptor.configReady = this.configReady;
            descriptor.installed = this.installed;
            descriptor.state = this.state;

            descriptor.path = this.path;
            descriptor.packageName = this.packageName;
            descriptor.version = this.version;
            descriptor.url = this.url;

            return descriptor;
        }
    }

    /**
     * Marked for the main thread, so execute is expected to run there.
     */
    @UiThread
    public static abstract class Action {
        private final String name;
        private final String description;

        public Action(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        @NonNull
        @Override
        public String toString() {
            return new StringBuilder("Action{")
                    .append("mName=").append(name)
                    .append("mDescription=").append(description)
                    .append("}")
                    .toString();
        }

        /**
         * Receives the caller's context and the tip that performAction was called on.
         */
        abstract public void execute(Context context, Tip descriptor);
    }

    /**
     * Status values a tip can carry; the code here only stores and prints them.
     */
    public enum TipState {
        IDLE, CHECK_FAILED, NO_AVAILABLE_ADDON, WAIT_INSTALL, DOWNLOAD_ERROR;
    }

    /**
     * Prints every field; the opaque object and the actions appear through their own toString.
     */
    @Override
    public String toString() {
        return new StringBuilder("TipsDescriptor{")
                .append("mPriority=").append(priority)
                .append(", mTag='").append(tag).append('\'')
                .append(", mContent='").append(content).append('\'')
                .append(", mTitle='").append(title).append('\'')
                .append(", mSubPriority=").append(subPriority)
                .append(", mTimestamp=").append(timestamp)
                .append(", mOpaque=").append(opaque)
                .append(", mPositive=").append(positiveAction)
                .append(", mNegative=").append(negativeAction)
                .append(", mConfigReady=").append(configReady)
                .append(", mInstalled=").append(installed)
                .append(", mState=").append(state)
                .append(", mPath=").append(path)
                .append(", mPackageName=").append(packageName)
                .append(", mVersion=").append(version)
                .append(", mUrl=").append(url)
                .append("}")
                .toString();
    }
}

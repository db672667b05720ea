/*
 * Holds a notification record built from server JSON through the nested Builder; every field is
 * fixed except a mutable read flag. fromJson and fromJsonList map JSON objects field by field, and
 * toBuilder copies an instance, read flag included, so a changed copy can be built. The until
 * string is parsed again on each call as a UTC timestamp, and both the remaining-time and the
 * expiry checks rest on that parse.
 */
package com.galsario.streamer.notification;

import androidx.annotation.Nullable;

import com.galsario.fulong.json.FulongNotificationJson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Notification2 {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final int id;
    private final String kind;
    private final Integer severity;
    private final String until;
    private final String text;
    private final String link;

    private boolean read;

    /**
     * A null JSON object yields null; read is left at the builder default of false, so freshly
     * mapped notifications start unread.
     */
    @Nullable
    public static Notification2 fromJson(@Nullable FulongNotificationJson n) {
        if (n == null) return null;
        return new Notification2.Builder()
                .setId(n.getId())
                .setKind(n.getKind())
                .setSeverity(n.getSeverity())
                .setUntil(n.getUntil())
                .setText(n.getText())
                .setLink(n.getLink())
                .build();
    }

    /**
     * A null list yields null, while an empty list yields a new empty list; null entries are
     * skipped, so the result can be shorter than the input.
     */
    @Nullable
    public static List<Notification2> fromJsonList(@Nullable List<FulongNotificationJson> list) {
        if (list == null) return null;
        List<Notification2> notifications = new ArrayList<>();
        for (FulongNotificationJson notificationJson : list) {
            Notification2 notification = fromJson(notificationJson);
            if (notification != null) {
                notifications.add(notification);
            }
        }
        return notifications;
    }

    /**
     * Equality covers every field including read, so two notifications with the same id but
     * different read state are unequal; isSameId compares the id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Notification2 that = (Notification2) o;

        if (id != that.id) return false;
        if (read != that.read) return false;
        if (!Objects.equals(logger, that.logger)) return false;
        if (!Objects.equals(kind, that.kind)) return false;
        if (!Objects.equals(severity, that.severity)) return false;
        if (!Objects.equals(until, that.until)) return false;
        if (!Objects.equals(text, that.text)) return false;
        return Objects.equals(link, that.link);
    }

    public Notification2.Builder toBuilder() {
        return new Notification2.Builder(this);
    }

    /**
     * Because read is mutable and part of the hash, calling setRead on an instance held in a
     * hash-based set or used as a map key changes its hash code.
     */
    @Override
    public int hashCode() {
        int result = logger != null ? logger.hashCode() : 0;
        result = 31 * result + id;
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        result = 31 * result + (severity != null ? severity.hashCode() : 0);
        result = 31 * result + (until != null ? until.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (read ? 1 : 0);
        return result;
    }

    public boolean isSameId(Notification2 that) {
        if (that == null) return false;
        return id == that.getId();
    }

    public int getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getLink() {
        return link;
    }

    public Integer getSeverity() {
        return severity;
    }

    public String getText() {
        return text;
    }

    public String getUntil() {
        return until;
    }

    /**
     * Parses until in the pattern yyyy-MM-dd HH:mm:ss as UTC, with a new formatter made on every
     * call; any exception from parsing is logged at debug level and yields null.
     */
    public Date getUtcUntil() {
        Date d = null;
        try {
            SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            d = gmtFormat.parse(until);
        } catch (Exception e) {
            logger.debug("getUtcUntil exception:\n", e);
        }
        return d;
    }

    /**
     * Positive while the until time lies ahead and negative once it has passed; an until 90
     * seconds ahead returns about 90000. It returns null when until cannot be parsed.
     */
    public Long getRemainingMillis() {
        Date utcUntil = getUtcUntil();
        if (utcUntil == null) return null;
        return utcUntil.getTime() - new Date().getTime();
    }

    /**
     * An until that cannot be parsed counts as not expired, so such a notification is never
     * reported expired by this check.
     */
    public boolean isExpired() {
        Date utcUntil = getUtcUntil();
        if (utcUntil == null) return false;
        return utcUntil.before(new Date());
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Returns true only when the flag actually changes, so setRead(true) on a notification that is
     * already read returns false.
     */
    public boolean setRead(boolean read) {
        boolean changed = false;
        if (this.read != read) {
            this.read = read;
            changed = true;
        }
        return changed;
    }

    /**
     * Private, so instances come only from Builder.build(), which passes in the builder's current
     * values.
     */
    private Notification2(Builder builder) {
        id = builder.id;
        kind = builder.kind;
        severity = builder.severity;
        until = builder.until;
        text = builder.text;
        link = builder.link;
        read = builder.read;
    }

    public static class Builder {
        private int id;
        private String kind;
        private Integer severity;
        private String until;
        private String text;
        private String link;
        private boolean read;

        public Notification2.Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Notification2.Builder setKind(String kind) {
            this.kind = kind;
            return this;
        }

        public Notification2.Builder setSeverity(Integer severity) {
            this.severity = severity;
            return this;
        }

        public Notification2.Builder setUntil(String until) {
            this.until = until;
            return this;
        }

        public Notification2.Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Notification2.Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Notification2.Builder setRead(boolean read) {
            this.read = read;
            return this;
        }

        public Builder() {
        }

        /**
         * Copy constructor behind toBuilder; setters called on the resulting builder leave the
         * source instance unchanged.
         */
        private Builder(Notification2 that) {
            this.id = that.id;
            this.kind = that.kind;
            this.severity = that.severity;
            this.until = that.until;
            this.text = that.text;
            this.link = that.link;
            this.read = that.read;
        }

        public Notification2 build() {
            return new Notification2(this);
        }
    }
}

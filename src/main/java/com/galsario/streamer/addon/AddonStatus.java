package com.galsario.streamer.addon;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One snapshot of a provider's state, built by {@link AddonProvider#createConfig()}. Providers
 * subclass it where readiness depends on more than the flags set here.
 */
public class AddonStatus {
    public static final String CAP_VIDEO = "com.galsario.cap.video";
    public static final String CAP_INJECT_EVENT = "com.galsario.cap.injectevent";

    /** The provider's description; {@link #description} is the same object. */
    public final AddonProvider.ProviderInfo info;
    public final AddonProvider.ProviderInfo description;
    /** The screen that lets the user enable or set up the add-on, if it has one. */
    public Intent launchIntent;
    /** Package of the installed add-on app, null when none is installed. */
    public String targetPackage;
    /** The "com.galsario.cap.*" capabilities the provider serves. */
    public final Set<String> capabilities = new LinkedHashSet<>();

    private boolean ready;
    private boolean unavailable;

    public AddonStatus(@NonNull AddonProvider.ProviderInfo info) {
        this.info = info;
        this.description = info;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
        this.unavailable = false;
    }

    /**
     * The provider has nothing to serve with, e.g. its add-on service is not bound.
     */
    public void setUnavailable() {
        this.ready = false;
        this.unavailable = true;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isEnabled() {
        return isReady();
    }

    /**
     * True when the provider is there but still waits for the user (not ready, not unavailable).
     */
    public boolean isNotReady() {
        return !ready && !unavailable;
    }

    public boolean isGranted() {
        return isReady();
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public boolean hasInjectEvent() {
        return hasCapability(CAP_INJECT_EVENT);
    }

    public boolean hasVideo() {
        return hasCapability(CAP_VIDEO);
    }

    public boolean hasTargetPackage() {
        return !TextUtils.isEmpty(targetPackage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddonStatus)) return false;
        AddonStatus that = (AddonStatus) o;
        return ready == that.ready
                && unavailable == that.unavailable
                && info == that.info
                && Objects.equals(targetPackage, that.targetPackage)
                && capabilities.equals(that.capabilities)
                && (launchIntent == null ? that.launchIntent == null
                        : that.launchIntent != null && launchIntent.filterEquals(that.launchIntent));
    }

    @Override
    public int hashCode() {
        return Objects.hash(info.type, ready, unavailable, targetPackage, capabilities);
    }

    @NonNull
    @Override
    public String toString() {
        return "AddonStatus{" + info.type
                + " ready=" + ready
                + " unavailable=" + unavailable
                + " target=" + targetPackage
                + " caps=" + capabilities + '}';
    }
}

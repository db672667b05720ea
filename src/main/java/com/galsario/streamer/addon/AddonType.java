package com.galsario.streamer.addon;

/**
 * What an add-on provider is. The vendor add-ons (platform, Knox, Zebra, root) are separate apps
 * reached over a bound service; the others are built into this app.
 */
public enum AddonType {
    PLATFORM,
    KNOX,
    ZEBRA,
    ROOT,
    ACCESSIBILITY,
    OVERLAY,
    FILE,
    MEDIA_PROJECTION,
    AUDIO_RECORD
}

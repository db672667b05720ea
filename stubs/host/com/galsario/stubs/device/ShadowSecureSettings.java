/*
 * Stand-in for the device's secure settings: Android sets {@link Settings.Secure#ANDROID_ID}
 * (64 random bits in hex) when the device first starts, Robolectric leaves it unset. The first
 * read makes one, which stays until Robolectric resets the settings. Registered for every test in
 * robolectric.properties.
 */
package com.galsario.stubs.device;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

import java.security.SecureRandom;

@Implements(Settings.Secure.class)
public class ShadowSecureSettings extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return getStringForUser(resolver, name, 0);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        String value = ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle);
        if (value == null && Settings.Secure.ANDROID_ID.equals(name)) {
            value = String.format("%016x", new SecureRandom().nextLong());
            putString(resolver, name, value);
        }
        return value;
    }
}

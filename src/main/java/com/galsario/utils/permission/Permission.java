/*
 * Base for named permissions whose granted state is checked live by each subclass's isGranted and
 * published as an observable Boolean; callers poll refreshGranted to pass a changed state to
 * setValue.
 */
package com.galsario.utils.permission;

import androidx.annotation.NonNull;

import com.galsario.utils.observable.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Permission extends ObservableValue<Boolean> {
    private static final Logger logger = LoggerFactory.getLogger("ST-Utils");
    private final String name;
    private boolean granted;

    public Permission(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "@" + Integer.toHexString(hashCode())
                + '{' +
                "name='" + name + '\'' +
                ", granted=" + isGranted() +
                '}';
    }

    /**
     * Returns true only when the state changed since the last refresh; the cached flag starts
     * false, so a first refresh that finds the permission denied publishes nothing.
     */
    public boolean refreshGranted() {
        boolean currentlyGranted = isGranted();
        if (granted != currentlyGranted) {
            granted = currentlyGranted;
            setValue(currentlyGranted);
            return true;
        }
        return false;
    }

    public abstract boolean isGranted();

    public interface PermissionFactory {
        Permission create(String name);
    }
}

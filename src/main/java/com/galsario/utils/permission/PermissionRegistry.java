/*
 * Maps permission names to Permission objects under the instance lock so a caller can refresh one
 * permission's granted state by name; the key is always read from the permission itself.
 */
package com.galsario.utils.permission;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionRegistry {
    private static final Logger logger = LoggerFactory.getLogger("ST-Utils");
    private final Map<String, Permission> permissions = new HashMap<>();

    public synchronized Permission register(@NonNull Permission permission) {
        String name = permission.getName();
        // A second permission with the same name replaces the first one in the map.
        permissions.put(name, permission);
        return permission;
    }

    public synchronized Permission find(String name) {
        return permissions.get(name);
    }

    public void refresh(String name) {
        Permission permission;
        synchronized (this) {
            permission = permissions.get(name);
        }
        // Unknown names are ignored, and refreshGranted runs outside the lock.
        if (permission != null) {
            permission.refreshGranted();
        }
    }

    public Permission unregister(@NonNull Permission permission) {
        return unregisterByName(permission.getName());
    }

    public synchronized Permission unregisterByName(@NonNull String permissionName) {
        return permissions.remove(permissionName);
    }
}

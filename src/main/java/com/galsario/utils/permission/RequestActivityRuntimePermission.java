/*
 * Asks the system for a list of runtime permissions passed in its starting intent and fans each
 * result out to static, weakly held PermissionCallbacks. onCreate fills pendingPermissions from
 * the extra and requests them all at once. onRequestPermissionsResult offers every answered
 * permission to every live callback, drops callbacks that return true, and removes the answered
 * names from the pending list. It then requests again until the list is empty, at which point the
 * activity finishes and removes its task.
 */
package com.galsario.utils.permission;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(21)
public class RequestActivityRuntimePermission extends PermissionActivity {

    /**
     * Key of the ArrayList<String> extra read in onCreate.
     */
    public static final String PERMISSIONS_EXTRA = "EXTRA_PERMISSIONS";

    public interface PermissionCallback {
        /**
         * Notify a permission result.
         *
         * @param permission  The permission that has been resolved.
         * @param grantResult the grant result, 0 if granted
         * @return true if resolved, false if this callback is interested in future result
         */
        boolean onPermissionResult(@androidx.annotation.NonNull String permission, int grantResult);
    }

    @androidx.annotation.VisibleForTesting
    static final int REQUEST_CODE = 100;

    /**
     * Weak references do not keep requests alive. Cleared entries stay in the list and are skipped
     * when get() returns null.
     */
    private static final List<WeakReference<PermissionCallback>> callbacks = new ArrayList<WeakReference<PermissionCallback>>();
    private static final ReferenceQueue<PermissionCallback> queue = new ReferenceQueue();

    private final Logger logger = LoggerFactory.getLogger("ST-Utils");

    private final List<String> pendingPermissions = new ArrayList<String>();

    public static void addCallback(PermissionCallback callback) {
        synchronized (callbacks) {
           // Adding the same callback twice creates two entries, and that callback is then called
           // twice per permission.
           callbacks.add(new WeakReference<PermissionCallback>(callback, queue));
        }
    }

    public static void removeCallback(PermissionCallback callback) {
        synchronized (callbacks) {
            Iterator<WeakReference<PermissionCallback>> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                // Compares by identity and removes every entry for the callback.
                if (iterator.next().get() == callback) {
                    iterator.remove();
                }
            }
        }
    }

    private void requestNextPermissions() {
        logger.trace("");
        if (pendingPermissions.isEmpty()) {
            // Reached when nothing is left to ask, including when the starting intent carried no
            // permissions.
            finishAndRemoveTask();
        } else {
            logger.trace("permissions:{}", pendingPermissions);
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    pendingPermissions.toArray(new String[0]),
                    REQUEST_CODE );
        }
   }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(PERMISSIONS_EXTRA);
        if (permissions != null) {
            logger.trace("permissions:{}", permissions);
            pendingPermissions.addAll(permissions);
        }
        requestNextPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
        pendingPermissions.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        logger.trace("requestCode:{} permissions:{} results:{}", requestCode, permissions, results);
        if (REQUEST_CODE == requestCode) {
            synchronized (callbacks) {
                // Removals are gathered and applied after the loops, because removing from
                // callbacks while iterating over it would throw ConcurrentModificationException. A
                // callback that returns true still receives the remaining permissions of the same
                // batch.
                List<WeakReference<PermissionCallback>> remove = new ArrayList<WeakReference<PermissionCallback>>();
                // results[i] is the grant result for permissions[i], and PERMISSION_GRANTED is 0.
                for (int i = 0; i < permissions.length; i++) {
                    logger.debug("permission:{} result:{}({})", permissions[i], results[i],
                                 results[i] == PackageManager.PERMISSION_GRANTED ?
                                 "GRANTED" : "DENIED");
                    for (WeakReference<PermissionCallback> ref : callbacks) {
                        PermissionCallback callback = ref.get();
                        if (callback != null) {
                            if (callback.onPermissionResult(permissions[i], results[i])) {
                                remove.add(ref);
                            }
                        }
                    }
                }
                if (!remove.isEmpty()) {
                    callbacks.removeAll(remove);
                }
            }
            // Drop the answered permissions, ignoring the result
            for (String permission : permissions) {
                // If the system returns empty arrays, nothing is removed and the same permissions
                // are requested again.
                pendingPermissions.remove(permission);
            }
            requestNextPermissions();
        }
    }
}

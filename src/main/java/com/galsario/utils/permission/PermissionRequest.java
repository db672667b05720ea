/*
 * Asks for one runtime permission and reports whether it was granted. When the permission is
 * already held, start() returns early through onPermissionResult. Otherwise it adds this object to
 * RequestActivityRuntimePermission's weakly held callback list and launches that activity in a new
 * task, which later calls onPermissionResult for each answered permission. The caller must keep a
 * strong reference to the request until it completes, or the callback may be collected and the
 * result lost.
 */
package com.galsario.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionRequest extends ActivityRequest implements RequestActivityRuntimePermission.PermissionCallback {

    private final Logger logger = LoggerFactory.getLogger("ST-Utils");
    private final String permission;
    /**
     * Holds the last result delivered through onPermissionResult and stays DENIED until one
     * arrives.
     */
    private int grantResult = PackageManager.PERMISSION_DENIED;
    private String rationale;

    @Override
    public boolean onPermissionResult(@androidx.annotation.NonNull String permission, int grantResult) {
        logger.trace("permission:<{}> result:{}", permission, grantResult);
        // Results for other permissions are declined with false, so the callback stays registered.
        if (this.permission.equals(permission)) {
            this.grantResult = grantResult;
            notifyListener(PackageManager.PERMISSION_GRANTED == grantResult);
            PermissionActivity.finishAll();
            // Returning true tells the permission activity to drop this callback.
            return true;
        }
        return false;
    }

    @Override
    public void onResult(ResultCode reason) {
        super.onResult(reason);
        logger.trace("reason:{}", reason);
        PermissionActivity.finishAll();
    }

    @Override
    public boolean isGranted() {
        // Asks the system each time, so it can differ from grantResult if the permission changes
        // later.
        return PackageManager.PERMISSION_GRANTED == androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission);
    }

    public PermissionRequest(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull String permission) {
        super(context);
        logger.trace("permission:<{}>", permission);
        this.permission = permission;
        // Makes toString show the permission name.
        setLabel(permission);
    }

    @Override
    public ActivityRequest start() {
        logger.trace("");
        if (isGranted()) {
            onPermissionResult(permission, PackageManager.PERMISSION_GRANTED);
        } else {
            ArrayList<String> permissions = new ArrayList<String>();
            permissions.add(permission);

            // Set callback
            RequestActivityRuntimePermission.addCallback(this);

            // Request permission
            Intent intent = new Intent(getContext(), RequestActivityRuntimePermission.class);
            intent.putStringArrayListExtra(RequestActivityRuntimePermission.PERMISSIONS_EXTRA,
                                           permissions);
            // Launch the request activity in a separate task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            getContext().startActivity(intent);
        }
        return this;
    }

    @androidx.annotation.NonNull
    public String getPermission() {
        return permission;
    }

    @androidx.annotation.Nullable
    public String getRationale() {
        return rationale;
    }

    public int getGrantResult() {
        return grantResult;
    }

    public PermissionRequest setRationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public boolean shouldShowRationale(@androidx.annotation.NonNull Activity activity) {
        boolean show = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                                                         permission);
        // True only when the system suggests a rationale and none was supplied; with a non-empty
        // rationale set, it returns false.
        return show && TextUtils.isEmpty(rationale);
    }
}

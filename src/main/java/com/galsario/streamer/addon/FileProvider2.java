package com.galsario.streamer.addon;

import android.Manifest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.LocalFileOperations;
import com.galsario.streamer.device.LocalFileSystem;
import com.galsario.streamer.device.PropertyStore;
import com.galsario.utils.observable.Observer2;
import com.galsario.utils.permission.ManageExternalStoragePermission;
import com.galsario.utils.permission.Permission;
import com.galsario.utils.permission.PermissionRegistry;

/**
 * The built-in file provider: this device's own storage for file transfer sessions and file
 * pushes. Ready while the app holds storage access (all-files access from Android 11, the
 * storage permission before); a change of that permission in the registry refreshes it.
 */
public class FileProvider2 extends AddonProvider {
    /** Storage roots from the mount points (all-files access). */
    public static final int CATEGORY_MOUNT_POINTS = 0x01;
    /** Storage roots from the public default folders (storage permission only). */
    public static final int CATEGORY_DEFAULT_LOCATIONS = 0x02;

    private static final String CAP_FILE_SYSTEM = "com.galsario.cap.filesystem";
    private static final String CAP_FILE_PUSH = "com.galsario.cap.filepush";

    private final PermissionRegistry registry;
    private final ProviderInfo info = new ProviderInfo.Builder()
            .setKind(AddonType.FILE)
            .setPossible(true)
            .build();
    private final Observer2 permissionObserver = (source, value) -> notifyListener(this);

    public FileProvider2(@NonNull PermissionRegistry registry) {
        this.registry = registry;
        final Permission permission = registry.find(permissionName());
        if (permission != null) {
            permission.addObserver(permissionObserver);
        }
    }

    private static String permissionName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? ManageExternalStoragePermission.MANAGE_EXTERNAL_STORAGE_NAME
                : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    private boolean isStorageGranted() {
        final Permission permission = registry.find(permissionName());
        return permission != null && permission.isGranted();
    }

    /**
     * Which storage roots the granted access reaches, or null without access.
     */
    @Nullable
    public Integer getGrantedCategory() {
        if (!isStorageGranted()) {
            return null;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? CATEGORY_MOUNT_POINTS : CATEGORY_DEFAULT_LOCATIONS;
    }

    @Override
    public ProviderInfo getInfo() {
        return info;
    }

    @Override
    public String getName() {
        return "File";
    }

    @Override
    public AddonStatus createConfig() {
        final AddonStatus status = new AddonStatus(info);
        status.setReady(isStorageGranted());
        status.capabilities.add(CAP_FILE_SYSTEM);
        status.capabilities.add(CAP_FILE_PUSH);
        return status;
    }

    @Override
    protected PropertyStore createFileSystem() {
        return new LocalFileSystem();
    }

    @Override
    protected FileVerifier createInputSource() {
        return new LocalFileOperations();
    }
}

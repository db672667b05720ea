/*
 * Maps integer permission types to ToolSpec objects that list the Android permission names each
 * storage or media type needs, and maps single permission names to Permission checkers through the
 * nested PermissionFactory. Every API-level decision reads an SdkVersionRepo instead of
 * Build.VERSION directly, so tests can supply a fake level through the withVersionRepo methods.
 * The repo is fixed when a spec is constructed, and the manage-type constructors throw below their
 * minimum level. Callers are therefore expected to ask isPermissionTypeSupported before create.
 */
package com.galsario.streamer.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.VisibleForTesting;

import com.galsario.utils.permission.ContextPermission;
import com.galsario.utils.permission.ManageExternalStoragePermission;
import com.galsario.utils.permission.Permission;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionManager implements ToolSpec.SpecFactory {

    /**
     * Type codes accepted by create and isPermissionTypeSupported, and the values allowed by
     * SourceOnlyMarker.
     */
    public static final int TYPE_WRITE_EXTERNAL_STORAGE = 0;
    public static final int TYPE_MANAGE_EXTERNAL_STORAGE = 1;
    public static final int TYPE_MANAGE_MEDIA = 2;

    private static final Logger LOG = LoggerFactory.getLogger("ST-File");


    /**
     * Default repo, which reports the running device's level; it is public and non-final, so it
     * can be replaced, but instances that already copied it keep the old one.
     */
    public static SdkVersionRepo SDK_VERSION_REPO = new SdkVersionRepo() {
        @Override
        public int getSdkInt() {
            return Build.VERSION.SDK_INT;
        }
    };

    /**
     * Copied from SDK_VERSION_REPO when the manager is constructed, so a later reassignment of the
     * static field does not reach this instance.
     */
    private SdkVersionRepo versionRepo = SDK_VERSION_REPO;

    @Override
    public ToolSpec create(int type) throws RuntimeException {
        // Any value other than the two manage types, including an unknown code such as 7, falls to
        // the default and yields WriteStoragePermission, while isPermissionTypeSupported returns
        // false for that same code. The manage branches throw RuntimeException when the repo
        // reports a level below their minimum.
        switch (type) {
            case TYPE_MANAGE_EXTERNAL_STORAGE:
                return new ManageStoragePermission(versionRepo);
            case TYPE_MANAGE_MEDIA:
                return new ManageMediaPermission(versionRepo);
            default:
                return new WriteStoragePermission();
        }
    }
    
    /**
     * Replaces the level source for this manager and returns it for chaining; it affects only
     * specs created afterwards.
     */
    @VisibleForTesting
    public PermissionManager withVersionRepo(SdkVersionRepo versionRepo) {
        this.versionRepo = versionRepo;
        return this;
    }

    /**
     * Unlike create, this never throws: it reports R (API 30) or later for manage storage, S (API
     * 31) or later for manage media, always true for write storage, and false for any other code.
     */
    public boolean isPermissionTypeSupported(int type) {
        final int sdkInt = versionRepo.getSdkInt();
        switch (type) {
            case TYPE_MANAGE_EXTERNAL_STORAGE:
                return sdkInt >= Build.VERSION_CODES.R;
            case TYPE_MANAGE_MEDIA:
                return sdkInt >= Build.VERSION_CODES.S;
            case TYPE_WRITE_EXTERNAL_STORAGE:
                return true;
            default:
                return false;
        }
    }

    public interface SdkVersionRepo {
        int getSdkInt();
    }


    /**
     * Shared base that falls back to SDK_VERSION_REPO when it is given a null repo, so subclasses
     * can always call versionRepo.getSdkInt().
     */
    private abstract static class BasePermission implements ToolSpec {
        protected final SdkVersionRepo versionRepo;

        public BasePermission(SdkVersionRepo versionRepo) {
            if (versionRepo == null) {
                this.versionRepo = SDK_VERSION_REPO;
            } else {
                this.versionRepo = versionRepo;
            }
        }
    }

    /**
     * The only spec with no level check and no repo; both getNames and get return a new
     * one-element array holding WRITE_EXTERNAL_STORAGE.
     */
    public static class WriteStoragePermission implements ToolSpec {
        @Override
        public String[] getNames() {
            String[] names = new String[1];
            names[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            return names;
        }

        @Override
        public String[] get() {
            return getNames();
        }

        @Override
        public String[] getIntent() {
            // No intent-style permission is attached to plain write storage.
            return null;
        }

        @Override
        public int getType() {
            return TYPE_WRITE_EXTERNAL_STORAGE;
        }
    };

    public static class ManageStoragePermission extends BasePermission {
        /**
         * Construction fails below R, so for any instance that exists the level checks in get and
         * getIntent pass unless the repo later reports a different value.
         */
        public ManageStoragePermission(SdkVersionRepo versionRes) throws RuntimeException {
            super(versionRes);
            if (this.versionRepo.getSdkInt() < Build.VERSION_CODES.R) {
                throw new RuntimeException("Android supported \"MANAGE_EXTERNAL_STORAGE\" since API " + Build.VERSION_CODES.R);
            }
        }

        @Override
        public String[] getNames() {
            // This type has no runtime-requestable names; its only entry comes from get and
            // getIntent.
            return null;
        }

        @Override
        public String[] get() {
            // get and getIntent return the same one-element array contents,
            // MANAGE_EXTERNAL_STORAGE.
            if (this.versionRepo.getSdkInt() >= Build.VERSION_CODES.R) {
                String[] names = new String[1];
                names[0] = Manifest.permission.MANAGE_EXTERNAL_STORAGE;
                return names;
            }
            return null;
        }

        @Override
        public String[] getIntent() {
            if (this.versionRepo.getSdkInt() >= Build.VERSION_CODES.R) {
                String[] names = new String[1];
                names[0] = Manifest.permission.MANAGE_EXTERNAL_STORAGE;
                return names;
            }
            return null;
        }

        @Override
        public int getType() {
            return TYPE_MANAGE_EXTERNAL_STORAGE;
        };
    }

    public static class ManageMediaPermission extends BasePermission {
        /**
         * Uses the device level, so it throws on a device below S.
         */
        public ManageMediaPermission() throws RuntimeException {
            this(SDK_VERSION_REPO);
        }
        public ManageMediaPermission(SdkVersionRepo versionRes) throws RuntimeException {
            super(versionRes);
            if (this.versionRepo.getSdkInt() < Build.VERSION_CODES.S) {
                throw new RuntimeException("Android supported \"MANAGE_MEDIA\" since API " + Build.VERSION_CODES.S);
            }
        }

        @Override
        public String[] getNames() {
            // From TIRAMISU (API 33) on, the three granular media read permissions replace the
            // single READ_EXTERNAL_STORAGE; on API 31 or 32 only the latter is returned.
            if (this.versionRepo.getSdkInt() >= Build.VERSION_CODES.TIRAMISU) {
                return new String[] {
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_IMAGES
                };
            } else {
                String[] names = new String[1];
                names[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                return names;
            }
        }

        @Override
        public String[] get() {
            // Concatenates getNames then getIntent: on API 33 this gives four entries ending in
            // MANAGE_MEDIA, on API 31 it gives READ_EXTERNAL_STORAGE then MANAGE_MEDIA.
            if (this.versionRepo.getSdkInt() >= Build.VERSION_CODES.S) {
                List<String> names = new ArrayList<>();
                Collections.addAll(names, getNames());
                Collections.addAll(names, getIntent());
                return names.toArray(new String[0]);
            }
            return null;
        }

        @Override
        public String[] getIntent() {
            if (this.versionRepo.getSdkInt() >= Build.VERSION_CODES.S) {
                String[] names = new String[1];
                names[0] = Manifest.permission.MANAGE_MEDIA;
                return names;
            }
            return null;
        }

        @Override
        public int getType() {
            return TYPE_MANAGE_MEDIA;
        };
    }

    /**
     * Builds one Permission per permission name for the given Context, returning null for a null
     * name, a name not listed in the switch, or a manage permission below its API level.
     */
    public static class PermissionFactory implements Permission.PermissionFactory {

        private SdkVersionRepo versionRepo = SDK_VERSION_REPO;
        private final Context context;

        public PermissionFactory(Context context) {
            this.context = context;
        }

        @Override
        public Permission create(String permission) {
            if (permission == null) {
                return null;
            }

            final int sdkInt = versionRepo.getSdkInt();
            Permission create = null;
            // The fully qualified ManageMediaPermission below is needed because the nested class
            // of the same name in PermissionManager would otherwise shadow the imported one.
            switch (permission) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    create = new ContextPermission(context, permission);
                    break;
                case Manifest.permission.READ_MEDIA_IMAGES:
                case Manifest.permission.READ_MEDIA_AUDIO:
                case Manifest.permission.READ_MEDIA_VIDEO:
                    create = new ContextPermission(context, permission);
                    break;
                // For both manage permissions a level below the minimum leaves create as null, so
                // the caller gets null rather than an exception.
                case Manifest.permission.MANAGE_MEDIA:
                    if (sdkInt >= Build.VERSION_CODES.S) {
                        // support since android 12(SDK 31)
                        create = new com.galsario.utils.permission.ManageMediaPermission(context);
                    }
                    break;
                case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                    if (sdkInt >= Build.VERSION_CODES.R) {
                        // support since android 11(SDK 30)
                        create = new ManageExternalStoragePermission();
                    }
                    break;
            }
            return create;
        }

        public PermissionFactory withVersionRepo(SdkVersionRepo versionRes) {
            this.versionRepo = versionRes;
            return this;
        }
    }


    /**
     * Lint-only annotation restricting an int to the three type codes; SOURCE retention means it
     * is dropped before runtime.
     */
    @IntDef(value = {
            TYPE_WRITE_EXTERNAL_STORAGE,
            TYPE_MANAGE_EXTERNAL_STORAGE,
            TYPE_MANAGE_MEDIA
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface SourceOnlyMarker {}
}

/*
 * Installs or removes an APK by launching the system installer activity and blocking the calling
 * thread until a matching package broadcast arrives or five minutes pass. The base class returns
 * -100 from both operations. ActivityPackageInstaller registers a new InstallReceiver for each
 * call, starts the activity, and waits on a per-operation lock that the receiver notifies. It
 * always unregisters the receiver afterwards. A result of 0 means a matching broadcast was seen;
 * -1 means none came in time or the wait was interrupted.
 */
package com.galsario.streamer.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageInstaller {
    private final static Logger LOG = LoggerFactory.getLogger("ST-SRS");

    /**
     * Default result for both operations when no installer subclass is used.
     */
    public int install(File file, boolean replace) {
        return -100;
    }

    public int uninstall(String packageName) {
        return -100;
    }

    public static class ActivityPackageInstaller extends PackageInstaller {
        private final Context context;
        private final Object installLock = new Object();
        private final Object uninstallLock = new Object();

        public ActivityPackageInstaller(Context context) {
            this.context = context;
        }

        @Override
        public int install(File file, boolean replace) {
            LOG.trace("");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Before Android N a file URI is handed over directly; from N on, a FileProvider
            // content URI with authority "<package>.provider" and a read grant is needed, because
            // exposing file URIs to other apps throws there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            } else {
                Uri uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }

            // The receiver is registered before the activity starts, so a fast broadcast is not
            // missed.
            InstallReceiver receiver = new InstallReceiver();
            IntentFilter filter = new IntentFilter();
            // The filter matches only by action and scheme, so an add or replace broadcast for any
            // package ends the wait.
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            // Registered without a handler, so onReceive runs on the main thread; install must
            // therefore be called from another thread, or the notify cannot arrive until the
            // timeout.
            context.registerReceiver(receiver, filter);

            context.startActivity(intent);

            synchronized (installLock) {
                try {
                    // The broadcast may come before this wait starts.
                    if (receiver.resultCode != 0) {
                        // Waits at most 5 × 60000 = 300000 ms; if the timeout passes with no
                        // broadcast, resultCode stays -1.
                        installLock.wait(5 * DateUtils.MINUTE_IN_MILLIS);
                    }
                    return receiver.resultCode;
                } catch (InterruptedException e) {
                    return -1;
                } finally {
                    // Unregistering in finally covers success, timeout and interruption alike.
                    context.unregisterReceiver(receiver);
                }
            }
        }

        @Override
        public int uninstall(String packageName) {
            // ACTION_DELETE with a package: URI opens the system uninstall prompt for that
            // package.
            Uri uri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            InstallReceiver receiver = new InstallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            context.registerReceiver(receiver, filter);

            context.startActivity(intent);

            synchronized (uninstallLock) {
                try {
                    // The broadcast may come before this wait starts.
                    if (receiver.resultCode != 0) {
                        uninstallLock.wait(5 * DateUtils.MINUTE_IN_MILLIS);
                    }
                    return receiver.resultCode;
                } catch (InterruptedException e) {
                    return -1;
                } finally {
                    context.unregisterReceiver(receiver);
                }
            }
        }

        /**
         * One instance is created per call; resultCode starts at -1 and becomes 0 on a matching
         * action, and the receiver notifies the lock that belongs to the action it received.
         */
        private class InstallReceiver extends BroadcastReceiver {
            int resultCode = -1;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ||
                        Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                    String path = intent.getDataString();
                    LOG.info("install success:{}", path);
                    resultCode = 0;
                    synchronized (installLock) {
                        installLock.notifyAll();
                    }
                }
                if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                    String path = intent.getDataString();
                    LOG.info("uninstall success:{}", path);
                    resultCode = 0;
                    synchronized (uninstallLock) {
                        uninstallLock.notifyAll();
                    }
                }
            }
        }
    }
}

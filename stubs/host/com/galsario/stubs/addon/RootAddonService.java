/*
 * Stands in for the root add-on APK's bound shell service (action
 * com.galsario.streamer.addon.root.BIND, interface com.galsario.streamer.addon.root.IRootShell),
 * which runs shells as root for the streamer. In process: each open starts a real /bin/sh of the
 * host and names it; what is written goes to the shell's input, its output (with errors) comes
 * back through a pipe descriptor, and close ends the shell.
 */
package com.galsario.stubs.addon;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RootAddonService extends Binder {
    public static final String ACTION = "com.galsario.streamer.addon.root.BIND";
    private static final String DESCRIPTOR = "com.galsario.streamer.addon.root.IRootShell";

    /** Running shells by id. */
    public final Map<String, Process> shells = new ConcurrentHashMap<>();

    public RootAddonService() {
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        try {
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: {
                    final Process shell = new ProcessBuilder("/bin/sh").redirectErrorStream(true).start();
                    final String id = UUID.randomUUID().toString();
                    shells.put(id, shell);
                    reply.writeNoException();
                    reply.writeString(id);
                    return true;
                }
                case 1: {
                    final Process shell = shells.get(data.readString());
                    reply.writeNoException();
                    if (shell == null) {
                        reply.writeInt(0);
                        return true;
                    }
                    final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                    final Thread pump = new Thread(() -> {
                        try (InputStream in = shell.getInputStream();
                             OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                            final byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                out.flush();
                            }
                        } catch (IOException ignored) {
                            // the shell ended or the reader went away
                        }
                    }, "root-shell-output");
                    pump.setDaemon(true);
                    pump.start();
                    reply.writeInt(1);
                    pipe[0].writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 2: {
                    final Process shell = shells.get(data.readString());
                    final byte[] bytes = data.createByteArray();
                    if (shell != null) {
                        shell.getOutputStream().write(bytes);
                        shell.getOutputStream().flush();
                    }
                    reply.writeNoException();
                    return true;
                }
                default: {
                    final Process shell = shells.remove(data.readString());
                    if (shell != null) {
                        shell.destroy();
                    }
                    reply.writeNoException();
                    return true;
                }
            }
        } catch (IOException e) {
            reply.writeException(new IllegalStateException(e.getMessage()));
            return true;
        }
    }
}

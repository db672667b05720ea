package compat;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.IActivityManager;
import android.content.pm.IPackageManager;
import android.hardware.input.InputManager;
import android.os.Build;

import androidx.app.b_2;
import androidx.app.d_2;
import androidx.app.e_2;
import androidx.app.f_2;
import androidx.app.g_2;
import androidx.app.h_2;
import androidx.app.i_2;
import androidx.app.j_2;
import androidx.app.k_2;

import java.lang.reflect.Constructor;

public class CompatFactory {
    public static k_2 createActivityManager() throws Throwable {
        return wrapActivityManager(ActivityManagerNative.getDefault());
    }

    /**
     * Checks run from the newest level down. Testing M first would also catch O and later, so the
     * O branch would never be reached.
     */
    public static k_2 wrapActivityManager(IActivityManager instance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new j_2(instance);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new i_2(instance);
        } else {
            return new h_2(instance);
        }
    }

    public static b_2 wrapLegacyActivityManager(ActivityManager instance) {
        return new androidx.app.a_2(instance);
    }

    /**
     * Builds a new ActivityThread on every call. Reflection failures propagate as the declared
     * Throwable.
     */
    public static g_2 createActivityThreadCompat()
            throws Throwable {
        // The ActivityThread constructor is hidden, so it is opened up by reflection.
        Constructor<ActivityThread> method = ActivityThread.class
                .getDeclaredConstructor();
        method.setAccessible(true);
        return wrapActivityThread(method.newInstance());
    }

    /**
     * Same newest-first order: O and later, then N through N_MR1, then everything older.
     */
    public static g_2 wrapActivityThread(ActivityThread instance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new f_2(instance);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new e_2(instance);
        } else {
            return new d_2(instance);
        }
    }

    public static androidx.hardware.input.b_2 createInputManager() throws Throwable {
        return wrapInputManager(InputManager.getInstance());
    }

    public static androidx.hardware.input.b_2 wrapInputManager(InputManager instance) {
        return new androidx.hardware.input.a_2(instance);
    }

    public static androidx.content.pm.b_2 createPackageManager() throws Throwable {
        return wrapPackageManager(ActivityThread.getPackageManager());
    }

    public static androidx.content.pm.b_2 wrapPackageManager(IPackageManager instance) throws Throwable {
        return new androidx.content.pm.a_2(instance);
    }
}

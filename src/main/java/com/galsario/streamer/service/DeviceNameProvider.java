package com.galsario.streamer.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import provider.Provider;

public class DeviceNameProvider extends ValueProvider {
    public static final String SOURCE_NAME = "System";
    private final Context context;

    public DeviceNameProvider(Context context) {
        super();
        this.context = context;
    }

    public DeviceNameProvider(Provider<String> base, Context context) {
        super(base);
        this.context = context;
    }

    @Override
    public String get() {
        // Settings.Global.DEVICE_NAME exists only from API 25 (N_MR1), so older releases go
        // straight to getDefault().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            // An empty setting or the literal "unknown" counts as no name and also falls through
            // to getDefault().
            if (!TextUtils.isEmpty(name) && !"unknown".equals(name)) {
                return name;
            }
        }
        return getDefault();
    }
}

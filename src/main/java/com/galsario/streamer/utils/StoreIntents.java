/*
 * Builds view intents that open an app's store page, first by the market scheme and then by the
 * web page. getResolvableStoreIntents keeps only those that some installed activity can handle.
 */
package com.galsario.streamer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class StoreIntents {
    @NonNull
    public static List<Intent> buildStoreIntents(String appid) {
        List<Intent> list = new ArrayList<>();
        // A null or empty appid yields an empty list.
        if (!TextUtils.isEmpty(appid)) {
            {
                Uri uri = Uri.parse("market://details?id=" + appid);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                list.add(intent);
            }
            {
                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + appid);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                list.add(intent);
            }
        }
        return list;
    }

    @NonNull
    public static List<Intent> getResolvableStoreIntents(Context context, String appid) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : buildStoreIntents(appid)) {
            // The order is kept, so the market intent comes first when both resolve.
            if (!context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                list.add(intent);
            }
        }
        return list;
    }
}

/*
 * Picks a FormatBuilder for a video mime type and frame size by the runtime API level: level 29
 * and above get MediaFormatBuilder, and lower levels get LegacyFormatBuilder.
 */
package com.galsario.media.video;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class FormatBuilderFactory {
    public static FormatBuilder createFormatBuilder(@NonNull String mime, int width, int height) {
        if (Build.VERSION.SDK_INT >= 29) {
            return new MediaFormatBuilder(mime, width, height);
        }
        return new LegacyFormatBuilder(mime, width, height);
    }
}

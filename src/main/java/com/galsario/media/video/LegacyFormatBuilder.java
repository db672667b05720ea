/*
 * Collects named format values and hands out MediaFormat candidates that shed those values one at
 * a time. Each pop builds a video format from the mime type and size with every remaining value,
 * then drops the newest value in insertion order. Once the values run out it returns a bare
 * format, and after that only null. size reports how many pops remain, so a caller can retry
 * configuration with ever simpler formats.
 */
package com.galsario.media.video;

import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class LegacyFormatBuilder implements FormatBuilder {
    private final String mime;
    private final int width;
    private final int height;

    /**
     * Pops left before null: values.size() + 1 while values remain, 1 when only the bare format is
     * left, and 0 once exhausted.
     */
    private int stepCount;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public LegacyFormatBuilder(String mime, int width, int height) {
        this.mime = mime;
        this.width = width;
        this.height = height;
        stepCount = 1;
    }

    @Override
    public void setFormatValue(@Nullable String name, @Nullable Object value) {
        if (name!= null && value != null) {
            values.put(name, value);
            // Null names or values are ignored and leave the count unchanged. Putting an existing
            // key again keeps its first position in the LinkedHashMap, so removal order follows
            // first insertion.
            this.stepCount = values.size()+1;
        }
    }

    @Override
    public @Nullable MediaFormat pop() {
        if (stepCount == 1) {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            stepCount--;
            return format;
        } else if (stepCount > 1) {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                // value kinds: 1 integer, 2 long, 3 float, 4 string, 5 byte buffer
                switch (ValueTypes.typeOf(entry.getValue())) {
                    case 1:
                        format.setInteger(entry.getKey(), (Integer)entry.getValue());
                        break;
                    case 3:
                        format.setFloat(entry.getKey(), (Float)entry.getValue());
                        break;
                    case 2:
                        format.setLong(entry.getKey(), (Long)entry.getValue());
                        break;
                    case 4:
                        format.setString(entry.getKey(), (String)entry.getValue());
                        break;
                    case 5:
                        format.setByteBuffer(entry.getKey(), (ByteBuffer)entry.getValue());
                        break;
                }
            }
            // Removes the entry the iterator returned last, which is the newest key. With keys a
            // then b, the pops give a+b, then a, then the bare format, then null.
            it.remove();
            --stepCount;
            return format;
        } else {
            return null;
        }
    }

    @Override
    public int size() {
        return stepCount;
    }
}

/*
 * Builds an Android video MediaFormat key by key and can undo the puts in reverse order. Each
 * accepted put pushes its key on a stack and sets both depth and committedDepth to the stack size
 * plus one. The first pop returns the format unchanged, each further pop removes the most recently
 * put key, and once depth reaches 0 pop returns null. Example: after two puts depth is 3;
 * successive pops leave depth 2 with both keys, 1 without the second, 0 without either, then
 * return null.
 */
package com.galsario.media.video;

import android.media.MediaFormat;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.EmptyStackException;
import java.util.Stack;

@RequiresApi(api = 29)
public class MediaFormatBuilder implements FormatBuilder {
    private final Stack<String> keyStack = new Stack<>();
    private final MediaFormat format;
    private int depth;
    private int committedDepth;

    public MediaFormatBuilder(String mime, int width, int height) {
        format = MediaFormat.createVideoFormat(mime, width, height);
        depth = 1;
        committedDepth = depth;
    }

    @Override
    public void put(@Nullable String key, @Nullable Object value) {
        // Null keys or values are ignored without touching the stack; values of types other than
        // the five handled below make ValueTypes.typeOf throw.
        if (key == null || value == null) {
            return;
        }

        // type codes from ValueTypes.typeOf
        switch (ValueTypes.typeOf(value)) {
            case 1:
                format.setInteger(key, (Integer) value);
                break;
            case 2:
                format.setLong(key, (Long) value);
                break;
            case 3:
                format.setFloat(key, (Float) value);
                break;
            case 4:
                format.setString(key, (String) value);
                break;
            case 5:
                format.setByteBuffer(key, (ByteBuffer) value);
                break;

            default:
                return;
        }

        keyStack.push(key);
        depth = keyStack.size() + 1;
        committedDepth = keyStack.size() + 1;
    }

    @Nullable
    @Override
    public MediaFormat pop() {
        if (depth == committedDepth) {
            depth--;
            return format;
        }

        if (depth == 0) {
            return null;
        }

        // If the stack is already empty the exception is swallowed and depth still drops.
        try {
            final String removeKey = keyStack.pop();
            format.removeKey(removeKey);
        } catch (EmptyStackException ignored) {
        }
        depth--;

        return format;
    }

    @Override
    public int size() {
        return depth;
    }
}

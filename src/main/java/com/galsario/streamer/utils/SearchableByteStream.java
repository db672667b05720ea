/*
 * Collects written bytes and lets a caller search them for a byte pattern and remove a leading
 * run. Every method locks on the stream, as ByteArrayOutputStream's own writes do.
 */
package com.galsario.streamer.utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class SearchableByteStream extends ByteArrayOutputStream {
    public synchronized int indexOfByte(byte search) {
        return indexOfBytes(new byte[] { search });
    }

    public synchronized int indexOfBytes(byte[] search) {
        // Scans only the valid bytes up to count, not the whole buffer; an empty pattern matches
        // at 0.
        for (int i = 0; i <= count - search.length; i++) {
            boolean found = true;
            for (int j = 0; j < search.length; j++) {
                if (buf[i + j] != search[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * size must lie between 0 and count. The first size bytes are returned and the rest move to
     * the front.
     */
    public synchronized byte[] drain(int size) {
        byte[] result = Arrays.copyOf(buf, size);
        System.arraycopy(buf, size, buf, 0, count - size);
        count -= size;
        return result;
    }

}

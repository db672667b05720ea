/*
 * Decodes a byte stream as UTF-8 and writes a filtered copy of the text to another descriptor.
 * open() starts a thread running pumpOutput, which reads the input in 4096-byte chunks and passes
 * each chunk to feed(). decodeByte() assembles sequences in utf8Buffer and hands each code point
 * to emitCodePoint(), which drops most control characters and sends the rest to writeCodePoint()
 * to be re-encoded. The decoder state lasts across chunks, so a sequence split between two reads
 * still decodes. close() only clears the running flag, which the pump checks before each read.
 */
package com.galsario.streamer.schedule;

import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellOutputPipe {
    private final Logger logger = LoggerFactory.getLogger("ST-Platform");
    private OutputStream outputStream;
    /**
     * Emitted in place of malformed, overlong, surrogate or unassigned input.
     */
    public static final int REPLACEMENT_CHAR = 0xFFFD;
    private static final int NUL = 0x00;

    /**
     * Holds the lead byte and the continuation bytes of the sequence being assembled; four bytes
     * is the longest sequence the lead-byte checks accept.
     */
    private final byte[] utf8Buffer = new byte[4];
    /**
     * Count of bytes stored so far, which is also the next write index; it is reset to 0 when a
     * sequence completes or breaks.
     */
    private byte collectedBytes;
    /**
     * Continuation bytes still expected; 0 means the next byte must start a new sequence.
     */
    private byte remainingBytes;
    /**
     * Volatile because open() and close() set it on the caller's thread while the pump thread
     * reads it.
     */
    private volatile boolean running = false;
    private final int baseCount;

    public ShellOutputPipe() {
        baseCount = 0;
        new HandlerThread("data-handle-thread").start();
    }

    /**
     * Does nothing until pumpOutput has set outputStream; a failed write is only logged, so later
     * code points are still attempted.
     */
    private void writeCodePoint(int codePoint) {
        if (outputStream != null) {
            try {
                String s = new String(Character.toChars(codePoint));
                outputStream.write(s.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                logger.error("write code point failed!", e);
            }
        }
    }

    /**
     * The loop ends at end of input, when running is false before a read, or on an IOException; in
     * each case the finally block closes the output and leaves running false.
     */
    private void pumpOutput(ParcelFileDescriptor out, ParcelFileDescriptor in) {
        try {
            outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(out);
            InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(in);
            byte[] buff = new byte[4096];
            int r;
            // Because running is checked only before a read, the loop exits after close() only
            // once the current blocking read returns.
            while (running && (r = stream.read(buff)) != -1) {
                feed(buff, r);
            }
            running = false;
        } catch (IOException e) {
            logger.warn("io error", e);
        } finally {
            // Closing this AutoCloseOutputStream also closes the descriptor out.
            if (outputStream != null) {
                try {
                    logger.trace("close");
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            running = false;
        }
    }

    /**
     * With no sequence pending, the high bits classify the byte as ASCII or as the lead of a 2-,
     * 3- or 4-byte sequence. While a sequence is pending, each 10xxxxxx byte is appended until
     * remainingBytes reaches 0, and then the code point is assembled and checked.
     */
    private void decodeByte(byte b) {
        if (remainingBytes > 0) {
            if ((b & 0b1100_0000) == 0b1000_0000) {
                utf8Buffer[collectedBytes++] = b;
                remainingBytes--;

                if (remainingBytes == 0) {
                    int byteCount = collectedBytes;
                    // Payload bits of the lead byte: 3 for 11110xxx, 4 for 1110xxxx and 5 for
                    // 110xxxxx.
                    int firstByteMask = (byteCount == 4) ? 0b0000_0111 :
                            (byteCount == 3) ? 0b0000_1111 :
                                    0b0001_1111;

                    // Example: for E2 82 AC the lead gives 0x2, then (0x2 << 6) | 0x02 = 0x82,
                    // then (0x82 << 6) | 0x2C = 0x20AC.
                    int codePoint = utf8Buffer[0] & firstByteMask;
                    for (int i = 1; i < collectedBytes; i++) {
                        codePoint = (codePoint << 6) | (utf8Buffer[i] & 0b0011_1111);
                    }

                    // Rejects values that a shorter sequence could encode; for example, C0 80
                    // decodes to 0 from two bytes and becomes U+FFFD.
                    if ((codePoint <= 0x7F && byteCount > 1) ||
                            (codePoint < 0x7FF && byteCount > 2) ||
                            (codePoint < 0xFFFF && byteCount > 3)) {
                        codePoint = REPLACEMENT_CHAR;
                    }

                    remainingBytes = 0;
                    collectedBytes = 0;
                    // Code points from 0x80 to 0x9F that are decoded here are dropped without
                    // output.
                    if (codePoint < 0x80 || codePoint > 0x9F) {
                        int type = Character.getType(codePoint);
                        // For example, ED A0 80 decodes to 0xD800, whose type is SURROGATE, so it
                        // is replaced.
                        boolean isUnusable = (type == Character.UNASSIGNED || type == Character.SURROGATE);
                        int finalCodePoint = isUnusable ? REPLACEMENT_CHAR : codePoint;
                        emitCodePoint(finalCodePoint);
                    }
                }
            } else {
                // When a non-continuation byte breaks a pending sequence, one U+FFFD is written
                // and that byte is decoded again as a fresh start; for example, E2 41 gives U+FFFD
                // followed by 'A'.
                remainingBytes = 0;
                collectedBytes = 0;
                writeCodePoint(REPLACEMENT_CHAR);
                decodeByte(b);
            }
        } else {
            if ((b & 0b1000_0000) == 0) {
                emitCodePoint(b);
            } else if ((b & 0b1110_0000) == 0b1100_0000) {
                remainingBytes = 1;
                utf8Buffer[collectedBytes++] = b;
            } else if ((b & 0b1111_0000) == 0b1110_0000) {
                remainingBytes = 2;
                utf8Buffer[collectedBytes++] = b;
            } else if ((b & 0b1111_1000) == 0b1111_0000) {
                remainingBytes = 3;
                utf8Buffer[collectedBytes++] = b;
            } else {
                // A stray continuation byte, or a lead byte from F8 to FF, becomes U+FFFD.
                emitCodePoint(REPLACEMENT_CHAR);
            }
        }
    }

    /**
     * Only the first size bytes of data are decoded.
     */
    public void feed(byte[] data, int size) {
        for (int i = 0; i < size; i++) {
            decodeByte(data[i]);
        }
    }

    /**
     * terminal process special character
     */
    public void emitCodePoint(int codePoint) {
        // Below 32, only CR, LF, VT and FF are written: the listed cases end at break and the
        // default branch drops the rest, while everything from 32 up is written.
        switch (codePoint) {
            case 0x00: // NUL
            case 0x18: // CAN
            case 0x1A: // SUB
            case 0x1B: // ESC
            case 0x07: // Bell
            case 0x08: // Backspace
            case 0x09: // Tab
            case 0x0E:
                break;
            case 0x0D: // CR
            case 0x0A:
            case 0x0B: // VT
            case 0x0C: // FF
                writeCodePoint(codePoint);
                break;
            default:
                if (codePoint >= 32) {
                    writeCodePoint(codePoint);
                }

        }
    }

    /**
     * The arguments are in source-then-destination order, and the lambda swaps them to match
     * pumpOutput(out, in).
     */
    public void open(ParcelFileDescriptor in, ParcelFileDescriptor out) {
        running = true;
        new Thread(() -> this.pumpOutput(out, in)).start();
    }

    /**
     * Neither descriptor is closed and the thread is not interrupted; the pump stops after its
     * next read returns.
     */
    public void close() {
        if (running) {
            running = false;
        }
    }
}

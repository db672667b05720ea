/*
 * Normalizes loudness frame by frame before forwarding audio. For each frame, write measures the
 * peak sample and derives the gain that would bring that peak to targetGain. It caps that gain,
 * smooths it against recent gains, then rewrites every sample into a buffer sized by open, ramping
 * the gain from the previous frame's value. open must run first, since write rejects a zero rate
 * or channel count. Unsigned 8-bit, 16-bit and little-endian 32-bit float samples are handled.
 */
package com.galsario.media.audio;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoGainProcessor extends AudioSink.Forwarder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Gains from at most the last five frames are averaged, and no computed gain may exceed 10.
     */
    static final int WINDOW_SIZE = 5;
    static final double MAX_GAIN = 10.0f;

    private final ArrayList<Double> gainHistory = new ArrayList<>();
    private double previousGain;
    /**
     * Peak level that write aims for, on the normalized 0 to 1 scale.
     */
    private double targetGain = 0.9f;

    private int sampleBits;
    private int sampleRate;
    private int frameSize;
    private int channelCount;
    private ByteBuffer outBuffer;

    public AutoGainProcessor(AudioSink sink) {
        super(sink);
        LOG.trace("");
    }

    public AutoGainProcessor(AudioSink sink, @FloatRange(from = 0.0, to = 1.0) double targetGain) {
        super(sink);

        setTargetGain(targetGain);
    }

    @VisibleForTesting
    static double interpolate(double startGain, double endGain, int position, int samples) {
        final double ratio = 1.0 - 1.0 / samples * (position + 1.0);
        return ratio * startGain + (1.0 - ratio) * endGain;
    }

    @VisibleForTesting
    static byte[] scaleToFloatBytes(float value, double gain) {
        if (gain > 0) {
            value *= gain;
        }

        if (value > 1) {
            value = 1;
        } else if (value < -1) {
            value = -1;
        }

        final int floatBits = Float.floatToIntBits(value);
        return new byte[]{(byte) floatBits, (byte) (floatBits >> 8), (byte) (floatBits >> 16), (byte) (floatBits >> 24)};
    }

    @VisibleForTesting
    static short scaleShortSample(short sample, double gain) {
        if (gain == 0) {
            return sample;
        }

        final int scaleFactor = (int) (gain * 256.0 + 0.5);
        long data = (long) Short.reverseBytes(sample) * scaleFactor + 128;
        data >>= 8;

        // Saturate to the 16-bit range on overflow
        if (data > Short.MAX_VALUE || data < Short.MIN_VALUE) {
            // Saturates by sign. For positive data the shift gives 0, and 0 ^ 32767 = 32767; for
            // negative data it gives -1, and -1 ^ 32767 = -32768.
            data = (data >> 31) ^ Short.MAX_VALUE;
        }

        return Short.reverseBytes((short) data);
    }

    @VisibleForTesting
    static byte scaleByteSample(byte sample, double gain) {
        if (gain == 0) {
            return sample;
        }

        final int scaleFactor = (int) (gain * 256.0 + 0.5);
        long data = ((long) ((sample & 0xFF) - 128) * scaleFactor + 128) >> 8;
        data += 128;

        if (data < 0) {
            data = 0;
        } else if (data > 255) {
            data = 255;
        }
        return (byte) data;
    }

    @VisibleForTesting
    static double normalizeByte(byte sample) {
        final int x = (sample & 0xFF) - 128;
        return x >= 0 ? x / 127.0 : x / -128.0;
    }

    @VisibleForTesting
    static double normalizeShort(short sample) {
        return sample >= 0 ? sample / 32767.0 : sample / -32768.0;
    }

    @Override
    public void open(int sampleRate, int sampleBits, int frameSize, int channelCount) {
        super.open(sampleRate, sampleBits, frameSize, channelCount);

        LOG.trace("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}",
                sampleRate, sampleBits, frameSize, channelCount);
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.frameSize = frameSize;
        this.channelCount = channelCount;
        // Holds one frame of output: frameSize * channelCount * sampleBits / 8 bytes, for example
        // 480 * 2 * 16 / 8 = 1920.
        this.outBuffer = ByteBuffer.allocateDirect(frameSize * channelCount * sampleBits / 8);
    }

    @Override
    public void write(@NonNull AudioFrame frame, @NonNull ByteBuffer buffer) {
        if (channelCount <= 0 || sampleRate <= 0) {
            throw new RuntimeException("Invalid config " + sampleRate + "/" + sampleBits + "/" + frameSize + "/" + channelCount);
        }
        buffer.position(frame.offset);
        outBuffer.position(0);

        final FloatBuffer floatBuffer;
        if (this.sampleBits == 32) {
            // The float view starts at frame.offset, because the position was set just before.
            // order(LITTLE_ENDIAN) also changes the caller's buffer order.
            floatBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        } else {
            floatBuffer = null;
        }

        AudioFrame outframe = frame;
        double maxSample = 0;
        try {
            // The first pass only finds the frame's peak magnitude; for 16-bit, each sample is
            // byte-swapped before it is normalized.
            for (int i = 0; i < frameSize * channelCount; ++i) {
                switch (sampleBits) {
                    case 8:
                        maxSample = Math.max(maxSample, Math.abs(normalizeByte(buffer.get())));
                        break;
                    case 16:
                        maxSample = Math.max(maxSample, Math.abs(normalizeShort(Short.reverseBytes(buffer.getShort()))));
                        break;
                    case 32:
                        if (floatBuffer != null) {
                            maxSample = Math.max(maxSample, Math.abs(floatBuffer.get()));
                        }
                        break;
                    default:
                        throw new RuntimeException("Invalid sample bit " + sampleBits);
                }
            }
            // Silence gives gain 0, which the scaling helpers treat as pass-through. For example,
            // target 0.9 and peak 0.3 give 3.0, while peak 0.05 gives 18, which is capped to 10.
            double currentGain = maxSample > 0 ? targetGain / maxSample : 0;
            currentGain = Math.min(currentGain, MAX_GAIN);

            gainHistory.add(currentGain);
            if (gainHistory.size() > WINDOW_SIZE) {
                gainHistory.remove(0);
            }
            double sumGain = 0.0;
            for (Double gain : gainHistory) {
                sumGain += gain;
            }
            // History keeps the unsmoothed value, but the applied gain is the lower of it and the
            // window average. So gain falls at once and rises only as the average climbs; for
            // example, history 2, 2, 2, 2, 10 gives min(10, 3.6) = 3.6.
            currentGain = Math.min(currentGain, sumGain / gainHistory.size());

            // Both views are rewound so the second pass reads the same samples again.
            buffer.position(frame.offset);
            if (floatBuffer != null) {
                floatBuffer.position(0);
            }

            // i / channelCount is the sample-frame index, so all channels at one instant share one
            // interpolated gain.
            for (int i = 0; i < frameSize * channelCount; ++i) {
                switch (sampleBits) {
                    case 8:
                        outBuffer.put(scaleByteSample(buffer.get(), interpolate(previousGain, currentGain, i / channelCount, frameSize)));
                        break;
                    case 16:
                        outBuffer.putShort(scaleShortSample(buffer.getShort(), interpolate(previousGain, currentGain, i / channelCount, frameSize)));
                        break;
                    case 32:
                        if (floatBuffer != null) {
                            outBuffer.put(scaleToFloatBytes(floatBuffer.get(), interpolate(previousGain, currentGain, i / channelCount, frameSize)));
                        }
                        break;
                    default:
                        throw new RuntimeException("Invalid sample bit " + sampleBits);
                }
            }
            previousGain = currentGain;

            // The forwarded frame keeps the input flags and timestamp, but starts at offset 0 of
            // outBuffer and spans its whole capacity.
            outframe = new AudioFrame(frame.flags, 0, outBuffer.capacity(), frame.timestamp);
        } catch (BufferUnderflowException e) {
            LOG.warn("Invalid data - {}", e.getMessage());
        }
        super.write(outframe, outBuffer);
    }

    public void setTargetGain(@FloatRange(from = 0, to = 1) double volume) {
        targetGain = volume;
    }
}

package bytes;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * MediaCodec buffer access across API levels and the AAC header fields (ISO 14496-3) the AAC and
 * FLAC codecs write.
 */
public class CodecBufferUtil {

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    /**
     * Index of the rate in the AAC sampling frequency table; 15 (explicit frequency) for a rate
     * the table lacks.
     */
    public static int getSampleRateIndex(int sampleRate) {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        return 15;
    }

    /**
     * AAC channel configuration: 1 to 6 channels map to themselves, 8 (7.1) to 7, any other count
     * to 0 (defined in the stream).
     */
    public static int getChannelConfig(int channels) {
        if (channels >= 1 && channels <= 6) {
            return channels;
        }
        return channels == 8 ? 7 : 0;
    }

    public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        }
        return codec.getInputBuffers()[index];
    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        }
        return codec.getOutputBuffers()[index];
    }
}

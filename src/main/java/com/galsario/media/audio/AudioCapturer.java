/*
 * Captures PCM from an Android AudioRecord on a background thread and pushes each read to the sink
 * as a timestamped frame. startCapture picks the encoding and channel mask and builds the
 * recorder, through a builder on API 23+ and with playback capture on API 29+. It then attaches
 * echo cancellation and, for voice-communication sources, gain control and noise suppression,
 * before starting the recording and the reader thread. stopCapture reverses this: it stops the
 * recorder, interrupts and joins the thread, then releases the effects and the recorder. A
 * registered listener hears the recording state after each start and stop.
 */
package com.galsario.media.audio;

import android.Manifest;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioCapturer extends AudioRecordSource {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Receives whether the recorder is in the recording state, plus its audio session id, after
     * startCapture and after stopCapture.
     */
    public interface RecordingStateListener {
        public void onRecordingStateChanged(boolean recording, int audioSessionId);
    }

    /**
     * Static switches shared by all instances and read only inside startCapture, so a change
     * applies to the next capture. An effect is still added only when the device reports it
     * available.
     */
    public static boolean aecEnabled = true;
    public static boolean agcEnabled = true;
    public static boolean nsEnabled = true;

    private AudioRecord recorder;

    private Thread recordThread;
    /**
     * Effects attached to the current recorder's session; stopCapture releases each one and clears
     * the list.
     */
    private final List<AudioEffect> effects = new ArrayList<>();
    private RecordingStateListener listener;

    private final AudioSourceType source;

    /**
     * Reads one frame's worth of bytes per pass and forwards it. The thread ends when it is
     * interrupted between reads, when read returns a negative error code, or when a read throws.
     */
    private class RecordingThread extends Thread {
        private final int bufferSize;

        public RecordingThread(int bufferSize) {
            super("AudioRec");
            this.bufferSize = bufferSize;
        }

        @Override
        public void run() {
            LOG.debug("+");
            // One direct buffer is allocated once and refilled on every read, so a sink must use
            // the data before write returns.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
            try {
                for (; !isInterrupted(); ) {
                    int numBytes = recorder.read(buffer, bufferSize);
                    // A negative count is an AudioRecord error code and stops the thread; a read
                    // of zero bytes is skipped without writing.
                    if (numBytes < 0) {
                        LOG.warn("failed to read from recorder - {}", numBytes);
                        break;
                    }

                    if (numBytes > 0) {
                        final AudioSink sink = getSink();
                        if (sink != null) {
                            final long timestampUs;
                            // On API 24+ the timestamp comes from the recorder's monotonic
                            // timestamp; otherwise it is the system nano clock at read time. Both
                            // are converted to microseconds with rounding, so 1,234,567,890 ns
                            // becomes 1,234,568 µs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                final AudioTimestamp audioTimestamp = new AudioTimestamp();
                                recorder.getTimestamp(audioTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
                                timestampUs = Math.round(audioTimestamp.nanoTime / 1000.0);
                            } else {
                                timestampUs = Math.round(System.nanoTime() / 1000.0);
                            }
                            sink.write(new AudioFrame(0, 0, numBytes, timestampUs), buffer);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.warn("failed to record audio - {}", e.getMessage());
            }
            LOG.debug("-");
        }
    }

    /**
     * Requires a non-null recorder; the state and session id are read even when no listener is
     * set.
     */
    private void notifyRecordingState() {
        final boolean isRecording = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        final int audioSessionId = recorder.getAudioSessionId();
        if (listener != null) {
            listener.onRecordingStateChanged(isRecording, audioSessionId);
        }
    }

    /**
     * Queries the device's audio effect descriptors only to log their names. A failure is logged
     * and does not stop construction.
     */
    public AudioCapturer(AudioSourceType source) {
        super(source);
        LOG.trace("");

        this.source = source;
        try {
            final AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
            LOG.debug("AudioEffects={}", effects != null ? effects.length : 0);
            for (int i = 0; effects != null && i < effects.length; ++i) {
                LOG.debug("AudioEffects[" + i + "]=" + effects[i].name);
            }
        } catch (Exception e) {
            LOG.warn("Failed to query audio effects - {}", e.getMessage());
        }
    }

    @Override
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean startCapture(int sampleRate, int sampleBits, int frameSize, int channelCount) throws IllegalArgumentException, UnsupportedOperationException {
        LOG.trace("sampleRate:{} sampleDepth:{} samplePerFrame:{} channelCount:{}",
                sampleRate, sampleBits, frameSize, channelCount);

        // initialization
        final int channels = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Any channel count other than 2 records mono. Sample sizes map 8 to 8-bit PCM, 16 to
        // 16-bit and 32 to float, and any other size falls back to 16-bit.
        final int audioFormat;
        switch (sampleBits) {
            case 8:
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 32:
                audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
                break;
            default:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
        }
        // On both branches below, the recorder is created with twice this minimum size for the
        // chosen rate, layout and encoding.
        final int minBuffSize = AudioRecord.getMinBufferSize(sampleRate, channels, audioFormat);
        final int audioSource = source.getValue();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioRecord.Builder builder = AudioRecordBuilderFactory.createAudioRecordBuilder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channels)
                            .build())
                    .setBufferSizeInBytes(2 * minBuffSize);
            // On API 29+, a PlaybackCaptureSource records media playback through its
            // MediaProjection, matching USAGE_MEDIA only, instead of setting a numeric audio
            // source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    source instanceof AudioSourceType.PlaybackCaptureSource) {
                final AudioSourceType.PlaybackCaptureSource playSource = (AudioSourceType.PlaybackCaptureSource) source;
                builder.setAudioPlaybackCaptureConfig(
                        PlaybackCaptureConfigFactory.createPlaybackCaptureConfigBuilder(playSource.getProjection())
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .build());
            } else {
                builder.setAudioSource(audioSource);
            }
            try {
                recorder = builder.build();
            } catch (UnsupportedOperationException err) {
                StringBuilder errDesc = new StringBuilder("Failed to build AudioRecord - " + err.getMessage());
                errDesc.append("\naudioSource:").append(audioSource)
                        .append(" audioFormat:").append(audioFormat)
                        .append(" sampleRate:").append(sampleRate)
                        .append(" channelConfig:").append(channels)
                        .append(" minBuffSize:").append(minBuffSize);
                throw new UnsupportedOperationException(errDesc.toString());
            }
        } else {
            recorder = new AudioRecord(audioSource, sampleRate,
                    channels,
                    audioFormat,
                    2 * minBuffSize);
        }
        // Echo cancellation applies to every source. A created effect is enabled only if it is not
        // already on, and a setEnabled result of 0 means success.
        if (AcousticEchoCanceler.isAvailable()) {
            final AcousticEchoCanceler aec = aecEnabled ? AcousticEchoCanceler.create(recorder.getAudioSessionId()) : null;
            if (aec != null) {
                int resultCode;
                if (!aec.getEnabled()) {
                    resultCode = aec.setEnabled(true);
                    LOG.info("Recorder AEC enable {}", resultCode == 0 ? "success" : "failed (" + resultCode + ")");
                } else {
                    LOG.info("Recorder AEC enable by default");
                }
                effects.add(aec);
            }
        } else {
            LOG.warn("Recorder AEC not available");
        }
        // Gain control and noise suppression are added only when the source equals
        // VOICE_COMMUNICATION by value, so any instance of the same class and value qualifies.
        if (AudioSourceType.VOICE_COMMUNICATION.equals(source)) {
            if (AutomaticGainControl.isAvailable()) {
                final AutomaticGainControl agc = agcEnabled ? AutomaticGainControl.create(recorder.getAudioSessionId()) : null;
                if (agc != null) {
                    int resultCode;
                    if (!agc.getEnabled()) {
                        resultCode = agc.setEnabled(true);
                        LOG.info("Recorder AGC enable {}", resultCode == 0 ? "success" : "failed (" + resultCode + ")");
                    } else {
                        LOG.info("Recorder AGC enable by default");
                    }
                    effects.add(agc);
                }
            } else {
                LOG.warn("Recorder AGC not available");
            }
            if (NoiseSuppressor.isAvailable()) {
                final NoiseSuppressor ns = nsEnabled ? NoiseSuppressor.create(recorder.getAudioSessionId()) : null;
                if (ns != null) {
                    int resultCode;
                    if (!ns.getEnabled()) {
                        resultCode = ns.setEnabled(true);
                        LOG.info("Recorder ANS enable {}", resultCode == 0 ? "success" : "failed (" + resultCode + ")");
                    } else {
                        LOG.info("Recorder ANS enable by default");
                    }
                    effects.add(ns);
                }
            } else {
                LOG.warn("Recorder ANS not available");
            }
        }
        // If recording cannot start, false is returned before any thread starts; the recorder and
        // effects stay assigned until stopCapture.
        try {
            recorder.startRecording();
        } catch (IllegalStateException e) {
            LOG.warn("failed to start recording - {}", e.getMessage());
            return false;
        }

        // Bytes per read are frames times channels times bytes per sample; for example, 480 * 2 *
        // 16 / 8 = 1920.
        final int bufferSize = frameSize * channelCount * sampleBits / 8;
        LOG.debug("minBuffSize:{} frameSize:{}", minBuffSize, bufferSize);
        recordThread = new RecordingThread(bufferSize);
        recordThread.start();

        notifyRecordingState();

        // Success is judged from the recorder's actual state rather than assumed after
        // startRecording.
        return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override
    protected void stopCapture() {
        LOG.trace("");

        // A failing stop is only logged, so the thread, effects and recorder are still torn down.
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            LOG.warn("failed to stop recording - {}", e.getMessage());
        }

        notifyRecordingState();

        // Joining waits for the reader to finish its last read, so the release below does not run
        // while the thread still uses the recorder.
        if (recordThread != null) {
            recordThread.interrupt();
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                LOG.warn("Failed to join thread - {}", e.getMessage());
            }
            recordThread = null;
        }

        // Effects are released before the recorder whose session they are attached to.
        for (AudioEffect effect : effects) {
            effect.release();
        }
        effects.clear();

        // Requires that startCapture created a recorder.
        recorder.release();
        recorder = null;
    }

    public void setStateListener(RecordingStateListener listener) {
        this.listener = listener;
    }
}

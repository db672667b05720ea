package com.galsario.streamer.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.galsario.media.audio.AudioFrame;
import com.galsario.media.audio.AudioSink;
import com.galsario.streamer.SessionOption;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.streamer.device.AudioSinkHub;
import com.galsario.streamer.openssl.X509Store;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.stubs.engine.ShadowStreamerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A desktop session's AUDIO channel: startCapture builds the CELT encoder through the session's own
 * factory, the session's start attaches it to the capture, and PCM from the capture reaches the
 * sink as encoded packets.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionAudioCaptureTest {

    private StreamerGlobal global;
    private StreamerSession session;

    /** Stands in for the device: 16-bit PCM handed to its sinks through the app's hub. */
    private static class PcmCapture implements AudioCapture {
        final AudioSinkHub hub = new AudioSinkHub();

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public void setMute(AudioSink sink, boolean mute) {
            hub.setSinkMuted(sink, mute);
        }

        @Override
        public void addSink(AudioSink sink) {
            hub.addSink(sink);
        }

        @Override
        public void setFormat(int sampleRate, int sampleBits, int frameSize, int numChannels) {
            hub.open(sampleRate, sampleBits, frameSize, numChannels);
        }

        @Override
        public void removeSink(AudioSink sink) {
            hub.removeSink(sink);
        }

        /** One 10 ms stereo frame of a 440 Hz tone. */
        void feed(long timestamp) {
            ByteBuffer pcm = ByteBuffer.allocate(480 * 2 * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 480; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
                pcm.putShort(s).putShort(s);
            }
            pcm.flip();
            hub.write(new AudioFrame(AudioFrame.FLAG_NONE, 0, pcm.remaining(), timestamp), pcm);
        }
    }

    @Test
    public void audioChannelEncodesCapturedPcmIntoTheSink() {
        StreamerGlobal.StreamerCallback callback = (StreamerGlobal.StreamerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{StreamerGlobal.StreamerCallback.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onSessionCreate2":
                            session = new StreamerSession(global, null, (SessionInfo) args[1], null);
                            break;
                        case "onSessionStart2":
                            session.start();
                            break;
                        case "getVideoSize":
                            return new Point(1280, 720);
                        default:
                            break;
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        global = new StreamerGlobal(RuntimeEnvironment.getApplication(), callback);
        global.initialize("3.7.4.16", new X509Store());
        global.setAddon(new ProviderManager(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper())));
        ShadowStreamerGlobal engine = Shadow.extract(global);
        SessionOption option = new SessionOption();
        option.sessionType = SessionInfo.SessionType.DESKTOP.ordinal();
        option.cSpid = "tech@example.com";
        long id = engine.createSession(option);

        List<String> opened = new ArrayList<>();
        List<long[]> packets = new ArrayList<>();
        AudioSink sink = new AudioSink() {
            @Override
            public void open(int rate, int bits, int size, int numChan) {
                opened.add(rate + " " + bits + " " + size + " " + numChan);
            }

            @Override
            public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
                packets.add(new long[]{info.size, buffer.remaining(), info.timestamp});
            }
        };
        PcmCapture capture = new PcmCapture();
        session.startCapture(StreamerGlobal.ChannelType.AUDIO, capture, sink);
        engine.startSession(id, 1920, 1080);
        assertEquals(List.of("48000 16 480 2"), opened);

        capture.feed(10);
        capture.feed(20);
        assertEquals(2, packets.size());
        for (int i = 0; i < 2; i++) {
            long[] packet = packets.get(i);
            assertTrue(packet[0] > 0 && packet[0] < 480 * 2 * 2);
            assertEquals(packet[0], packet[1]);
            assertEquals(10L * (i + 1), packet[2]);
        }
    }
}

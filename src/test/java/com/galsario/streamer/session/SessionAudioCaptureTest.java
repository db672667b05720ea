package com.galsario.streamer.session;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.os.Build;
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

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A desktop session's audio channels: startCapture builds the encoder through the session's own
 * factory (CELT for AUDIO, Opus for VOICE), the session attaches it to the capture, and a tone
 * from the capture reaches the sink as packets that decode back to the frames' length.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionAudioCaptureTest {

    private StreamerGlobal global;
    private StreamerSession session;
    private ShadowStreamerGlobal engine;
    private long id;
    private final int sdk = Build.VERSION.SDK_INT;
    private final List<AudioFrame> frames = new ArrayList<>();
    private final List<byte[]> packets = new ArrayList<>();
    /** The session's encoder writes its packets here, as into the engine's channel. */
    private final AudioSink sink = new AudioSink() {
        @Override
        public void open(int rate, int bits, int size, int numChan) {
        }

        @Override
        public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
            frames.add(info);
            byte[] packet = new byte[buffer.remaining()];
            buffer.duplicate().get(packet);
            packets.add(packet);
        }
    };

    /** Stands in for the device: 16-bit PCM handed to its sinks through the app's hub. */
    private static class PcmCapture implements AudioCapture {
        final AudioSinkHub hub = new AudioSinkHub();
        int frameSize;
        int channels;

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
            this.frameSize = frameSize;
            this.channels = numChannels;
            hub.open(sampleRate, sampleBits, frameSize, numChannels);
        }

        @Override
        public void removeSink(AudioSink sink) {
            hub.removeSink(sink);
        }

        /** One frame of a 440 Hz tone in the format the session set. */
        void feed(long timestamp) {
            ByteBuffer pcm = ByteBuffer.allocate(frameSize * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < frameSize * channels; i++) {
                pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / 48000.0)));
            }
            pcm.flip();
            hub.write(new AudioFrame(AudioFrame.FLAG_NONE, 0, pcm.remaining(), timestamp), pcm);
        }
    }

    @Before
    public void createSession() {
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
        engine = Shadow.extract(global);
        SessionOption option = new SessionOption();
        option.sessionType = SessionInfo.SessionType.DESKTOP.ordinal();
        option.cSpid = "tech@example.com";
        id = engine.createSession(option);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The desktop's sound: 10 ms stereo frames, CELT-encoded once the session starts; the end frame is passed on. */
    @Test
    public void audioChannelEncodesCapturedPcmIntoTheSink() throws Exception {
        PcmCapture capture = new PcmCapture();
        session.startCapture(StreamerGlobal.ChannelType.AUDIO, capture, sink);
        engine.startSession(id, 1920, 1080);

        capture.feed(10);
        capture.feed(20);
        capture.hub.write(new AudioFrame(AudioFrame.FLAG_END_ABORT, 0, 0, 30), ByteBuffer.allocate(0));
        assertEquals(3, frames.size());
        assertEquals(AudioFrame.FLAG_END_ABORT, frames.get(2).flags);
        assertDecodeTo(480, 2);
    }

    /** A voice call below API 29: the mic's 20 ms mono frames are Opus-encoded once the call is accepted. */
    @Test
    public void voiceChannelEncodesTheMicOnceTheCallIsAccepted() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        PcmCapture capture = new PcmCapture();
        session.startCapture(StreamerGlobal.ChannelType.VOICE, capture, sink);
        session.setVoiceGranted(true);
        session.onVoiceAction(0, 0);
        session.getVoiceCallClient().acceptCall();

        capture.feed(10);
        capture.feed(30);
        assertEquals(2, frames.size());
        assertDecodeTo(960, 1);
    }

    /** Each packet is its frame's size and decodes back to one frame of samples; the first keeps its input's timestamp. */
    private void assertDecodeTo(int frameSize, int channels) throws Exception {
        OpusDecoder decoder = new OpusDecoder(48000, channels);
        short[] out = new short[frameSize * channels];
        for (int i = 0; i < 2; i++) {
            byte[] packet = packets.get(i);
            assertEquals(packet.length, frames.get(i).size);
            assertEquals(frameSize, decoder.decode(packet, 0, packet.length, out, 0, frameSize, false));
        }
        assertEquals(10L, frames.get(0).timestamp);
    }
}

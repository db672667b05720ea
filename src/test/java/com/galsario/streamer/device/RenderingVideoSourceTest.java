package com.galsario.streamer.device;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.media.video.SurfaceListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderingVideoSourceTest {

    /** A session's encoder listening to the relay: keeps each frame it is told of. */
    private static class Client implements VideoRenderer.RendererListener {
        final List<String> frames = new CopyOnWriteArrayList<>();

        @Override
        public void onError(int error) {
            frames.add("reset");
        }

        @Override
        public void onFrame(@NonNull SurfaceListener surface, int width, int height, int rotation, @Nullable Rect crop) {
            frames.add(width + "x" + height + " r" + rotation);
        }

        @Override
        public void onReady() {
        }
    }

    /**
     * The relay the service puts over the device's screen source for timed sessions: the source
     * starts once at the first client's size and renders into the relay's own surface; each
     * client is handed the relay's frames at its own size, a client asking for a quarter turn
     * with width and height swapped; the last client's leave stops the source.
     */
    @Test
    public void relaysTheSourceToEachClientAtItsRotation() throws Exception {
        final List<String> upstream = new CopyOnWriteArrayList<>();
        final VideoRenderer screen = new VideoRenderer() {
            @Override
            public void start(@NonNull RendererListener client, int width, int height, int rotation) {
                upstream.add("start " + width + "x" + height);
            }

            @Override
            public void setListener(@NonNull RendererListener l) {
                super.setListener(l);
                l.onFrame(new SurfaceListener.NoOpSurfaceListener() {
                    @Override
                    public void surfaceAdded(@NonNull Surface surface) {
                        upstream.add("surface");
                    }
                }, 720, 1280, 0, null);
            }

            @Override
            public void clearListener(@NonNull RendererListener l) {
                super.clearListener(l);
                upstream.add("stop");
            }
        };
        final RenderingVideoSource relay = new RenderingVideoSource(screen);
        final Client portrait = new Client();
        final Client turned = new Client();

        relay.start(portrait, 720, 1280, 0);
        relay.setListener(portrait);
        relay.start(turned, 720, 1280, 1);
        relay.setListener(turned);
        for (int wait = 0; wait < 100 && !upstream.contains("surface"); wait++) {
            Thread.sleep(20);
        }
        relay.clearListener(portrait);
        relay.clearListener(turned);

        assertEquals(List.of("start 720x1280", "surface", "stop"), upstream);
        assertEquals(List.of("720x1280 r0", "reset"), portrait.frames);
        assertEquals(List.of("1280x720 r1", "reset"), turned.frames);
    }
}

package com.galsario.media.audio;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PlayerImplSLESTest {

    /**
     * The peer-voice player as StreamerSession drives it: opened before the decoder tells the
     * format, muted by default, then unmuted by the voice call; only unmuted frames reach the
     * engine.
     */
    @Test
    public void playsDecodedFramesOnlyWhileUnmuted() {
        PlayerImplSLES player = new PlayerImplSLES();
        ShadowPlayerImplSLES engine = Shadow.extract(player);
        player.setMuted(false);
        player.open();
        player.setMuted(true);
        player.open(48000, 16, 960, 1);

        ByteBuffer pcm = ByteBuffer.allocateDirect(1920);
        player.write(new AudioFrame(0, 0, 1920, 0), pcm);
        player.setMuted(false);
        player.write(new AudioFrame(0, 0, 1920, 20000), pcm);
        player.write(new AudioFrame(0, 0, 1920, 40000), ByteBuffer.allocate(1920));
        player.close();
        player.write(new AudioFrame(0, 0, 1920, 60000), pcm);

        assertEquals("48000/16/1", engine.getFormat());
        assertEquals(2, engine.getFramesPlayed());
        assertEquals(3840, engine.getBytesPlayed());
    }
}

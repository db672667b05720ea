/*
 * Holds one tone as a frequency, duration and volume that cannot change, with the volume clamped
 * to 0 through 1 when it is built.
 */
package com.galsario.media.audio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SineTone {

    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    private final int frequencyHz;
    private final int durationMillis;
    private final float volume;

    public int getDurationMillis() {
        return durationMillis;
    }

    public int getFrequencyHz() {
        return frequencyHz;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "SineTone{" +
                "frequencyHz=" + frequencyHz +
                ", durationMillis=" + durationMillis +
                ", volume=" + volume +
                '}';
    }

    public SineTone(int frequencyHz, int durationMillis) {
        // The two-argument form uses full volume.
        this(frequencyHz, durationMillis, 1.0f);
    }

    public SineTone(int frequencyHz, int durationMillis, float volume) {
        // The logged percentage comes from the argument before clamping, so it can fall outside 0
        // to 100.
        logger.trace("frequency:{}Hz duration:{}ms volume:{}%",
                frequencyHz, durationMillis, volume*100);

        this.frequencyHz = frequencyHz;
        this.durationMillis = durationMillis;
        // Clamping keeps generated samples within full scale; for example, 1.5 becomes 1 and -0.2
        // becomes 0.
        this.volume = Math.max(0, Math.min(1, volume));
    }
}

package com.galsario.streamer.preference;

public final class PreferenceModeUtils {

    /**
     * Calculate the output selection depends on associate input and input mode
     *
     * @param selectionIn  input associate selection
     * @param selectionMode input associate selection mode
     * @return The associate selection.
     */
    public static int resolveSelection(int selectionIn, int selectionMode) {
        // Modes 1 and 2 always give 1. Mode 3 keeps 1 and maps every other input to 2 (for
        // example, 0 becomes 2). Any other mode passes the input through.
        final int ret;
        switch (selectionMode) {
            case 1:
                ret = 1;
                break;
            case 2:
                ret = 1;
                break;
            case 3:
                ret = (1 == selectionIn) ? 1 : 2;
                break;
            default:
                ret = selectionIn;
                break;
        }
        return ret;
    }
}

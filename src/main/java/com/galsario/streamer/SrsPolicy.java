/*
 * Enumerates two SRS policies, each carrying a fixed integer code that getValue returns.
 */
package com.galsario.streamer;

public enum  SrsPolicy {
    SRS_POLICY_FILE_TRANSFER(1),
    SRS_POLICY_CHAT(2);


    private final int value;

    private SrsPolicy(int value) {
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}

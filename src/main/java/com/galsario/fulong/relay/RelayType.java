package com.galsario.fulong.relay;

/**
 * The kind of relay a client goes through: the streamer's own (SRS) or the SMX relay.
 */
public enum RelayType {
    SRS,
    SMX
}

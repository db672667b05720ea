/*
 * Contract for typed tool descriptions, plus a factory that builds one per type.
 */
package com.galsario.streamer.utils;

public interface ToolSpec {
    int getType();
    String[] getNames();
    String[] get();
    String[] getIntent();

    interface SpecFactory {
        ToolSpec create(int type) throws RuntimeException;
    }
}

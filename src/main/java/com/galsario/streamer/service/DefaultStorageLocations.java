/*
 * Registers a fixed set of shared external-storage folders with the registry under short labels.
 * This happens when init runs, after the base class has been built with the global object.
 */
package com.galsario.streamer.service;

import android.os.Environment;

import com.galsario.streamer.StreamerGlobal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultStorageLocations extends SessionPathRegistry {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public DefaultStorageLocations(StreamerGlobal streamerGlobal) {
        super(streamerGlobal);
        logger.trace("");
    }

    /**
     * Registers the absolute paths of the public Downloads, Documents, DCIM, Pictures and Movies
     * folders, in that order. Each path is resolved from Environment when init is called.
     */
    @Override
    public void init() {
        logger.trace("");

        register("Downloads", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        register("Documents", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
        register("DCIM", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath());
        register("Pictures", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath());
        register("Movies", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).getAbsolutePath());
    }
}

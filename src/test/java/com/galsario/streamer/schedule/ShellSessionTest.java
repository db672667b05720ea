package com.galsario.streamer.schedule;

import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.galsario.streamer.device.FileStore;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellSessionTest {

    /** A shell device that cannot open the shell gives no descriptor: no output pump runs on it. */
    @Test
    public void shellWithoutDescriptorStartsNoPump() throws Exception {
        CountDownLatch crashed = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.countDown());
        try {
            new ShellSession(new FileStore() {
                @Override
                public String saveFile(File from, Bundle fileInfo) {
                    return null;
                }

                @Override
                public void deleteFile(String basePath) {
                }

                @Override
                public void writeBytes(String path, byte[] data) {
                }

                @Override
                public String getRootDir() {
                    return "/shell/1";
                }

                @Override
                public ParcelFileDescriptor openDescriptor(String srcPath) {
                    return null;
                }
            }).start();

            assertFalse(crashed.await(1, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

/*
 * Stand-in for the kernel pipe behind {@link ParcelFileDescriptor#createPipe()}: Robolectric backs
 * a pipe with a plain file, whose reader meets its end as soon as it has read what is there; a
 * kernel pipe blocks the reader until the write end writes or closes. Here the pipe is a named
 * pipe (mkfifo) of the host, open at both ends. For test classes that read a pipe while it is
 * written ({@code @Config(shadows = ShadowKernelPipe.class)}).
 */
package com.galsario.stubs.device;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(ParcelFileDescriptor.class)
public class ShadowKernelPipe extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(Files.createTempDirectory("pipe").toFile(), "fifo");
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
                throw new IOException("mkfifo failed: " + fifo);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        // The write end opens read-write, which does not wait for a reader; the read end then finds
        // a writer and opens at once. It meets its end when the write end closes.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        fifo.getParentFile().delete();
        return new ParcelFileDescriptor[]{read, write};
    }
}

package com.galsario.fulong.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.FileUploads;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    @Test
    public void fileIsPutAsMultipartAndRetriedWhileListenerAsks() throws Exception {
        File log = folder.newFile("log.zip");
        Files.write(log.toPath(), "line 1\nline 2\n".getBytes(StandardCharsets.UTF_8));
        cloud.uploads().setBusy(1);
        List<String> failures = new ArrayList<>();
        List<Throwable> causes = new ArrayList<>();
        List<Long> progress = new ArrayList<>();
        UploadService.TaskInfo info = new UploadService.TaskInfo.Builder(cloud.url() + FileUploads.PATH + "log.zip", log)
                .setFileName("log.zip").build();

        boolean ok = new UploadService().uploadSync(info, new UploadService.UploadListener() {
            @Override
            public void onProgress(long totalSize, long done) {
                progress.add(done);
            }

            @Override
            public void onSuccess(UploadService.TaskInfo taskInfo) {
            }

            @Override
            public boolean onFailure(UploadService.TaskInfo taskInfo, String reason, Throwable cause) {
                failures.add(reason);
                causes.add(cause);
                return failures.size() < 3;
            }
        }, null);

        assertTrue(ok);
        assertEquals(List.of("http response not 200"), failures);
        assertNull(causes.get(0));
        assertEquals("line 1\nline 2\n", cloud.uploads().files().get("log.zip"));
        assertEquals(Long.valueOf(14), progress.get(progress.size() - 1));
    }

    /** A stream is used up by its first attempt, so a refused stream upload is not sent again (empty). */
    @Test
    public void refusedStreamIsNotRetried() throws Exception {
        cloud.uploads().setBusy(1);
        List<String> failures = new ArrayList<>();
        UploadService.TaskInfo info = new UploadService.TaskInfo.Builder(cloud.url() + FileUploads.PATH + "chat.txt",
                new ByteArrayInputStream("hello\n".getBytes(StandardCharsets.UTF_8))).setFileName("chat.txt").build();

        boolean ok = new UploadService().uploadSync(info, failures(failures, new ArrayList<>(), true), null);

        assertFalse(ok);
        assertEquals(List.of("http response not 200"), failures);
        assertNull(cloud.uploads().files().get("chat.txt"));
    }

    /**
     * The refused chain goes to the uploader whose upload was refused, whatever uploaders came after it;
     * a trusted certificate passes the host check only for the host it was trusted for.
     */
    @Test
    public void refusedCertificateIsReportedAndUploadsOnceTrusted() throws Exception {
        File log = folder.newFile("cert.zip");
        Files.write(log.toPath(), "secure\n".getBytes(StandardCharsets.UTF_8));
        try (CloudServer https = CloudServer.startHttps()) {
            UploadService service = new UploadService();
            new UploadService(); // another uploader made meanwhile keeps its own refused chains
            UploadService.TaskInfo info = new UploadService.TaskInfo.Builder(https.url() + FileUploads.PATH + "cert.zip", log)
                    .setFileName("cert.zip").build();
            List<Throwable> causes = new ArrayList<>();
            UploadService.UploadListener listener = failures(new ArrayList<>(), causes, false);

            assertFalse(service.uploadSync(info, listener, null));
            assertTrue(causes.get(0) instanceof java.security.cert.CertificateException);
            assertEquals(1, service.getServerCertificates().length);

            service.trustCertificate("127.0.0.1", service.getServerCertificates()[0]);
            assertTrue(service.uploadSync(info, listener, null));
            assertEquals("secure\n", https.uploads().files().get("cert.zip"));

            // The certificate names 127.0.0.1 but not localhost, and was trusted for 127.0.0.1 only.
            UploadService.TaskInfo other = new UploadService.TaskInfo.Builder(
                    https.url().replace("127.0.0.1", "localhost") + FileUploads.PATH + "other.zip", log)
                    .setFileName("other.zip").build();
            assertFalse(service.uploadSync(other, listener, null));
            service.trustCertificate("localhost", service.getServerCertificates()[0]);
            assertTrue(service.uploadSync(other, listener, null));
        }
    }

    /** Records each failure's reason and cause and answers retry to every one. */
    private static UploadService.UploadListener failures(List<String> reasons, List<Throwable> causes, boolean retry) {
        return new UploadService.UploadListener() {
            @Override
            public void onProgress(long totalSize, long done) {
            }

            @Override
            public void onSuccess(UploadService.TaskInfo taskInfo) {
            }

            @Override
            public boolean onFailure(UploadService.TaskInfo taskInfo, String reason, Throwable cause) {
                reasons.add(reason);
                causes.add(cause);
                return retry;
            }
        };
    }
}

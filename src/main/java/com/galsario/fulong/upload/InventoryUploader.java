package com.galsario.fulong.upload;

import com.galsario.fulong.service.UploadService;

import java.io.File;
import java.security.cert.X509Certificate;

/**
 * Uploads one day's inventory file to the URL the server gave (multipart PUT through
 * UploadService), on the calling thread.
 */
public class InventoryUploader {
    private final File file;
    private final String url;
    private final UploadService service = new UploadService();
    private String credential;

    public InventoryUploader(File file, String url) {
        this.file = file;
        this.url = url;
    }

    /** The session token the upload is sent with. */
    public void setCredential(String credential) {
        this.credential = credential;
    }

    /**
     * @return 1 when uploaded, -2 when the server's certificate is not trusted (see
     * getCertificates), -1 on any other failure
     */
    public int upload() {
        boolean ok = service.uploadSync(new UploadService.TaskInfo.Builder(url, file)
                .setAuthorization(credential)
                .build());
        if (ok) {
            return UploadService.RESULT_OK;
        }
        return service.getServerCertificates() != null ? UploadService.RESULT_ERROR_HOST : UploadService.RESULT_ERROR;
    }

    /** The chain of a server whose certificate failed the check, or null. */
    public X509Certificate[] getCertificates() {
        return service.getServerCertificates();
    }
}

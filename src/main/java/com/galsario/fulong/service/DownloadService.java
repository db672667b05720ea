package com.galsario.fulong.service;

import com.galsario.fulong.security.CertificateManager;
import com.galsario.fulong.security.HostVerifier;
import com.galsario.remote.ssl.TlsSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches a file with HTTP GET into a local file, trusting servers as UploadService does.
 */
public class DownloadService {
    private final Logger logger = LoggerFactory.getLogger("ST-DownloadService");

    public static class TaskInfo {
        URL url;
        File file;
        Integer readTimeout;
        Integer connectTimeout;

        public static class Builder {
            private final TaskInfo info = new TaskInfo();

            public Builder(URL url, File file) {
                info.url = url;
                info.file = file;
            }

            public Builder setConnectTimeout(int timeout) {
                info.connectTimeout = timeout;
                return this;
            }

            public Builder setReadTimeout(int timeout) {
                info.readTimeout = timeout;
                return this;
            }

            public TaskInfo build() {
                return info;
            }
        }
    }

    /**
     * Runs on the calling thread. True when the server answered 200 and the whole body was
     * written to the task's file; the file is overwritten.
     */
    public boolean downloadSync(TaskInfo info) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) info.url.openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                        new TlsSocketFactory(CertificateManager.getInstance().getTrustManager()));
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostVerifier());
            }
            if (info.readTimeout != null) {
                conn.setReadTimeout(info.readTimeout);
            }
            if (info.connectTimeout != null) {
                conn.setConnectTimeout(info.connectTimeout);
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                logger.warn("download:{}, Response:{}", info.url, code);
                return false;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(info.file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return true;
        } catch (IOException e) {
            logger.error("download:{}, error:{}", info.url, e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

/*
 * Uploads one file or input stream to an HTTP or HTTPS URL, either on a lazily created thread pool
 * or on the caller's thread. Callers build a TaskInfo through its Builder and pass it to
 * uploadAsync or uploadSync; both wrap it in an UploadTask whose call() runs doUpload and reports
 * to an optional UploadListener, repeating a file upload while onFailure returns true. doUpload
 * opens the connection, installs a TlsSocketFactory built from the shared CertificateManager's
 * trust manager for HTTPS, sets the headers, optionally frames the body as one multipart part, and
 * copies the bytes with progress callbacks. The instance initializer registers a callback that
 * stores the server chain later returned by getServerCertificates.
 */
package com.galsario.fulong.service;

import androidx.annotation.Nullable;

import com.galsario.fulong.security.CertificateManager;
import com.galsario.fulong.security.HostVerifier;
import com.galsario.fulong.security.SecurityConfig;
import com.galsario.remote.ssl.TlsSocketFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util2.StringUtils;

public class UploadService {
    public static final String CHARSET_UTF8 = "utf-8";
    public static final String MULTIPART_FORM_DATA   = "multipart/form-data";
    public static final String APPLICATION_JSON      = "application/json";
    public static final String FORM_URLENCODED       = "application/x-www-form-urlencoded";
    public static final String OCTET_STREAM          = "application/octet-stream";
    public static final String TEXT_PLAIN            = "text/plain";

    public static final int RESULT_ERROR_HOST = -2;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_OK = 1;

    private final Logger logger = LoggerFactory.getLogger("ST-UploadService");

    /**
     * When true, call() logs an info line before and after each attempt and uses a different
     * wording for error logs.
     */
    private boolean verbose;
    /**
     * boundaryPrefix and lineEnd build the multipart framing around the body, using CRLF line
     * ends.
     */
    private final String boundaryPrefix = "--";
    private final String lineEnd = "\r\n";

    /**
     * Installed on HTTPS connections unless skipHostnameVerify is set, in which case the
     * connection keeps its default verifier.
     */
    private HostnameVerifier hostnameVerifier;
    /**
     * Written only by trustCallback and shared by every task of this service, so it holds whatever
     * chain was reported last.
     */
    private X509Certificate[] serverCertificates;

    private boolean skipHostnameVerify;

    private ScheduledExecutorService executor;

    /**
     * Keeps only the chain; errMsg is ignored.
     */
    private final SecurityConfig.CertificateCallback trustCallback = new SecurityConfig.CertificateCallback() {
        @Override
        public void onServerCertificates(X509Certificate[] chain, String errMsg) {
            serverCertificates = chain;
        }
    };
    /**
     * Runs for every new UploadService before the constructor body, registering this instance's
     * callback on the singleton manager and creating its HostVerifier.
     */
    private CertificateManager certManager = CertificateManager.getInstance();
    {
        certManager.setCertificateCallback(trustCallback);
        hostnameVerifier = new HostVerifier();
    }

    /**
     * Holder read by doUpload; a null charset, method or contentType means doUpload applies its
     * default.
     */
    public static class TaskInfo {
        int taskId;
        String url;
        String charset;
        String method;

        String fileName;
        @Nullable
        File file;
        @Nullable
        InputStream stream;

        /**
         * Boxed so that null leaves the connection's own timeout unchanged.
         */
        Integer readTimeout;
        Integer connectTimeout;

        String contentType;
        /**
         * When true no Content-Type header is sent, and because doUpload's contentType then stays
         * null, the body also gets no multipart framing.
         */
        boolean skipContentType;
        /** Session token sent as "Authorization: Bearer", or null. */
        String authorization;

        public InputStream getStream() {
            return stream;
        }

        public TaskInfo setStream(@Nullable InputStream stream) {
            this.stream = stream;
            return this;
        }

        public static class Builder {
            /**
             * build() hands back this same instance, so setters called after build still change
             * the returned TaskInfo.
             */
            private TaskInfo info = new TaskInfo();

            public Builder(String url, File file) {
                info.url = url;
                info.file = file;
                info.fileName = file.getName();
                // fileName defaults to the file's name, and taskId hashes the URL joined with that
                // name, so two tasks for the same URL and file name share an id; a null file
                // throws NullPointerException here.
                info.taskId = (url + file.getName()).hashCode();
            }

            /**
             * fileName is left null here, so a multipart upload writes filename="null" unless
             * setFileName is called.
             */
            public Builder(String url, InputStream stream) {
                info.url = url;
                info.stream = stream;
                info.taskId = (url + stream.hashCode()).hashCode();
            }

            public TaskInfo build() {
                return info;
            }

            public Builder setCharset(String charset) {
                info.charset = charset;
                return this;
            }

            public Builder setConnectTimeout(int timeout) {
                info.connectTimeout = timeout;
                return this;
            }

            public Builder setContentType(String contentType) {
                info.contentType = contentType;
                return this;
            }

            public Builder setSkipContentType(boolean skipContentType) {
                info.skipContentType = skipContentType;
                return this;
            }

            public Builder setFileName(String fileName) {
                info.fileName = fileName;
                return this;
            }

            public Builder setMethod(String method) {
                info.method = method;
                return this;
            }

            public Builder setAuthorization(String token) {
                info.authorization = token;
                return this;
            }

            public Builder setReadTimeout(int timeout) {
                info.readTimeout = timeout;
                return this;
            }
        }
    }

    public UploadService() {
    }

    /**
     * Walks the cause chain from outermost to innermost and overwrites certEx at each match, so
     * the deepest match wins; returns null if nothing matches. For example, an SSL exception
     * caused by a CertPathValidatorException yields a new CertificateException carrying only the
     * validator's message.
     */
    public static Throwable findCertificateException(Throwable throwable) {
        Throwable certEx = null;
        while (throwable != null) {
            if (throwable instanceof IOException) {
                String msg = throwable.getMessage();
                // A hostname check failure surfaces as a plain IOException, so it is recognised by
                // its message and turned into a CertificateException.
                if (!StringUtils.isEmpty(msg) && msg.startsWith("Hostname") && msg.endsWith("not verified")) {
                    certEx = new CertificateException(msg);
                }
            }
            if (throwable instanceof CertificateException || throwable instanceof CertPathBuilderException ||
                    throwable instanceof CertPathValidatorException || throwable instanceof CertStoreException ||
                    throwable instanceof InvalidAlgorithmParameterException || throwable instanceof SSLPeerUnverifiedException) {
                certEx = new CertificateException(throwable.getMessage());
            }
            // Expired and not-yet-valid exceptions also match the check above, as
            // CertificateException subclasses; these two checks replace that copy with the
            // original object.
            if (throwable instanceof CertificateNotYetValidException) {
                certEx = throwable;
            }
            if (throwable instanceof CertificateExpiredException) {
                certEx = throwable;
            }
            throwable = throwable.getCause();
        }
        return certEx;
    }

    public void trustCertificate(String token, X509Certificate certificate) {
        certManager.addCertificate(token, certificate);
    }

    public UploadService setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public UploadService setSkipHostnameVerify(boolean skipHostnameVerify) {
        this.skipHostnameVerify = skipHostnameVerify;
        return this;
    }

    public void upload(TaskInfo taskInfo) {
        upload(taskInfo, null);
    }

    public void upload(TaskInfo taskInfo, UploadListener listener) {
        uploadAsync(taskInfo, listener, null);
    }

    /**
     * Returns at once; the future is dropped and call() catches its own errors, so results reach
     * the caller only through the listener.
     */
    public void uploadAsync(TaskInfo taskInfo, UploadListener listener, MainThreadExecutor mainThreadExecutor) {
        logger.trace("taskInfo:{}", taskInfo);
        // The pool is created on first use and again after any shutdown.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(0);
        }
        executor.submit(new UploadTask(taskInfo, listener, mainThreadExecutor));
    }

    /**
     * Synchronous API
     */
    @Deprecated
    public boolean uploadSync(TaskInfo taskInfo) {
        return uploadSync(taskInfo, null, null);
    }

    /**
     * Runs on the caller's thread and returns the result of the last attempt: true only for a 2xx
     * response.
     */
    public boolean uploadSync(TaskInfo taskInfo, UploadListener listener, MainThreadExecutor mainThreadExecutor) {
        logger.trace("");
        UploadTask callable = new UploadTask(taskInfo, listener, mainThreadExecutor);
        boolean ret = false;
        try {
            ret = callable.call();
        } catch (Exception e) {
            logger.trace("Callable exception:\n", e);
        }
        return ret;
    }

    /**
     * Null until the certificate manager has reported a chain through trustCallback.
     */
    public X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }

    /**
     * onSuccess and onFailure are called directly on the thread running call(); only onProgress is
     * posted to the dispatcher.
     */
    public interface UploadListener {
        /**
         * Runs on the executor given to the upload API, if any; not called when the size is unknown.
         * @param totalSize total number of bytes to upload
         * @param progress number of bytes transferred
         */
        void onProgress(long totalSize, long progress);
        void onSuccess(TaskInfo taskInfo);
        /**
         * return true to retry the upload.
         */
        boolean onFailure(TaskInfo taskInfo, String reason, Throwable cause);
    }

    /**
     * An inner class, so each attempt reads the enclosing service's verbose, skipHostnameVerify,
     * certManager and hostnameVerifier at run time.
     */
    private class UploadTask implements Callable<Boolean> {
        private final TaskInfo info;
        private final UploadListener listener;
        private final MainThreadExecutor dispatcher;

        public UploadTask(TaskInfo taskInfo) {
            this(taskInfo, null);
        }

        public UploadTask(TaskInfo taskInfo, UploadListener listener) {
            this(taskInfo, listener, null);
        }

        public UploadTask(TaskInfo taskInfo, UploadListener listener, MainThreadExecutor dispatcher) {
            this.info = taskInfo;
            this.listener = listener;
            this.dispatcher = dispatcher;
        }

        /**
         * Unboxes totalSize, so it is only reached after doUpload has checked that the size is
         * known.
         */
        private void reportProgress(Long totalSize, long progress) {
            listener.onProgress(totalSize, progress);
        }

        /**
         * Returns true for any 2xx status; I/O errors propagate to call(), and the finally block
         * disconnects in every case.
         */
        private boolean doUpload() throws IOException {
            HttpURLConnection conn = null;
            String requestId;
            String charset;
            Long totalSize = null;
            try {
                // The random UUID doubles as the multipart boundary, so the same value goes into
                // the header and the framing.
                requestId = UUID.randomUUID().toString();
                URL connectUrl = new URL(info.url);

                conn = (HttpURLConnection) connectUrl.openConnection();
                if (conn instanceof HttpsURLConnection) {
                    // A new socket factory is built on every attempt from the manager's trust
                    // manager as it stands at that moment.
                    TlsSocketFactory sf = new TlsSocketFactory(certManager.getTrustManager());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
                    if (!skipHostnameVerify) {
                        ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                    }
                }

                // Allow Inputs & Outputs
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);

                // Timeout
                if (info.readTimeout != null) {
                    conn.setReadTimeout(info.readTimeout);
                }
                if (info.connectTimeout != null) {
                    conn.setConnectTimeout(info.connectTimeout);
                }
                // Set HTTP method
                conn.setRequestMethod(StringUtils.isEmpty(info.method) ? "PUT" : info.method);

                // HTTP header
                charset = StringUtils.isEmpty(info.charset) ? CHARSET_UTF8 : info.charset;
                String contentType = null;
                if (!info.skipContentType) {
                    // Only an exact "multipart/form-data" gets framing: an unset type becomes
                    // "multipart/form-data;boundary=<uuid>", while "application/json" is sent as
                    // is with a raw body.
                    contentType = StringUtils.isEmpty(info.contentType) ? MULTIPART_FORM_DATA : info.contentType;
                    if (MULTIPART_FORM_DATA.equals(contentType)) {
                        conn.setRequestProperty("Content-Type", contentType + ";boundary=" + requestId);
                    } else {
                        conn.setRequestProperty("Content-Type", contentType);
                    }
                }
                if (!StringUtils.isEmpty(info.authorization)) {
                    conn.setRequestProperty("Authorization", "Bearer " + info.authorization);
                }
                for (String key : conn.getRequestProperties().keySet()) {
                    conn.getRequestProperty(key);
                }

                // File data
                try (DataOutputStream os = new DataOutputStream(conn.getOutputStream()); InputStream in = info.file != null ? new FileInputStream(info.file) : info.stream) {

                    if (MULTIPART_FORM_DATA.equals(contentType)) {
                        StringBuffer sb = new StringBuffer();
                        // Opening boundary line, disposition with the field name "file", part
                        // type, then the blank line that ends the part headers.
                        sb.append(boundaryPrefix).append(requestId).append(lineEnd);
                        sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(info.fileName + "\"").append(lineEnd);
                        sb.append("Content-Type: " + OCTET_STREAM + "; charset=" + charset + lineEnd);
                        sb.append(lineEnd);
                        os.write(sb.toString().getBytes());
                    }

                    byte[] buffer = new byte[1024];
                    int len;
                    long totalLen = 0;
                    try {
                        // For a stream, available() gives an estimate that may be smaller than the
                        // real length, so reported progress can exceed totalSize.
                        totalSize = info.file != null ? info.file.length() : Long.valueOf(info.stream.available());
                    } catch (Exception ignore) {
                        // size stays unknown, progress is not reported
                    }
                    // Reads in 1 KB chunks with one progress event per chunk; a 2500-byte file
                    // read as 1024, 1024 and 452 bytes reports (2500,1024), (2500,2048),
                    // (2500,2500).
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        // A final copy is needed because the posted lambda cannot capture the
                        // changing totalLen.
                        final long totalLen2 = totalLen + len;
                        if (listener != null && totalSize != null) {
                            if (dispatcher != null) {
                                final Long totalSize2 = totalSize;
                                dispatcher.post(() -> {
                                    UploadTask.this.reportProgress(totalSize2, totalLen2);
                                });
                            } else {
                                listener.onProgress(totalSize, totalLen2);
                            }
                        }
                        totalLen = totalLen2;
                    }

                    // Closes the part with CRLF, then the terminating boundary "--<uuid>--".
                    if (MULTIPART_FORM_DATA.equals(contentType)) {
                        os.write(lineEnd.getBytes());
                        os.write((boundaryPrefix + requestId + boundaryPrefix + lineEnd).getBytes());
                    }
                    os.flush();

                    // Reading the response code finishes the request; only 200 logs at debug, so a
                    // 201 logs a warning yet still returns true.
                    final int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        logger.debug("upload:@{}, length:{}, Response:{}({})", info.hashCode(), totalSize, responseCode, conn.getResponseMessage());
                    } else {
                        logger.warn("upload:@{}, length:{}, Response:{}({})", info.hashCode(), totalSize, responseCode, conn.getResponseMessage());
                    }
                    return responseCode / 100 == 2;
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Synchronous call
         */
        @Override
        public Boolean call() {
            // Holds the outcome of the most recent attempt, which is what the caller receives.
            boolean ret = false;
            boolean retry;
            try {
                // Repeats for as long as onFailure returns true; this loop sets no retry limit.
                // With no listener, a failure is never retried, and a stream task, whose stream
                // the first attempt used up, is not retried either.
                do {
                    // Reset so that an attempt whose listener does not ask to retry ends the loop.
                    retry = false;
                    try {
                        if (verbose) {
                            logger.info("API:{}@{}+", info.url, info.hashCode());
                        }
                        ret = doUpload();
                        if (verbose) {
                            logger.info("upload:@{}-, ret:{}", info.hashCode(), ret);
                        }
                        if (listener != null) {
                            if (!ret) {
                                // A non-2xx response passes a null cause, unlike the exception
                                // path below.
                                retry = listener.onFailure(info, "http response not 200", null);
                            } else {
                                listener.onSuccess(info);
                            }
                        }
                    } catch (Throwable e) {
                        if (verbose) {
                            logger.error("upload:@{}-, exception:{}", info.hashCode(), e.getMessage(), e);
                        } else {
                            logger.error("upload:@{}, error:{}", info.hashCode(), e.getMessage(), e);
                        }

                        if (listener != null) {
                            // certCause is null unless the exception chain holds a
                            // certificate-related failure.
                            Throwable certCause = findCertificateException(e);
                            retry = listener.onFailure(info, e.getMessage(), certCause);
                        }
                    }
                    if (retry) {
                        logger.trace("upload retry:{}", retry);
                    }
                } while (retry && info.file != null);
            } catch (Exception e) {
                logger.error("Execute upload task failed - {}", e.getMessage());
            }
            return ret;
        }
    }
}
